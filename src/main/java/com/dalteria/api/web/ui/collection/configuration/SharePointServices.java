/*
 * Serves REST endpoints under /v1/collection/sp that store a collection's SharePoint connection
 * settings, check that a token can be obtained, list and search sites, and record which sites and
 * list endpoints a collection will scan. The constructor loads a YAML file into config, from which
 * getScope and getEndpoint read the token scope and the base URL that every outbound HTTP call is
 * built on. Handlers that call out first read the stored settings through getSPProperties, decrypt
 * the client secret with AES, and get a bearer token via getToken before building request URLs.
 * updateSharePointPath chains getListId and getListIdOfTemplates per site and writes the result as
 * a JSON file, which getSharePointPath later reads back through the collection's root URLs.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.sharepoint.SharePointTokenManager;
import com.dalteria.scanner.http.PooledHttpClientFactory;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jboss.resteasy.annotations.jaxrs.PathParam;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Failure responses from the path and settings handlers still use HTTP 200; the outcome travels in
 * the body as a status code such as 40010 or 400 plus a success flag, so clients must inspect the
 * body.
 */
@Path("/v1/collection/sp")
public class SharePointServices {
	/**
	 * Built per instance from lookupStrings[88]; this works because the static table is filled
	 * when the class initialises, before any constructor runs.
	 */
	private final SBLogger logger = LogManager.getLogger(lookupStrings[88]);
	/**
	 * Parsed YAML mapping set by getConfig; on a new instance whose file is not found it stays
	 * null, and getScope and getEndpoint read their values from it.
	 */
	private Map<String, Object> config = null;
	/**
	 * Holds the keys, URL fragments and messages this class uses, addressed by index; the static
	 * block below fills the slots in the order segments are read.
	 */
	private static final String[] lookupStrings;

