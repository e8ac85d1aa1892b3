/*
 * Lazily created singleton that loads a YAML file from the web-inf directory once, during
 * construction, and answers form-login queries by walking the resulting nested map. Config keys
 * come from a string table built in the static block. If the file is missing or parsing fails,
 * config stays null. Each query then returns its fallback: false, null, an empty list, or the
 * WS-Fed authenticator. getFormAuthenticator picks an Authenticator implementation by comparing
 * the configured integer code with the ADFS_* constants.
 */
package com.dalteria.index.formauth;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class FormAuthManager {
	
	private static SBLogger logger;
	private static SBLogger formLogger;
	private static FormAuthManager instance = null;
	private Map<String, Object> config = null;
	private String formSectionKey;
	private String dynamicEnabledKey;
	private String dynamicFormsKey;
	private String adfsConfKey;
	private static final String defaultKey;
	/**
	 * Codes compared against the integer stored under adfsConfKey; ADFS_WSFED (1) is the fallback
	 * when no code is set.
	 */
	public static Integer ADFS_WSFED = 1;
	public static Integer ADFS_2_0 = 2;
	public static Integer ADFS_SELENIUM = 3;
	
	// Per-position XOR values used by the string table decoding
	private static final int[] KEY_MASK = {61, 14, 89, 90, 61, 92, 46};
	private static final String[] STRINGS;
	
	static {
		// The second decode call continues at the index the first returns, so 23 slots must hold
		// the chunks from both calls.
		String[] table = new String[23];
		int count = decodeChunks("", ')', 110, table, 0);
		decodeChunks("", '\u001b', 63, table, count);
		STRINGS = table;
		// defaultKey and logger read STRINGS, so they must be assigned after the table is stored.
		defaultKey = STRINGS[18];
		logger = LogManager.getLogger(STRINGS[16]);
		// Assigned in loadConfig, which the constructor runs, so instance methods always see it
		// set.
		formLogger = null;
	}
	
	// Decodes length-prefixed, XOR-masked chunks of data into target, starting at index count
	private static int decodeChunks(String data, int firstLength, int key, String[] target, int count) {
		int chunkLength = firstLength;
		int pos = 0;
		// Each chunk is followed by one char giving the next chunk's length; the loop ends once
		// pos reaches the end of data.
		while(true) {
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for(int idx = 0; idx < chars.length; idx++) {
				// Each char is XORed with key ^ KEY_MASK[idx % 7]; for key 110, position 0 uses
				// 110 ^ 61 = 83, and position 7 wraps back to mask 61.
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
	 * Keys must be assigned before loadConfig, because the query methods look them up in the map
	 * it builds.
	 */
	private FormAuthManager() {
		formSectionKey = STRINGS[14];
		dynamicEnabledKey = STRINGS[13];
		dynamicFormsKey = STRINGS[20];
		adfsConfKey = STRINGS[4];
		loadConfig();
	}
	
	private void loadConfig() {
		String path = null;
		formLogger= LogManager.getLogger(STRINGS[15]);
		path = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + STRINGS[11];
		formLogger.info(STRINGS[10] + path);
		try {
			File file = new File(path);
			if(!file.exists()) {
				formLogger.error(STRINGS[19] + path);
				// Caught below, so a missing file only logs and leaves config null.
				throw new Exception(STRINGS[7]);
			}
			formLogger.info(STRINGS[0]);
			try(InputStream inputStream = new FileInputStream(file)){
				
				final LoaderOptions options = new LoaderOptions();
		        final Yaml yaml = new Yaml(new SafeConstructor(options));
				// SafeConstructor yields plain maps, lists, integers and booleans, which the casts
				// in the query methods rely on.
				this.config = yaml.load(inputStream);
			}
			formLogger.info(STRINGS[17]);
		}catch(Exception e) {
			// The error is swallowed, so construction still succeeds and every query falls back to
			// its default.
			formLogger.error(STRINGS[8]+e.getMessage(),e);
		}
	}
	
	/**
	 * True only when config, the form section and its dynamic-enabled flag are all present and the
	 * flag is true.
	 */
	private boolean isFormAuthEnabled() {
		if(this.config == null) {
			return false;
		}
		Map<String, Object> map = (Map<String, Object>) this.config.get(formSectionKey);
		if(map == null) {
			return false;
		}
		return (boolean) ((Map<String, Object>) config.get(formSectionKey)).getOrDefault(dynamicEnabledKey, false);
	}
	
	public boolean isDynamicFormDataEnabled(String collection_name) {
		boolean status = false;
		boolean isEnabled = isFormAuthEnabled();
		if(isEnabled) {
			Map<String, Object> forms = (Map<String, Object>) ((Map<String, Object>) this.config.get(formSectionKey)).get(dynamicFormsKey);
			// The collection counts as enabled only when it appears as a key of the dynamic forms
			// map.
			status = forms != null && forms.containsKey(collection_name);
		}
		return status;
	}
	
	
	/**
	 * Does not check the enabled flag; it returns null at the first missing level, or the
	 * collection's own map.
	 */
	public Map<String, Object> getDynamicFormData(String collectionName) {
		Map<String, Object> forms = null;
		if(this.config == null) {
			return forms;
		}
		if(this.config.get(formSectionKey) == null) {
			return forms;
		}
		forms = (Map<String, Object>) this.config.getOrDefault(formSectionKey,null);
		if(forms == null) {
			return forms;
		}
		Map<String, Object> formConfig = (Map<String, Object>) forms.get(dynamicFormsKey);
		if(formConfig == null) {
			return formConfig;
		}
		formConfig = (Map<String, Object>) formConfig.getOrDefault(collectionName, null);
		return formConfig;
	}
	
	public Map<String,Object> getRequestHeaders(){
		Map<String,Object> headersMap = null;
		if(this.config == null) {
			return headersMap;
		}
		if(this.config.get(STRINGS[1]) == null) {
			return headersMap;
		}
		headersMap = (Map<String, Object>) this.config.getOrDefault(STRINGS[6], null);
		return headersMap;
	}
	
	/**
	 * Created on the first call; later calls reuse it, so the file is read only once per process.
	 */
	public static FormAuthManager getInstance() {
		if(instance == null) {
			instance = new FormAuthManager();
		}
		return instance;
	}
	
	public Authenticator getFormAuthenticator(Collection collection, Map<String, String> formData) {
		// Created first so it is returned whenever the config, the code, or a match is absent, or
		// when an exception occurs. Example: code 2 gives ADFSSamlAuth, 3 gives SeleniumImpl, and
		// 1 or 5 keep this.
		Authenticator authenticator = new ADFSWSFederationAuth(collection, formData);
		
		if(this.config == null) {
			return authenticator;
		}
		formLogger.info(STRINGS[21] + this.config.get(adfsConfKey));
		if(this.config.get(adfsConfKey) == null) {
			return authenticator;
		}
		try {
			// A non-integer value throws here; the catch below keeps the WS-Fed default.
			Integer adfsConf = (Integer)this.config.get(adfsConfKey);
			formLogger.info(STRINGS[3] + adfsConf);
			if(adfsConf.equals(ADFS_2_0)) {
				authenticator = new ADFSSamlAuth(collection, formData);
				formLogger.info(STRINGS[2]);
				return authenticator;
			}
			
			if(adfsConf.equals(FormAuthManager.ADFS_SELENIUM)) {
				authenticator = new SeleniumImpl(collection, formData);
				formLogger.info(STRINGS[9]);
			}
		} catch(Exception e) {
			formLogger.error(STRINGS[22],e);
		}
		
		return authenticator;
	}
	
	public Integer getADFSAuthConf() {
		Integer adfsConf = ADFS_WSFED;
		if(this.config == null) {
			return adfsConf;
		}
		if(this.config.get(adfsConfKey) == null) {
			return adfsConf;
		}
		// Returned as stored, with no check against the ADFS_* constants.
		adfsConf = (Integer)this.config.get(adfsConfKey);
		return adfsConf;
	}
	
	public List<String> getStaticCookies(){
		// A fresh empty list is returned when config is null.
		List<String> cookieList = new ArrayList<String>();
		if(this.config == null) {
			return cookieList;
		}
		if(this.config.get(STRINGS[12]) == null) {
			return cookieList;
		}
		cookieList = (List<String>)this.config.get(STRINGS[5]);
		return cookieList;
	}
}
