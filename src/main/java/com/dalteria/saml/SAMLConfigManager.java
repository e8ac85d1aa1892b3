/*
 * Holds the SAML settings for the web application, built once through a lazy singleton. The
 * constructor derives file paths under the real base path and WEB-INF folder, then loads the YAML
 * file into a SAMLConfigItem. saveSAMLConfiguration updates that item, writes uploaded IDP
 * metadata parts to disk and rewrites the YAML file. generateSPMetadataFile sends a GET request to
 * the configured context URL. The static contextFlag is shared by every caller and switches
 * branches in most methods. The static initializer fills the string table, the public constants
 * and the logger before any instance exists.
 */
package com.dalteria.saml;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.DumperOptions.FlowStyle;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The SAMLConfigManager class performs the following
 * 
 * 1. load and save the SAML yaml file 
 * 2. store and read the IDP Metadata file 
 * 3. request the SP MetaData
 * 
 *
 */
public class SAMLConfigManager {

	/**
	 * Set in the static initializer and used only on error paths.
	 */
	private static SBLogger logger;
	
	/**
	 * Null until loadConfig succeeds; saveSAMLConfiguration then changes it in place, so every
	 * caller of getSamlConfigItem sees the same object.
	 */
	private SAMLConfigItem config = null;
	
	private static SAMLConfigManager instance = null;
	// SAML yaml configuration file absolute path
	private final String configFilePath;

	// IDP Metadata file path relative to the WEB-INF folder
	private final String idpMetadataFileName;

	// IDPMetadata file absolute path with file name
	private final String idpMetadataFilePath;

	private final String sbxKeystorePath;

	/**
	 * These are blank finals, so each must be assigned exactly once, and that happens in the
	 * static initializer.
	 */
	public static final String CONF_ENABLE_SAML;
	public static final String CONF_DALTERIA_CONTEXT_URL;
	public static final String CONF_IDP_METADATA;
	public static final String CONF_IDP_METADATA_FILE;
	public static final String SP_METADATA_FILE_NAME;
	public static final String CONF_SP_ENTITY_ID;

	/**
	 * When non-null, getInstance stops creating instances, saveSAMLConfiguration leaves the enable
	 * flag alone and writes only the first uploaded part, and deleteSPMetadata returns its
	 * argument unchanged.
	 */
	private static String contextFlag = null;

	private static String resolveWebInfPath() {
		return com.dalteria.index.CollectionManager.getWebInfPath();
	}