	// Decodes the string table used throughout this class
	static {
		// count is the next free slot, so the n-th segment read lands at index n-1 no matter which
		// of the two sources it came from.
		String[] table = new String[181];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// The first source starts with an 11-character segment and key 107; the second pass resets
		// these to 23 and 97.
		int segmentLength = 11;
		int key = 107;
		boolean lastPart = false;
		// Starts at -1 because the loop increments before reading; on later rounds that increment
		// steps over the length character that ends the previous segment.
		int index = -1;
		while (true) {
			index++;
			char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The XOR applied to character i is key ^ mask, with mask picked by i % 7; for
				// example i = 2 or i = 9 with key 107 both use mask 86, giving 107 ^ 86 = 61.
				switch (i % 7) {
					case 0:
						mask = 14;
						break;
					case 1:
						mask = 32;
						break;
					case 2:
						mask = 86;
						break;
					case 3:
						mask = 34;
						break;
					case 4:
						mask = 123;
						break;
					case 5:
						mask = 72;
						break;
					default:
						mask = 41;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Interning lets equal entries share one String instance.
			table[count++] = new String(chars).intern();
			// After a segment, the character at index holds the next segment's length; an
			// 11-character segment at 0..10 puts the length at 11, and the next segment starts at
			// 12.
			index += segmentLength;
			if (index < encodedLength) {
				segmentLength = encoded.charAt(index);
				continue;
			}
			// lastPart is set once the first source is used up, so the second source is read to
			// its end and then the loop stops after exactly two passes.
			if (lastPart) {
				break;
			}
			lastPart = true;
			encoded = "";
			encodedLength = encoded.length();
			segmentLength = 23;
			key = 97;
			index = -1;
		}
		// Assigned only after both sources are read, so no reader sees a half-built table.
		lookupStrings = table;
	}


	/**
	 * Loads the YAML configuration each time an instance is created, so edits to the file are seen
	 * by instances created afterwards.
	 */
	public SharePointServices() {
		this.config = getConfig();
	}

	/**
	 * Builds the file path from the real base path, the WEB-INF path and the file name at
	 * lookupStrings[41].
	 */
	public Map<String, Object> getConfig() {
		String configPath = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()
				+ File.separator + lookupStrings[41];
		try {
			FileInputStream fileInputStream = new FileInputStream(new File(configPath));
			LoaderOptions options = new LoaderOptions();
			// SafeConstructor restricts the YAML to plain maps, lists and scalars instead of
			// arbitrary Java types.
			Yaml yaml = new Yaml(new SafeConstructor(options));
			// The document's top level must be a mapping; any other shape fails the assignment to
			// a Map with a ClassCastException.
			config = yaml.load(fileInputStream);
		}catch (FileNotFoundException e){
		// A missing file is only logged; the method then returns whatever config already held.
		logger.errorWithClassInfo("",e,false,SharePointServices.class);

		}
		return config;
	}

	/**
	 * YAML values may be non-strings, hence toString; when the key at index 16 is absent the
	 * default at index 133 is used.
	 */
	public String getScope() {
		return config.getOrDefault(lookupStrings[16], lookupStrings[133]).toString();
	}

	/**
	 * Base URL for every outbound call in this class; callers append path fragments from
	 * lookupStrings to it.
	 */
	public String getEndpoint() {

		return config.getOrDefault(lookupStrings[170], lookupStrings[83]).toString();
	}
	
	/**
	 * Rebuilds the scan definition for a collection: for each requested site it collects list
	 * endpoints from getListId followed by template endpoints from getListIdOfTemplates, writes
	 * the result as JSON to a per-collection file, and hands that file to CollectionConfig as the
	 * root URLs. A missing collection yields 40010 in the body; failures while writing or
	 * configuring become a DalteRiaException with message lookupStrings[174].
	 */
	@PUT
	@Path("/update-path/")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@Consumes("application/json")
	@Produces("application/json")
	public Response updateSharePointPath(UpdatePathItem updatePathItem) throws DalteRiaException {
		CommonResponse commonResponse = new CommonResponse();
		CollectionManager collectionManager = CollectionManager.getInstance();
		boolean isExist = collectionManager.isCollectionExist(updatePathItem.getId());
		String collectionName = ConfigFile.getCollectionName(updatePathItem.getId());
		String end_point = getEndpoint();
		// getSPProperties drops keys whose stored value is null, so getString below throws a
		// JSONException if the collection has no stored secret, client id or tenant id.
		JSONObject spProperties1 = getSPProperties(updatePathItem.getId());
		String spClient_secret1 = spProperties1.getString(lookupStrings[157]);
		String spClientSecret="";
		try{
			// Decryption uses the fixed key lookupStrings[29], the same one SharePointSettings
			// encrypts with.
			spClientSecret = (CollectionManager.getInstance().getAESAlgorithm()
					.decrypt2(spClient_secret1,lookupStrings[29]));
		}
		catch (Exception e){
			// a secret that cannot be decrypted is treated as empty
			spClientSecret = "";
		}

		// The token is fetched once and reused for every site's calls in the loop below.
		String token = getToken(spProperties1.getString(lookupStrings[20]),spClientSecret,spProperties1.getString(lookupStrings[80]));
		List site_names = updatePathItem.getShare_point().getSite_names();
		List site_names1 = updatePathItem.getShare_point().getSite_names();
		List list2 = new ArrayList();
		// Each entry of site_names is a map; its name is read with key lookupStrings[137].
		for (int i = 0; i < site_names1.size(); i++) {
			Map<String, String> map = (Map<String, String>) site_names.get(i);
			String siteName = map.get(lookupStrings[137]);
			list2.add(siteName);
		}
		Collection collection = CollectionManager.getInstance().getCollection(updatePathItem.getId());
		List rootURLs = collection.getRootURLs();
		List list3;
		if (!rootURLs.isEmpty() && rootURLs.size() != 0) {
			// The root URL list's text form, stripped of the patterns at indices 85 and 151, is
			// used as the path of the previously written scan-definition file.
			String rootURLFile = String.valueOf(rootURLs).replaceAll(lookupStrings[85], "").replaceAll(lookupStrings[151], "");
			String rootFileString = null;
			try {
				rootFileString = new String(Files.readAllBytes(Paths.get(rootURLFile)),
						StandardCharsets.UTF_8);
			} catch (Exception e) {
				logger.error(lookupStrings[173]+e.getMessage(), e);
			}
			JSONObject json3 = new JSONObject(rootFileString);
			// The stored file holds its sites under lookupStrings[163], each with a name under
			// lookupStrings[137], matching the shape this method writes below.
			JSONArray rootSiteNames = json3.getJSONArray(lookupStrings[163]);
			List rfSitesNames = new ArrayList();
			for(int i = 0; i < rootSiteNames.length(); i++) {
				JSONObject siteObject = rootSiteNames.getJSONObject(i);
				String siteName2 = siteObject.getString(lookupStrings[137]);
				rfSitesNames.add(siteName2);
			}
			List newSiteNames = new ArrayList();
			for(int i = 0; i < rfSitesNames.size(); i++) {
				if(!list2.contains(rfSitesNames.get(i))){
					newSiteNames.add(rfSitesNames.get(i));
				}
			}
		}
		list3 = new ArrayList();
		// Recorded as the site count in the output JSON.
		Integer siteSize = site_names.size();
		// The folder names from the request serve twice: as template queries for each site and as
		// the file-type list stored under lookupStrings[119].
		String fileTypes[] = updatePathItem.getShare_point().getFolder_names();
		for (int a = 0; a < site_names.size(); a++) {
			Map<String, Object> item = new LinkedHashMap<>();
			List folder_list = new ArrayList();

			Map<String, String> map1 = (Map<String, String>) site_names.get(a);
			String site_name = map1.get(lookupStrings[137]);
			item.put(lookupStrings[137],site_name);
			String site_id = map1.get(lookupStrings[115]);
			item.put(lookupStrings[115],site_id);

			// Site endpoint is base URL + fragment 125 + site name + fragment 130; getListId and
			// getListIdOfTemplates each append their own suffixes to it.
			String site_endpoint = end_point+lookupStrings[125] + site_name + lookupStrings[130];
			List<String> list_id_list = getListId(site_endpoint, token);
			for(int i = 0; i < list_id_list.size(); i++){
				folder_list.add(list_id_list.get(i));
			}
			List<String> listOfLists = getListIdOfTemplates(site_endpoint, token, fileTypes);
			// Template endpoints are added after the list endpoints, so each folder list holds
			// lists first, then templates.
			if ((listOfLists.isEmpty()) || (listOfLists == null) || (listOfLists.size() == 0)) {
			} else {
				for (int x = 0; x < listOfLists.size(); x++) {
					folder_list.add(listOfLists.get(x));
				}
			}
			// The LinkedHashMap keeps insertion order, so each item serialises as name, id, then
			// folder list.
			item.put(lookupStrings[123], folder_list);
			list3.add(item);
		}
		// Output shape: site count under 57, per-site items under 163, file types under 119;
		// getSharePointPath returns this object when it reads the file back.
		JSONObject json=new JSONObject();
		json.put(lookupStrings[57],siteSize);
		json.put(lookupStrings[163],list3);
		json.put(lookupStrings[119], fileTypes);


		String collection_path_json=json.toString();
		if(isExist){
			DecimalFormat decimalFormat = new DecimalFormat(lookupStrings[139]);
			// The id is formatted with the pattern at index 139 and placed after the prefix at
			// 143, followed by the collection name and the suffix at 126, so each collection gets
			// its own file name.
			String id = decimalFormat.format(updatePathItem.getId());
			String fileName=lookupStrings[143]+id+""+collectionName+lookupStrings[126];


			File sbFile = new File(CollectionManager.getRealBasePath() + File.separatorChar
					+ CollectionManager.getWebInfPath() + File.separatorChar + lookupStrings[96]);
			try {
				// mkdir creates just the last path element, the directory named by
				// lookupStrings[96].
				if (!sbFile.exists()) {
					sbFile.mkdir();
				}
				File log_file_path= new File(
						CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath()
								+ File.separatorChar + lookupStrings[39] + File.separatorChar + fileName);
				String[] fileDir = (CollectionManager.getRealBasePath() + File.separatorChar
						+ CollectionManager.getWebInfPath() + File.separatorChar + lookupStrings[39]
						+ File.separatorChar + fileName).split("");
				// createNewFile is skipped for an existing file; the writer below then replaces
				// its content because FileWriter opens without append.
				if (!log_file_path.exists()) {
					log_file_path.createNewFile();
				}
				// The explicit close calls run before the resource block closes these writers
				// again; the second close has no further effect.
				try (FileWriter fw = new FileWriter(log_file_path.getAbsoluteFile());
						BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write(collection_path_json);
					bw.close();
					fw.close();
				}
				CollectionConfig collConfig=new CollectionConfig();
				// setRootUrls runs first so the CollectionConfig calls see the new path; filters
				// are applied after the root URLs.
				updatePathItem.setRootUrls(fileDir);
				collConfig.rootUrls(updatePathItem);
				collConfig.filters(updatePathItem);

				commonResponse.setStatusCode(200);
				commonResponse.setMessage(lookupStrings[25]);
				commonResponse.setSuccess(true);
			} catch (Exception e) {
				// Any exception in the write or configuration steps, including IO errors, is
				// reported under this one message.
				throw new DalteRiaException(lookupStrings[174]);
			}
		}else{
			// Collection not found: 40010 goes in the body while the HTTP status stays 200.
			commonResponse.setStatusCode(40010);
			commonResponse.setMessage(lookupStrings[179]);
			commonResponse.setSuccess(false);
		}
		return  Response.status(Response.Status.OK).entity(commonResponse).build();
	}
	
	/**
	 * Returns the collection's current root URLs, allow and disallow filters and format properties
	 * as held by the collection, without reading the scan-definition file; an unknown id gives
	 * 40010 and success false.
	 */
	@GET
	@Path("/path/{colId}")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	@Consumes("application/json")
	@Produces("application/json")
 	public Response getPath(@PathParam("colId") int colId) {
		CollectionManager collectionManager = CollectionManager.getInstance();
		boolean exists = collectionManager.isCollectionExist(colId);
		JSONObject result = new JSONObject();
		if (exists) {
			Collection collection = collectionManager.getCollection(colId);
			result.put(lookupStrings[129], collection.getRootURLs());
			result.put(lookupStrings[148], collection.getAllowRootFilters());
			result.put(lookupStrings[77], collection.getDisallowRootFilters());
			result.put(lookupStrings[47],collection.getFormatProperties());
			result.put(lookupStrings[52],true);
		} else {
			result.put(lookupStrings[5],40010);
			result.put(lookupStrings[145],lookupStrings[179]);
			result.put(lookupStrings[52],false);
		}
		return Response.status(Response.Status.OK).entity(result.toString()).build();
	}


	/**
	 * Reads the scan-definition file that updateSharePointPath writes, locating it through the
	 * collection's root URLs, and adds the format properties under lookupStrings[124].
	 */
	@GET
	@Path("/paths/{colId}")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	@Consumes("application/json")
	@Produces("application/json")
	public Response getSharePointPath(@PathParam("colId") int colId) throws DalteRiaException {
		CollectionManager collectionManager = CollectionManager.getInstance();
		boolean exists = collectionManager.isCollectionExist(colId);
		JSONObject result = new JSONObject();
		try {
			if (exists) {
				Collection collection = collectionManager.getCollection(colId);
				String rootURLs = String.valueOf(collection.getRootURLs()).replaceAll(lookupStrings[162], "").replaceAll(lookupStrings[100], "");
				// No file yet counts as success with an empty message rather than an error.
				if (!Files.exists(Paths.get(rootURLs))) {
					result.put(lookupStrings[109],200);
					result.put(lookupStrings[38],"");
					result.put(lookupStrings[93],true);
				}else{
					String rootFileString = new String(Files.readAllBytes(Paths.get(rootURLs)),
					StandardCharsets.UTF_8);
					// The file content replaces result entirely, so the response carries the
					// file's own keys plus the format properties.
					result = new JSONObject(rootFileString).put(lookupStrings[124], collection.getFormatProperties());
				}
			} else {
				result.put(lookupStrings[5],40010);
				result.put(lookupStrings[145],lookupStrings[127]);
				result.put(lookupStrings[52],false);
			}
		} catch (Exception e) {
			// Any exception, such as unreadable or malformed file content, gives the same
			// success-shaped body as a missing file.
			result.put(lookupStrings[5],200);
			result.put(lookupStrings[145],"");
			result.put(lookupStrings[52],true);
		}
		return Response.status(Response.Status.OK).entity(result.toString()).build();
	}	
	
	/**
	 * Validates and stores a collection's SharePoint credentials and content-generation switches:
	 * four required fields are checked first, each switch that differs from its current scanner
	 * setting is logged, and the scanner settings, collection settings and config file are updated
	 * in that order.
	 */
	@PUT
	@Path("/update-sp-setting")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@Consumes("application/json")
	@Produces("application/json")
	public Response SharePointSettings(CollectionSettingItem collectionSettingItem,@Context HttpRequest req) throws DalteRiaException{
		CommonResponse commonResponse = new CommonResponse();
		CollectionManager collectionManager= CollectionManager.getInstance();
		int collectionId=collectionSettingItem.getId();
		Properties scannerProperties = new Properties();
		boolean exists = collectionManager.isCollectionExist(collectionId);
		if(exists) {
			Collection collection = collectionManager.getCollection(collectionId);
			CloudConnectorItem sharePoint = collectionSettingItem.getShare_point();
			// Client id, tenant id, client secret and region are each required; a missing or empty
			// one aborts with its own message before anything is written.
			if (sharePoint.getClient_id() == null || sharePoint.getClient_id().isEmpty()) {
				throw new DalteRiaException(lookupStrings[149]);
			}
			if (sharePoint.getTenant_id() == null || sharePoint.getTenant_id().isEmpty()) {
				throw new DalteRiaException(lookupStrings[17]);
			}
			if (sharePoint.getClient_secret() == null || sharePoint.getClient_secret().isEmpty()) {
				throw new DalteRiaException(lookupStrings[7]);
			}
			if (sharePoint.getRegion() == null || sharePoint.getRegion().isEmpty()) {
				throw new DalteRiaException(lookupStrings[82]);
			}
			scannerProperties.put(lookupStrings[80], sharePoint.getTenant_id());
			scannerProperties.put(lookupStrings[20], sharePoint.getClient_id());
			scannerProperties.put(lookupStrings[104], sharePoint.getRedirect_uri());
			scannerProperties.put(lookupStrings[86], sharePoint.getRegion());
			// The entry at index 42 is set to the constant at index 164 on every save.
			scannerProperties.put(lookupStrings[42], lookupStrings[164]);
			try {
				if(!sharePoint.getClient_secret().isEmpty()){
					// The secret is stored encrypted with key lookupStrings[29]; testConnection,
					// getSites and updateSharePointPath decrypt with the same key.
					String spclientSecret = CollectionManager.getInstance().getAESAlgorithm().encrypt2(sharePoint.getClient_secret(), lookupStrings[29]);
					scannerProperties.put(lookupStrings[157],spclientSecret);
				}
				else{
					scannerProperties.put(lookupStrings[157],"");
				}
			} catch (Exception e) {
				// a secret that cannot be encrypted is stored as empty
				scannerProperties.put(lookupStrings[157],"");
			}
			CollectionHtmlSettings collectionHTMLSettings=collectionSettingItem.getCollectionHTMLSettings();
			Boolean generateRelevance=collectionHTMLSettings.isAutoRelevance();
			// Each switch is compared as text against the current scanner setting, defaulting to
			// lookupStrings[18] when unset; a difference is logged through
			// RestUIUtils.logParameterSetting before the new value is stored. A null Boolean
			// becomes the text null here, which differs from a stored true or false.
			if(!String.valueOf(generateRelevance).equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[141],lookupStrings[18]))){
				RestUIUtils.logParameterSetting(req, lookupStrings[95],collection.getScannerSettings().getProperty(lookupStrings[141], lookupStrings[18]),String.valueOf(generateRelevance), collection);
			}
			scannerProperties.put(lookupStrings[141], String.valueOf(generateRelevance));

			Boolean title=collectionHTMLSettings.isGenerateLLMTitle();
			if(!String.valueOf(title).equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[152],lookupStrings[18]))){
				RestUIUtils.logParameterSetting(req, lookupStrings[169],collection.getScannerSettings().getProperty(lookupStrings[152], lookupStrings[18]),String.valueOf(title), collection);
			}
			scannerProperties.put(lookupStrings[152], String.valueOf(title));

			Boolean description=collectionHTMLSettings.isGenerateLLMDescription();
			if(!String.valueOf(description).equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[32],lookupStrings[18]))){
				RestUIUtils.logParameterSetting(req, lookupStrings[105],collection.getScannerSettings().getProperty(lookupStrings[32], lookupStrings[18]),String.valueOf(description), collection);
			}
			scannerProperties.put(lookupStrings[32], String.valueOf(description));

			Boolean topics=collectionHTMLSettings.isGenerateLLMTopics();
			if(!String.valueOf(topics).equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[89],lookupStrings[18]))){
				RestUIUtils.logParameterSetting(req, lookupStrings[121],collection.getScannerSettings().getProperty(lookupStrings[89], lookupStrings[18]),String.valueOf(topics), collection);
			}
			scannerProperties.put(lookupStrings[89], String.valueOf(topics));

			Boolean generateImageDescription=collectionHTMLSettings.isGenerateImageDescription();
			if(!String.valueOf(generateImageDescription).equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[160],lookupStrings[18]))){
				RestUIUtils.logParameterSetting(req,lookupStrings[46],collection.getScannerSettings().getProperty(lookupStrings[160], lookupStrings[18]),String.valueOf(generateImageDescription), collection);
			}
			scannerProperties.put(lookupStrings[160], String.valueOf(generateImageDescription));
			// OCR is stored without a change log, unlike the other switches.
			scannerProperties.put(lookupStrings[177], String.valueOf(collectionHTMLSettings.isOcr()));
			List<String> listFormats=collectionHTMLSettings.getAllowedFormats();
			// Allowed formats are written only when image description is on; otherwise this update
			// carries no value for index 47.
			if(Boolean.TRUE.equals(generateImageDescription)) {
				String allowedFormats ;
				// A null or empty format list falls back to lookupStrings[3].
				if(listFormats != null && (!listFormats.isEmpty())) {
					allowedFormats=String.join("", listFormats);
				}else {
					allowedFormats=lookupStrings[3];
				}
				scannerProperties.put(lookupStrings[47], allowedFormats);
			}
			Boolean documentStoreImages=collectionHTMLSettings.isStoreImages();
			if(!String.valueOf(documentStoreImages).equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[175], lookupStrings[18]))){
				RestUIUtils.logParameterSetting(req, lookupStrings[27],collection.getScannerSettings().getProperty(lookupStrings[175], lookupStrings[18]),String.valueOf(documentStoreImages), collection);
			}
			scannerProperties.put(lookupStrings[175], String.valueOf(documentStoreImages));
			// Logging lives in the collection settings, not the scanner settings, so it goes
			// through a separate Properties object and update call.
			boolean loggingEnabled = collectionSettingItem.isLogging();
			if (!String.valueOf(loggingEnabled).equalsIgnoreCase(collection.getSettings()
					.getOrDefault(lookupStrings[70],lookupStrings[18]).toString()))
			{
				RestUIUtils.logParameterSetting(req, lookupStrings[51],collection.getSettings().getOrDefault(lookupStrings[70],lookupStrings[18]).toString(),String.valueOf(loggingEnabled), collection);
			}
			Properties property = new Properties();
			property.setProperty(lookupStrings[70], String.valueOf(loggingEnabled));
			// updateConfigFile comes after both updates so it runs once the new values are in
			// place.
			collectionManager.updateScannerSettings(collectionId, scannerProperties);
			collectionManager.updateCollectionSettings(collectionId, property);
			collectionManager.updateConfigFile(collectionId);

			commonResponse.setStatusCode(200);
			commonResponse.setMessage(lookupStrings[135]);
			commonResponse.setSuccess(true);
		}else {
			// Unknown collection: 400 in the body, HTTP 200.
			commonResponse.setStatusCode(400);
			commonResponse.setMessage(lookupStrings[155]);
			commonResponse.setSuccess(false);
		}
		return Response.status(Response.Status.OK).entity(commonResponse).build();
	}

	/**
	 * Checks the stored credentials by requesting a token; a null or empty token gives 400 in the
	 * body, while an exception from getToken propagates to the caller as a DalteRiaException.
	 */
	@GET
	@Path("/test/{colId}")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER"})
	@Consumes("application/json")
	@Produces("application/json")
	public Response testConnection(@PathParam("colId") int colId) throws DalteRiaException {
		CommonResponse commonResponse = new CommonResponse();
		CollectionManager collectionManager= CollectionManager.getInstance();
		boolean exists = collectionManager.isCollectionExist(colId);
		if(exists) {
			JSONObject spProperties = getSPProperties(colId);
			// A collection without a stored secret makes getString throw here, since
			// getSPProperties leaves null values out.
			String spClientSecret1 = spProperties.getString(lookupStrings[157]);
			String spClientSecret="";
			try{
				spClientSecret = (CollectionManager.getInstance().getAESAlgorithm()
						.decrypt2(spClientSecret1,lookupStrings[29]));
			}
			catch (Exception e){
				// a secret that cannot be decrypted is treated as empty
				spClientSecret = "";
			}
			String token = getToken(spProperties.getString(lookupStrings[20]), spClientSecret,spProperties.getString(lookupStrings[80]));
			if(token==null || token.isEmpty()){
				commonResponse.setStatusCode(400);
				commonResponse.setMessage(lookupStrings[36]);
				commonResponse.setSuccess(false);
			}else{
				commonResponse.setStatusCode(200);
				commonResponse.setMessage(lookupStrings[150]);
				commonResponse.setSuccess(true);
			}
		}
		else{
			commonResponse.setStatusCode(400);
			commonResponse.setMessage(lookupStrings[58]);
			commonResponse.setSuccess(false);
		}
		return Response.status(Response.Status.OK).entity(commonResponse).build();
	}

	@POST
	@Path("/sites/{colId}")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" , "CONTENT_MANAGER"})
	@Consumes("application/json")
	@Produces("application/json")
	public Response getSites(@PathParam("colId") int colId) throws DalteRiaException{
		// Lists sites from the endpoint's site query and returns the count under 92, the raw array
		// under 99 and success true.
		JSONObject objData = new JSONObject();
		CollectionManager collectionManager = CollectionManager.getInstance();
		String end_point = getEndpoint();
		String token = null;
		try {
			JSONObject spProperties = getSPProperties(colId);
			String spClientSecret1 = spProperties.getString(lookupStrings[157]);
			// A decryption failure here is not turned into an empty secret as in testConnection;
			// it ends in the outer catch.
			String spClientSecret =(CollectionManager.getInstance().getAESAlgorithm()
					.decrypt2(spClientSecret1,lookupStrings[29]));
			token = getToken(spProperties.getString(lookupStrings[20]),spClientSecret,spProperties.getString(lookupStrings[80]));
			// The token is obtained before the existence check, so an unknown id still triggers a
			// token request.
			boolean exists = collectionManager.isCollectionExist(colId);
			if (exists) {
				try (CloseableHttpClient httpClient = PooledHttpClientFactory.getClient()){
					HttpGet request = new HttpGet(end_point+lookupStrings[78]);
					request.addHeader(lookupStrings[156], lookupStrings[132] + token);
					try (CloseableHttpResponse response1 = httpClient.execute(request)){
						String result = IOUtils.toString(response1.getEntity().getContent(), Charset.defaultCharset());
						JSONObject jsonObject = new JSONObject(result);
						JSONArray jNode = jsonObject.getJSONArray(lookupStrings[107]);
						int site_count = jNode.length();
						objData.put(lookupStrings[92],site_count);
						objData.put(lookupStrings[99],jNode);
						objData.put(lookupStrings[52],true);
					}
				}
			} else {
				throw new DalteRiaException(lookupStrings[26]);
			}
		}catch (Exception e){
			// Every exception, including the not-found DalteRiaException thrown just above, is
			// replaced by the message at index 49.
			throw new DalteRiaException(lookupStrings[49]);
		}
		return Response.status(Response.Status.OK).entity(objData.toString()).build();
	}


	/**
	 * Runs one page of a site search: the page number and the per-page limit from stored settings
	 * give the offset, a single-request JSON body is posted to the search fragment, and the hits
	 * come back as name and id pairs with the total count, a more-results flag and the page.
	 */
	@POST
	@Path("/sites")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER"})
	@Consumes("application/json")
	@Produces("application/json")
	public Response searchSites(SharePointItem sharePointItem) throws DalteRiaException{
		JSONObject objData = new JSONObject();
		CollectionManager collectionManager = CollectionManager.getInstance();
		int collectionId = sharePointItem.getCollectionId();
		String searchQuery = sharePointItem.getQuery();
		String end_point = getEndpoint();
		int page = sharePointItem.getPage();
		String token = null;
		JSONObject spProperties = getSPProperties(sharePointItem.getCollectionId());
		// limit is read from setting 167 with default 94 and must parse as an integer, otherwise a
		// NumberFormatException escapes before the try block.
		int limit = Integer.parseInt(spProperties.optString(lookupStrings[167],lookupStrings[94]));
		// Offset of the first hit: page 3 with a limit of 10 gives skip = (3 - 1) * 10 = 20.
		int skip = (page - 1) * limit;
		try (CloseableHttpClient httpClient = PooledHttpClientFactory.getClient()) {
			JSONObject spProperties1 = getSPProperties(collectionId);
			String spClientSecret1 = spProperties1.getString(lookupStrings[159]);
			String spClientSecret =(CollectionManager.getInstance().getAESAlgorithm()
					.decrypt2(spClientSecret1,lookupStrings[75]));
			token = getToken(spProperties1.getString(lookupStrings[28]),spClientSecret,spProperties1.getString(lookupStrings[136]));
			boolean exists = collectionManager.isCollectionExist(collectionId);
			if (exists) {
				Collection collection = collectionManager.getCollection(collectionId);
				String region = collection.getScannerSettings().getProperty(lookupStrings[90]);

				ObjectMapper mapper = new ObjectMapper();
				ObjectNode rootNode = mapper.createObjectNode();

				ArrayNode requestsArray = rootNode.putArray(lookupStrings[178]);

// Construct the request object
				ObjectNode requestNode = mapper.createObjectNode();

				ArrayNode entityTypesArray = requestNode.putArray(lookupStrings[9]);
				entityTypesArray.add(lookupStrings[106]);

				ObjectNode queryNode = mapper.createObjectNode();
				// The user's text is placed between fragments 113 and 55 inside the query object.
				queryNode.put(lookupStrings[0], lookupStrings[113] + searchQuery + lookupStrings[55]);
				requestNode.set(lookupStrings[112], queryNode);
				requestNode.put(lookupStrings[86], region);
				requestNode.put(lookupStrings[23], skip);
				requestNode.put(lookupStrings[116], limit);
				requestsArray.add(requestNode);

				// Pretty printing only adds whitespace; the body is still sent as
				// application/json.
				String jsonBody = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
				HttpPost httpPost = new HttpPost(end_point+lookupStrings[79]);
				httpPost.addHeader(lookupStrings[67], lookupStrings[68] + token);
				httpPost.setHeader(lookupStrings[128], lookupStrings[4]);
				httpPost.setHeader(lookupStrings[35], lookupStrings[146]);
				httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
				try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
					String responseBody = EntityUtils.toString(response.getEntity());
					ObjectMapper objectMapper = new ObjectMapper();
					JsonNode jsonResponse = objectMapper.readTree(responseBody);
					// an error object with a message in the response aborts the search
					if (jsonResponse.has(lookupStrings[14]) && jsonResponse.get(lookupStrings[60]).isObject()
							&& jsonResponse.get(lookupStrings[60]).has(lookupStrings[145])) {
						String errorMessage = jsonResponse.get(lookupStrings[60]).get(lookupStrings[145]).asText();
						logger.error(lookupStrings[180] + errorMessage);
						throw new DalteRiaException(errorMessage);
					}
					// path returns a missing node for an absent key, whose get(0) yields null, so
					// a response without the expected arrays fails here with an exception that the
					// outer catch reports.
					JsonNode data = jsonResponse.path(lookupStrings[15]).get(0).path(lookupStrings[131]).get(0).path(lookupStrings[103]);
					int data_count = data.asInt();
					JsonNode more_data = jsonResponse.path(lookupStrings[107]).get(0).path(lookupStrings[2]).get(0).path(lookupStrings[76]);
					boolean has_more = more_data.asBoolean();
					// The total and the more-results flag are returned with the requested page so
					// the caller can request the next one.
					objData.put(lookupStrings[144],data_count);
					objData.put(lookupStrings[87],has_more);
					objData.put(lookupStrings[72],page);
					JsonNode fieldsData = jsonResponse.path(lookupStrings[107]).get(0).path(lookupStrings[2]).get(0).path(lookupStrings[102]);
					JSONArray list = new JSONArray();
					// Iterating a missing node yields nothing, giving an empty site list.
					for (JsonNode json : fieldsData) {
						String displayName = json.path(lookupStrings[158]).path(lookupStrings[153]).asText();
						String site_id = json.path(lookupStrings[118]).path(lookupStrings[142]).asText();
						JSONObject siteObject = new JSONObject();
						siteObject.put(lookupStrings[137], displayName);
						siteObject.put(lookupStrings[8], site_id);
						list.put(siteObject);
					}
					objData.put(lookupStrings[166], list);
				}
			} else {
				throw new DalteRiaException(lookupStrings[117]);
			}
		}catch (Exception e){
			// Every exception, including the service error message thrown above, is replaced by
			// the message at index 10.
			throw new DalteRiaException(lookupStrings[10]);
		}
		return Response.status(Response.Status.OK).entity(objData.toString()).build();
	}


	/**
	 * Fetches up to size sites in one request from offset zero and returns their names and ids
	 * under 163 with the count under 92.
	 */
	@POST
	@Path("/select-all-sites")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER" , "CONTENT_MANAGER"})
	@Consumes("application/json")
	@Produces("application/json")
	public Response selectAllSites(SharePointItem sharePointItem) throws DalteRiaException {
		JSONObject objData = new JSONObject();
		CollectionManager collectionManager = CollectionManager.getInstance();
		int collectionId = sharePointItem.getCollectionId();
		String searchQuery = sharePointItem.getQuery();
		int size = sharePointItem.getSize();
		String end_point = getEndpoint();
		int page = 1;
		String token = null;
		int limit = 500;
		// size is clamped: zero, negative or above 500 becomes 500, so 600 becomes 500 while 250
		// stays 250.
		if(size<=0 || size>500){
			size=limit;
		}
		JSONArray list = new JSONArray();
		try (CloseableHttpClient httpClient = PooledHttpClientFactory.getClient()) {
			JSONObject spProperties1 = getSPProperties(collectionId);
			String spClientSecret1 = spProperties1.getString(lookupStrings[157]);
			String spClientSecret =(CollectionManager.getInstance().getAESAlgorithm()
					.decrypt2(spClientSecret1,lookupStrings[29]));
			token = getToken(spProperties1.getString(lookupStrings[20]),spClientSecret,spProperties1.getString(lookupStrings[80]));
			boolean exists = collectionManager.isCollectionExist(collectionId);
			if (exists) {
				Collection collection = collectionManager.getCollection(collectionId);
				String region = collection.getScannerSettings().getProperty(lookupStrings[86]);
				ObjectMapper mapper = new ObjectMapper();
				ObjectNode rootNode = mapper.createObjectNode();

				ArrayNode requestsArray = rootNode.putArray(lookupStrings[31]);

// Construct the request object
				ObjectNode requestNode = mapper.createObjectNode();

				ArrayNode entityTypesArray = requestNode.putArray(lookupStrings[172]);
				entityTypesArray.add(lookupStrings[59]);

				ObjectNode queryNode = mapper.createObjectNode();
				queryNode.put(lookupStrings[12], lookupStrings[6] + searchQuery + lookupStrings[110]);
				requestNode.set(lookupStrings[63], queryNode);
				requestNode.put(lookupStrings[86], region);
				// With page fixed at 1 the offset is 0, so only the first size hits come back.
				requestNode.put(lookupStrings[73], (page - 1) * size);
				requestNode.put(lookupStrings[134], size);

				requestsArray.add(requestNode);

				String jsonBody = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

				HttpPost httpPost = new HttpPost(end_point+lookupStrings[56]);
				httpPost.addHeader(lookupStrings[156], lookupStrings[132] + token);
				httpPost.setHeader(lookupStrings[40], lookupStrings[146]);
				httpPost.setHeader(lookupStrings[161], lookupStrings[146]);
				httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
				try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
					String responseBody = EntityUtils.toString(response.getEntity());
					ObjectMapper objectMapper = new ObjectMapper();
					JsonNode jsonResponse = objectMapper.readTree(responseBody);
					// an error object with a message in the response aborts the search
					if (jsonResponse.has(lookupStrings[60]) && jsonResponse.get(lookupStrings[60]).isObject()
							&& jsonResponse.get(lookupStrings[60]).has(lookupStrings[145])) {
						String errorMessage = jsonResponse.get(lookupStrings[60]).get(lookupStrings[145]).asText();
						logger.error(lookupStrings[74] + errorMessage);
						throw new DalteRiaException(errorMessage);
					}
					JsonNode data = jsonResponse.path(lookupStrings[107]).get(0).path(lookupStrings[2]).get(0).path(lookupStrings[84]);
					int data_count = data.asInt();
					JsonNode more_data = jsonResponse.path(lookupStrings[107]).get(0).path(lookupStrings[2]).get(0).path(lookupStrings[87]);
					more_data.asBoolean();
					objData.put(lookupStrings[92],data_count);
					JsonNode hitsData = jsonResponse.path(lookupStrings[107]).get(0).path(lookupStrings[2]).get(0).path(lookupStrings[21]);
					// Each hit contributes its name and id under keys 137 and 115, the same keys
					// updateSharePointPath reads from its site maps.
					for (JsonNode item : hitsData) {
						String displayName = item.path(lookupStrings[118]).path(lookupStrings[137]).asText();
						String site_id = item.path(lookupStrings[118]).path(lookupStrings[34]).asText();
						JSONObject siteObject = new JSONObject();
						siteObject.put(lookupStrings[137], displayName);
						siteObject.put(lookupStrings[115], site_id);
						list.put(siteObject);
					}
				}
				page++;
				objData.put(lookupStrings[163], list);
			} else {
				throw new DalteRiaException(lookupStrings[26]);
			}
		}catch (Exception e){
			// As in getSites, any failure, including an unknown collection, ends with message 49.
			throw new DalteRiaException(lookupStrings[49]);
		}
		return Response.status(Response.Status.OK).entity(objData.toString()).build();
	}
 
	/**
	 * Returns the stored connection settings and switches for display; the client secret is
	 * returned as stored, which is the encrypted form SharePointSettings writes.
	 */
	@GET
	@Path("/setting/{colId}")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	@Consumes("application/json")
	@Produces("application/json")
	public Response getSettings(@PathParam("colId") int colId) {
		CollectionManager collectionManager = CollectionManager.getInstance();
		JSONObject commonResponse = new JSONObject();
		JSONObject sharePoint = new JSONObject();
		boolean exists = collectionManager.isCollectionExist(colId);
		if (exists) {
			Collection collection = collectionManager.getCollection(colId);
			Properties sharePointProperties = ConfigFile.getSharePointSettings(colId);
			String clientId = sharePointProperties.getProperty(lookupStrings[20]);
			String clientSecret = sharePointProperties.getProperty(lookupStrings[157]);
			String sp_tenant_id = sharePointProperties.getProperty(lookupStrings[80]);
			String sp_redirect_uri = sharePointProperties.getProperty(lookupStrings[69]);
			String sp_region =sharePointProperties.getProperty(lookupStrings[86]);
			sharePoint.put(lookupStrings[20],clientId);
			sharePoint.put(lookupStrings[37],clientSecret);
			sharePoint.put(lookupStrings[80],sp_tenant_id);
			sharePoint.put(lookupStrings[104],sp_redirect_uri);
			sharePoint.put(lookupStrings[86],sp_region);
			sharePoint.put(lookupStrings[61],collection.getScannerSettings().get(lookupStrings[141]));
			sharePoint.put(lookupStrings[97],collection.getScannerSettings().get(lookupStrings[32]));
			sharePoint.put(lookupStrings[81],collection.getScannerSettings().get(lookupStrings[152]));
			sharePoint.put(lookupStrings[147],collection.getScannerSettings().get(lookupStrings[89]));
			sharePoint.put(lookupStrings[171],collection.getScannerSettings().get(lookupStrings[160]));
			sharePoint.put(lookupStrings[66],collection.getScannerSettings().get(lookupStrings[47]));
			sharePoint.put(lookupStrings[53],collection.getScannerSettings().get(lookupStrings[175]));
			// Logging defaults to lookupStrings[11] when the collection settings have no entry.
			sharePoint.put(lookupStrings[33],collection.getSettings().getOrDefault(lookupStrings[70],lookupStrings[11]));
			commonResponse.put(lookupStrings[1], sharePoint);
			commonResponse.put(lookupStrings[52],true);
		} else {
			commonResponse.put(lookupStrings[5],40010);
			commonResponse.put(lookupStrings[145],lookupStrings[44]);
			commonResponse.put(lookupStrings[52],false);
		}
		return Response.status(Response.Status.OK).entity(commonResponse.toString()).build();
	}

	/**
	 * Token retrieval and caching are delegated to SharePointTokenManager with the scope from the
	 * YAML config; the static clear methods below reach the same manager.
	 */
	public String getToken(String client_id,String client_secret,String tenant_id) throws DalteRiaException {
		return SharePointTokenManager.getTokenString(client_id, client_secret, tenant_id, getScope());
	}

	/**
	 * Clear token cache for a specific client and tenant
	 */
	public static void clearTokenCache(String client_id, String tenant_id) {
		SharePointTokenManager.clearCache(client_id, tenant_id);
	}

	/**
	 * Clear all token caches
	 */
	public static void clearAllTokenCaches() {
		SharePointTokenManager.clearAllCaches();
	}

	/**
	 * For each site name, queries the site search, takes a site name from the reply, and adds the
	 * list endpoints that getListId returns, so the result is a list of lists, one per input name.
	 */
	public List getSiteId(String token , String[] site_names) throws DalteRiaException{
		List siteList = new ArrayList<>();
		String end_point = getEndpoint();
		
		try{
			for (String site_name: site_names) {
				// Patterns 85 and 151 are removed from each name, as done for root URLs in
				// updateSharePointPath.
				site_name=site_name.replaceAll(lookupStrings[85], "").replaceAll(lookupStrings[151], "");
				try(CloseableHttpClient httpClient = PooledHttpClientFactory.getClient()){
					// Spaces in the URL are replaced with lookupStrings[48].
					String site_endpoint = (end_point+lookupStrings[13]+site_name+lookupStrings[176]).replaceAll(" ",lookupStrings[48]).replaceAll("",lookupStrings[120]);
					HttpGet request = new HttpGet(site_endpoint);
					request.addHeader(lookupStrings[156], lookupStrings[132] + token);
					try (CloseableHttpResponse response = httpClient.execute(request)) {
						String result = IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
						JSONObject jsonObject = new JSONObject(result);
						JSONArray site_name_list = jsonObject.getJSONArray(lookupStrings[107]);
						// only the last listed site is used; with no entries the raw response stays in its place
						String key_site_name = result;
						for(int a=0;a < site_name_list.length();a++) {
							JSONObject jsonValue = site_name_list.getJSONObject(a);
							key_site_name = jsonValue.getString(lookupStrings[137]);
						}
						// The chosen name goes into a second endpoint built with fragments 65 and
						// 54, which getListId then extends.
						site_endpoint=end_point+lookupStrings[65]+key_site_name+lookupStrings[54];
						siteList.add(getListId(site_endpoint, token));
					}
				}
			}
		}catch(Exception e){
			// A failure for any name aborts the whole call, and results gathered for earlier names
			// are dropped.
			throw new DalteRiaException(lookupStrings[62]);
		}
		return siteList;
	}

	/**
	 * GETs site_endpoint plus fragment 98 and turns each returned entry into a list endpoint:
	 * site_endpoint + entry name + fragment 114. An empty array gives an empty list; any HTTP,
	 * parse or missing-key error becomes a DalteRiaException with message 111.
	 */
	public List getListId(String site_endpoint , String token)throws DalteRiaException{
		List<String> listOfFolders = new ArrayList<>();
		try {
			
			try (CloseableHttpClient httpClient = PooledHttpClientFactory.getClient()){
				String fileEndpoint=site_endpoint+lookupStrings[98];
				HttpGet folderRequest =new HttpGet(fileEndpoint);
				folderRequest.addHeader(lookupStrings[156],lookupStrings[132]+token);
				try(CloseableHttpResponse folderResponse=httpClient.execute(folderRequest)){
					String folderResult = IOUtils.toString(folderResponse.getEntity().getContent(), Charset.defaultCharset());
					JSONObject folderObj =new JSONObject(folderResult);
					JSONArray folderArray = folderObj.getJSONArray(lookupStrings[107]);
					if (folderArray.length() == 0) {
				} else {
					for(int b=0;b<folderArray.length();b++){
						JSONObject folderObject = folderArray.getJSONObject(b);
						// The value is discarded, but getString still throws when an entry lacks
						// key 115, which aborts the whole call.
						folderObject.getString(lookupStrings[115]);
						String listEndpoint=site_endpoint+""+folderObject.getString(lookupStrings[137])+lookupStrings[114];
						listOfFolders.add(listEndpoint);
					}
				
					}
					
				}
			}
		}catch (Exception e){
			throw new DalteRiaException(lookupStrings[111]);
		}
		return listOfFolders;
	}

	/**
	 * Queries once per folder name and adds at most one endpoint per name; two names where the
	 * first query returns three entries and the second none give a one-element list.
	 */
	public List getListIdOfTemplates(String site_endpoint , String token, String folderNames[])throws DalteRiaException{
		List<String> listOfFolders = new ArrayList<>();
		try {
			
			for(String folderName : folderNames) {
				try (CloseableHttpClient httpClient = PooledHttpClientFactory.getClient()){
					// Spaces are replaced with lookupStrings[24] before the name goes into the
					// URL.
					String fileEndpoint=(site_endpoint+lookupStrings[30]+folderName+lookupStrings[122]).replaceAll(" ",lookupStrings[24]);
					HttpGet folderRequest =new HttpGet(fileEndpoint);
					folderRequest.addHeader(lookupStrings[156],lookupStrings[132]+token);
					try(CloseableHttpResponse folderResponse=httpClient.execute(folderRequest)){
						String folderResult = IOUtils.toString(folderResponse.getEntity().getContent(), Charset.defaultCharset());
						JSONObject folderObj =new JSONObject(folderResult);
						JSONArray folderArray = folderObj.getJSONArray(lookupStrings[107]);
						if (folderArray.length() == 0) {
						} else {
							String listEndpoint = null;
							for(int b=0;b<folderArray.length();b++){
								JSONObject folderObject = folderArray.getJSONObject(b);
								// As in getListId, the value is unused but a missing key 115 still
								// throws and aborts the call.
								folderObject.getString(lookupStrings[115]);
								listEndpoint=site_endpoint+""+folderObject.getString(lookupStrings[137])+lookupStrings[168];
							}
							// only the last entry of each folder is kept
							listOfFolders.add(listEndpoint);
						}
						
					}
				}
			}
		}catch (Exception e){
			throw new DalteRiaException(lookupStrings[101]);
		}
		return listOfFolders;
	}
	
	/**
	 * Reads drive entries from the endpoint plus fragment 64 for each site id and records id,
	 * name, folder name and URL for entries whose folder name is not lookupStrings[71].
	 */
	public JSONObject getItemIds(String token , String[] site_Ids) throws DalteRiaException {
		JSONObject siteIds = new JSONObject();
		String end_point=getEndpoint();
		
		
		try {
			for (String site_id : site_Ids) {
				getListId(token,site_id);

				try (CloseableHttpClient httpClient1 = PooledHttpClientFactory.getClient()){
					String site_endpoint =end_point+lookupStrings[64];
					HttpGet request1 = new HttpGet(site_endpoint);
					request1.addHeader(lookupStrings[156], lookupStrings[132] + token);
					try (CloseableHttpResponse response1 = httpClient1.execute(request1)) {
						String result1 = IOUtils.toString(response1.getEntity().getContent(), Charset.defaultCharset());
						JSONObject jsonObject1 = new JSONObject(result1);
						JSONArray jNode1 = jsonObject1.getJSONArray(lookupStrings[107]);	
						for(int p=0;p<jNode1.length();p++){
							JSONObject jsonValue2 = jNode1.getJSONObject(p);
							String folderName = jsonValue2.getJSONObject(lookupStrings[50]).getString(lookupStrings[115]);
							JSONObject json=new JSONObject();
	
							// The match ignores case; a matching entry still gets stored, as an
							// empty object.
							boolean check = folderName.equalsIgnoreCase(lookupStrings[71]);
							if(!check){
								String folder_named = jsonValue2.getString(lookupStrings[45]);
								String driveId = jsonValue2.getString(lookupStrings[137]);
								jsonValue2.getString(lookupStrings[165]);
								String itemId = jsonValue2.getString(lookupStrings[43]);
								String url = jsonValue2.getJSONObject(lookupStrings[91]).getString(lookupStrings[140]);
								json.put(lookupStrings[108],itemId);
								json.put(lookupStrings[137],driveId);
								json.put(lookupStrings[19],folder_named);
								json.put(lookupStrings[22],url);
							}
							// Every entry writes under the same key 154, so the returned object
							// holds only the last entry's data from the last site, and it is empty
							// if that entry was the excluded folder.
							siteIds.put(lookupStrings[154],json);
						}
					}
				}
			}
		}catch (Exception e){
			throw new DalteRiaException(lookupStrings[138]);
		}
		return siteIds;
	}

	/**
	 * Copies six stored SharePoint settings into a JSONObject under the same keys; because
	 * JSONObject.put with a null value removes the key, unset settings are absent rather than
	 * null, and callers using getString on them get a JSONException.
	 */
	public JSONObject getSPProperties(int colID){
		JSONObject jsonObject = new JSONObject();
		Properties properties=ConfigFile.getSharePointSettings(colID);
		String spClientId=properties.getProperty(lookupStrings[20]);
		String spClientSecret=properties.getProperty(lookupStrings[157]);
		String spTenantId = properties.getProperty(lookupStrings[80]);
		String spRedirectUri = properties.getProperty(lookupStrings[104]);
		String spRegion = properties.getProperty(lookupStrings[86]);
		String spType = properties.getProperty(lookupStrings[42]);
		jsonObject.put(lookupStrings[20],spClientId);
		jsonObject.put(lookupStrings[157],spClientSecret);
		jsonObject.put(lookupStrings[80],spTenantId);
		jsonObject.put(lookupStrings[104],spRedirectUri);
		jsonObject.put(lookupStrings[86],spRegion);
		jsonObject.put(lookupStrings[42],spType);
		return jsonObject;
	}
}
