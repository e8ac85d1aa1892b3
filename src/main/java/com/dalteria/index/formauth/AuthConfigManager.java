package com.dalteria.index.formauth;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Configuration manager for authentication settings.
 * Reads a YAML configuration file from the web-inf directory and provides
 * default values when the file does not exist or values are missing.
 */
public class AuthConfigManager {
	
	private static AuthConfigManager instance = null;
	private SBLogger logger = null;
	private final String prefix;
	private Map<String, Object> config = null;
	
	// Config keys
	private String headlessKey = null;
	private String debugKey = null;
	private String submitDelayKey = null;
	private String screenShotKey = null;
	private String delayInSecKey = null;
	
	// Resource paths
	private String screenShotPath = "";
	private int delayInSec = 0;
	
	// Config values with defaults
	private boolean headless = true;
	private boolean debug = false;
	private Integer submitDelay = -1;
	private boolean canScreenShot = false;
	
	// Per-position XOR values used by the string table decoding
	private static final int[] KEY_MASK = {73, 11, 44, 107, 70, 39, 111};
	private static final String[] STRINGS;
	
	static {
		String[] table = new String[11];
		int count = decodeChunks("", '\u0016', 121, table, 0);
		decodeChunks("", '\u000e', 71, table, count);
		STRINGS = table;
	}
	
	// Decodes length-prefixed, XOR-masked chunks of data into target, starting at index count
	private static int decodeChunks(String data, int firstLength, int key, String[] target, int count) {
		int chunkLength = firstLength;
		int pos = 0;
		while(true) {
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for(int idx = 0; idx < chars.length; idx++) {
				chars[idx] = (char) (chars[idx] ^ (key ^ KEY_MASK[idx % 7]));
			}
			target[count++] = new String(chars).intern();
			pos += chunkLength;
			if(pos >= data.length()) {
				return count;
			}
			chunkLength = data.charAt(pos);
			pos++;
		}
	}
	
	/**
	 * Get singleton instance
	 * @return AuthConfigManager instance
	 */
	public static AuthConfigManager getInstance() {
		if(instance == null) {
			instance = new AuthConfigManager();
		}
		return instance;
	}
	
	/**
	 * Private constructor for singleton
	 */
	private AuthConfigManager() {
		logger = LogManager.getLogger(STRINGS[3]);
		prefix = STRINGS[1];
		headlessKey = STRINGS[7];
		debugKey = STRINGS[4];
		submitDelayKey = STRINGS[9];
		screenShotKey = STRINGS[6];
		delayInSecKey = STRINGS[5];
		
		// Load configuration
		loadConfig();
		applyConfig();
		ensureScreenShotDir();
	}
	
	/**
	 * Load configuration from the YAML file
	 */
	private void loadConfig() {
		String path = null;
		File file = null;
		
		path = CollectionManager.getRealBasePath() 
				+ File.separator 
				+ CollectionManager.getWebInfPath() 
				+ File.separator 
				+ STRINGS[10];
		try {
			Map<String, Object> obj = null;
			
			file = new File(path);
			if(!file.exists()) {
				throw new Exception(STRINGS[0]);
			}
			
			try(InputStream inputStream = new FileInputStream(file)) {
				final LoaderOptions options = new LoaderOptions();
		        final Yaml yaml = new Yaml(new SafeConstructor(options));
				obj = yaml.load(inputStream);
			}
			config = obj;
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, true, AuthConfigManager.class);
		}
	}
	
	/**
	 * Apply configuration values from loaded config with defaults
	 */
	private void applyConfig() {
		if(config == null) {
			return;
		}
		
		if(config.get(headlessKey) != null) {
			headless = (boolean) config.getOrDefault(headlessKey, true);
		}
		
		if(config.get(debugKey) != null) {
			debug = (boolean) config.getOrDefault(debugKey, false);
		}
		
		if(config.get(submitDelayKey) != null) {
			submitDelay = (Integer) config.getOrDefault(submitDelayKey, -1);
		}
		
		if(config.get(screenShotKey) != null) {
			canScreenShot = (boolean) config.getOrDefault(screenShotKey, false);
		}
		
		if(config.get(delayInSecKey) != null) {
			delayInSec = (int) config.getOrDefault(delayInSecKey, 0);
		}
	}

	
	/**
	 * Ensure screenshot directory exists
	 */
	private void ensureScreenShotDir() {
		String path = null;
		path = CollectionManager.getRealBasePath() 
				+ File.separator 
				+ CollectionManager.getWebInfPath() 
				+ File.separator 
				+ STRINGS[8] 
				+ File.separator;
		
		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		screenShotPath = path;
		logger.info(STRINGS[2] + screenShotPath);
	}
	
	/**
	 * Check if headless mode is enabled
	 * @return true if headless mode
	 */
	public boolean isHeadless() {
		return headless;
	}
	
	/**
	 * Check if debug mode is enabled
	 * @return true if debug mode
	 */
	public boolean isDebug() {
		return debug;
	}
	
	/**
	 * Get submit delay
	 * @return submit delay
	 */
	public int getSubmitDelay() {
		return submitDelay;
	}
	
	/**
	 * Check if screenshot is enabled
	 * @return true if can take screenshot
	 */
	public boolean canScreenShot() {
		return canScreenShot;
	}
	
	/**
	 * Get screenshot directory path
	 * @return screenshot directory path
	 */
	public String getScreenShotPath() {
		return screenShotPath;
	}
	
	/**
	 * Get delay in seconds
	 * @return delay in seconds
	 */
	public int getDelayInSec() {
		return delayInSec;
	}
}