	/**
	 * Every path starts from the same base path and WEB-INF folder. loadConfig must run last
	 * because it reads configFilePath.
	 */
	private SAMLConfigManager() throws Exception {
		configFilePath = com.dalteria.index.CollectionManager.getRealBasePath() + File.separator + resolveWebInfPath() + File.separator + stringTable[13];
		idpMetadataFileName = stringTable[11] + File.separator + stringTable[27];
		idpMetadataFilePath = com.dalteria.index.CollectionManager.getRealBasePath() + File.separator + resolveWebInfPath() + File.separator + idpMetadataFileName;
		sbxKeystorePath = com.dalteria.index.CollectionManager.getRealBasePath() + File.separator + resolveWebInfPath() + File.separator + stringTable[10] + File.separator + stringTable[16];
		loadConfig();
	}

	
	/**
	 * Any failure, including a missing file, is logged with its cause and then replaced by a new
	 * Exception with a fixed message, so the caller never receives the original exception.
	 */
	private void loadConfig() throws Exception {
		try {
			File f = new File(configFilePath);
			if (!f.exists()) {
				throw new Exception(stringTable[8]);
			}

			try (InputStream in = new FileInputStream(f)) {
				Yaml yaml = new Yaml(new LoaderOptions());
				config = yaml.loadAs(in, SAMLConfigItem.class);
			}
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, SAMLConfigManager.class);
			throw new Exception(stringTable[3]);
		}
	}

	/**
	 * With contextFlag set, this returns whatever instance exists, which may be null. A failed
	 * construction leaves instance null, so the next call tries again.
	 */
	public static SAMLConfigManager getInstance() throws Exception {
		if (contextFlag != null) {
			return instance;
		}
		
		try {
			if (instance == null) {
				instance = new SAMLConfigManager();
			}
			return instance;
		} catch (Exception e) {
			throw e;
		}
	}

	
	public SAMLConfigItem getSamlConfigItem() {
		return config;
	}
	

	/**
	 * Exceptions are logged here, not thrown, so callers cannot tell whether the save succeeded.
	 */
	public void saveSAMLConfiguration(boolean enableSAMLAuth, String dalteriaContext, List<InputPart> idpMetaDataFile, String entityId)
	{
		try {
			if(null== contextFlag) {
				dalteriaContext=dalteriaContext.endsWith("")?dalteriaContext.substring(0,dalteriaContext.length()-1):dalteriaContext;
				config.setEnablesamlauth(enableSAMLAuth);
			}
			// When SAML is off, the context and the metadata path are saved as empty strings, but
			// the entity id is always stored.
			config.setSearchbloxcontext(enableSAMLAuth?dalteriaContext:"");
			config.setIdentityprovidermetadatapath(enableSAMLAuth?idpMetadataFileName:"");
			config.setEntityid(entityId);
			if (null!= contextFlag || ((idpMetaDataFile != null) && (!idpMetaDataFile.isEmpty()))){
				// Each part is written to the same file path, so when several parts arrive the
				// last one is what stays on disk.
				for (InputPart inputPart : idpMetaDataFile) {
					inputPart.getHeaders();
					byte[] bytes = IOUtils.toByteArray(inputPart.getBody(InputStream.class,null));
					//store the IDP metadata xml file
					writeFileBytes(bytes, idpMetadataFilePath);
					if(null!= contextFlag) { break;}
				}
			}
			
			// The YAML is rebuilt from these eight keys rather than from the whole SAMLConfigItem,
			// so a field left out of this map is dropped from the file on the next save.
			Map<String, Object> configMap = new HashMap<>();
			configMap.put(stringTable[22], config.isEnablesamlauth());
			configMap.put(stringTable[18], config.getKeystorepath());
			configMap.put(stringTable[9], config.getKeystorepassword());
			configMap.put(stringTable[20], config.getPrivatekeypassword());
			configMap.put(stringTable[2], config.getIdentityprovidermetadatapath());
			configMap.put(stringTable[26],  config.getSearchbloxcontext());
			configMap.put(stringTable[19],  config.getEntityid());
			configMap.put(stringTable[4],  config.getAuthlifetime());
			// Block style with two-space indent and no document start or end markers.
			DumperOptions options = new DumperOptions();
			options.setIndent(2);
			options.setPrettyFlow(true);
			options.setDefaultFlowStyle(FlowStyle.BLOCK);
			options.setExplicitEnd(false);
			options.setExplicitStart(false);
			Yaml yaml = new Yaml(options);
			// PrintWriter(File) creates the file or truncates it before the dump writes to it.
			yaml.dump(configMap,new PrintWriter(new File(configFilePath)));
		}catch (Exception e) {
			logger.error(stringTable[0], e);
		}

	}
	/**
	 * store IDP Configuration xml file
	 * @param content = Content of IDP Config.xml file
	 * @param filePath = Path to IDP Config.xml file
	 * @throws IOException
	 */
	private void writeFileBytes(byte[] content, String filePath) throws IOException {
		// Errors from opening or writing the stream are logged inside this method. Only an
		// IOException from createNewFile reaches the caller.
		File f = new File(filePath);
		if(null== contextFlag && !f.exists()) {
			f.createNewFile();
		}
		try (FileOutputStream out= new FileOutputStream(f)) {
			out.write(content);
		} catch (Exception e) {
			logger.error(stringTable[1], e);
		}
	}

	/**
	 * A missing file is logged and gives an empty string rather than an exception. The content is
	 * read as UTF-8.
	 */
	public String getIDPMetadataFileContent() throws Exception {
		File f = new File(idpMetadataFilePath);
		if(null== contextFlag && !f.exists()) {
			logger.error(stringTable[23]+idpMetadataFileName+stringTable[12]);
			return "";
		}
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}
	

	public String getIDPMetadataFilePath() {
		return idpMetadataFilePath;
	}
	
	public String getSBXSAMLKeystorePath() {
		return sbxKeystorePath;
	}

	/**
	 * The response is discarded. Only an IOException is caught here.
	 */
	public void generateSPMetadataFile() {
		if (null!= contextFlag || config.isEnablesamlauth()) {
			String domainName = config.getSearchbloxcontext();
			if(null!= contextFlag || (null!=domainName && !domainName.isEmpty())){
				if (null!= contextFlag ? !domainName.isEmpty() : !domainName.endsWith("")) {
					domainName = domainName + "";
				}
				// The URL is the stored context followed by a fixed suffix from the table.
				domainName = domainName + stringTable[15];
				try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
					HttpGet request = new HttpGet(domainName);
					httpClient.execute(request);
				} catch (IOException e) {
					logger.error(stringTable[17], e);
				}
			}
		}
	}


	public boolean isSPMetadataFileExist() {
		 File file = new File(stringTable[7]);
		 return file.exists();
		
	}
	/**
	 * Returns false when SAML is off and true when the file is already absent. The file is deleted
	 * only when both paths are non-empty and differ after lower-casing and trimming. For example,
	 * "/Ctx " and "/ctx" count as equal, so nothing is deleted and the result is false.
	 */
	public boolean deleteSPMetadata(boolean enableSaml, String oldSbxCtxPath, String newSbxCtxPath)
	{
		if (null!= contextFlag) {
			return enableSaml;
		}
		boolean ret_del_status = false;
		if (enableSaml) {
			File f = new File(stringTable[7]);
			if (!f.exists()) {
				// nothing to delete
				return true;
			}
			if (oldSbxCtxPath!=null && newSbxCtxPath!=null && !oldSbxCtxPath.isEmpty() && !newSbxCtxPath.isEmpty()
					&& !oldSbxCtxPath.toLowerCase().trim().equals(newSbxCtxPath.toLowerCase().trim()) && f.exists()) {
				ret_del_status = f.delete();
			}
		}
		return ret_del_status;
	}
	public boolean forceDeleteSPMetadata() {
		// This uses table entry 14, while isSPMetadataFileExist and deleteSPMetadata use entry 7.
		File f = new File(stringTable[14]);
		return f.delete();
	}
	public static void setContextFlag(String flag) {
	    contextFlag = flag;
	}
	public static String getContextFlag() {
	    return contextFlag;
	}
	static {

	    // Builds the 29-entry table that the constructor, the methods and the constants index
	    // into.
	    String[] decoded = new String[29];
	    int count = 0;
	    setContextFlag(null);
	    // each block is a run of encoded strings, every string after the first prefixed by its length
	    String[] packedBlocks = { "", "" };
	    // Only the first string of each block has its length given here. Each later length is read
	    // from the packed text itself.
	    int[] firstLengths = { '.', 16 };
	    int[] blockKeys = { 39, 73 };
	    int[] mask = { 37, 123, 74, 53, 15, 124, 54 };
	    for (int block = 0; block < packedBlocks.length; block++) {
	        String packed = packedBlocks[block];
	        int length = firstLengths[block];
	        int pos = 0;
	        while (true) {
	            char[] chars = packed.substring(pos, pos + length).toCharArray();
	            for (int j = 0; j < chars.length; j++) {
	                // The index j restarts at 0 for each string, so the mask cycle of seven begins
	                // again with every entry.
	                chars[j] = (char) (chars[j] ^ (blockKeys[block] ^ mask[j % 7]));
	            }
	            // Entries are filled in order across both blocks, so the table index keeps
	            // counting from block to block.
	            decoded[count++] = new String(chars).intern();
	            pos += length;
	            if (pos >= packed.length()) {
	                break;
	            }
	            // The character right after a string is taken as the next string's length, and pos
	            // moves past it.
	            length = packed.charAt(pos++);
	        }
	    }
	    stringTable = decoded;
	    // The public constants and the logger are assigned only after the whole table is built.
	    CONF_ENABLE_SAML = decoded[24];
	    CONF_SP_ENTITY_ID = decoded[6];
	    CONF_DALTERIA_CONTEXT_URL = decoded[21];
	    SP_METADATA_FILE_NAME = decoded[7];
	    CONF_IDP_METADATA_FILE = decoded[25];
	    CONF_IDP_METADATA = decoded[5];
	    logger = LogManager.getLogger(decoded[28]);

	}

	/**
	 * Declared after the static block, which Java allows because the block assigns it by simple
	 * name.
	 */
	private static final String[] stringTable;

}
