/*
 * Endpoints here let admin-level roles configure collections with type code 238 against a remote
 * instance. They store client and user credentials with the secrets AES-encrypted, test the
 * connection, browse tables and their fields, and save a list of records to a JSON file that
 * becomes the collection's root URL. They also read back settings and table templates. Every JSON
 * key, property name and message is an index into a string table that the static initializer
 * decodes once at class load. Writes go through the CollectionManager singleton and end with
 * updateConfigFile, and calls to the remote API first rebuild credentials through getCredentials.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("/v1/collection/servicenow")
public class ServiceNowServices {

	/**
	 * Aliases into the decoded table, assigned at the end of the static initializer; the methods
	 * read the same entries directly as strings[115], strings[25] and strings[109].
	 */
	private static final String STATUS_KEY;
	private static final String NOT_FOUND_MESSAGE;
	private static final String WRONG_TYPE_MESSAGE;

	/**
	 * Filled once by the static block; every lookup below is a fixed index into this 120-slot
	 * array, so changing the packed data shifts what each index returns.
	 */
	private static final String[] strings;

	/**
	 * An instance field is initialised after class initialisation, so the table is already filled
	 * when this index is read.
	 */
	private SBLogger logger = LogManager.getLogger(strings[8]);

	/**
	 * Builds fresh properties from the body and stores them twice: as the collection's credential
	 * settings, and merged into its scanner settings. It then rewrites the config file. A missing
	 * required field or a non-integer id makes a JSONObject getter throw, and the catch turns that
	 * into a 500 with the exception text appended.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@PUT
	@Path("/update-auth-settings")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateAuthSettings(String entity) {
		JSONObject json = new JSONObject();
		try {
			JSONObject body = new JSONObject(entity);
			int collectionId = body.getInt(strings[27]);

			CollectionManager manager = CollectionManager.getInstance();
			// The existence check comes before getCollection, so an unknown id yields 404 before
			// the type check runs.
			if (!manager.isCollectionExist(collectionId)) {
				json.put(strings[115], false).put(strings[101], strings[35]);
				return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
			}

			Collection collection = manager.getCollection(collectionId);
			// Only type code 238 is handled by these endpoints; any other type answers 400.
			if (collection.getCollectionType() != 238) {
				json.put(strings[115], false).put(strings[101], strings[68]);
				return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
			}

			Properties settings = new Properties();
			settings.setProperty(strings[6], body.getString(strings[74]));
			settings.setProperty(strings[90], body.getString(strings[70]));
			// This third property falls back to a fixed table default when the body omits it,
			// unlike the two required getString fields above.
			settings.setProperty(strings[34], body.optString(strings[116], strings[33]));

			String clientSecret = body.getString(strings[61]);
			// The client secret is required and is encrypted before it goes into the properties.
			settings.setProperty(strings[39], manager.getAESAlgorithm().encrypt2(clientSecret, strings[49]));
			// Username and password are optional and an empty value sets nothing. In the merged
			// scanner settings, a value saved earlier under that key then stays, because putAll
			// only overwrites keys present in settings.
			String username = body.optString(strings[75], "");
			if (!username.isEmpty()) {
				settings.setProperty(strings[85], username);
			}
			String password = body.optString(strings[43], "");
			if (!password.isEmpty()) {
				settings.setProperty(strings[72], manager.getAESAlgorithm().encrypt2(password, strings[103]));
			}
			// A fixed value from the table is stored on every save, whatever the body holds.
			settings.setProperty(strings[98], strings[79]);

			ConfigFile.setCollectionServiceNowCredentials(collectionId, settings);
			// The scanner settings are changed in place by putAll and handed back to the manager;
			// updateConfigFile runs last so the persisted file reflects both updates.
			Properties scannerSettings = collection.getScannerSettings();
			scannerSettings.putAll(settings);
			manager.updateScannerSettings(collectionId, scannerSettings);
			manager.updateConfigFile(collectionId);

			logger.info(strings[87] + collectionId);

			json.put(strings[115], true).put(strings[101], strings[4]);
			json.put(strings[27], collectionId);
			return Response.ok(json.toString()).build();
		} catch (Exception e) {
			logger.error(strings[99] + e.getMessage(), e);
			json.put(strings[115], false).put(strings[101], strings[58] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json.toString()).build();
		}
	}

	/**
	 * Validates the collection like the write endpoints, then rebuilds the stored credentials and
	 * asks the API client to test them. Validation failures answer 404 or 400. Once the client is
	 * called, any exception is reported in the body with the false status flag, and the method
	 * falls through to the final HTTP 200 response.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@GET
	@Path("/test/{colId}")
	@Produces({ "application/json" })
	public Response testConnection(@PathParam("colId") int collectionId) {
		JSONObject json = new JSONObject();
		CollectionManager manager = CollectionManager.getInstance();
		if (!manager.isCollectionExist(collectionId)) {
			json.put(strings[115], false).put(strings[101], strings[25]);
			return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
		}

		Collection collection = manager.getCollection(collectionId);
		if (collection.getCollectionType() != 238) {
			json.put(strings[115], false).put(strings[101], strings[109]);
			return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
		}

		try {
			ServiceNowCredentials credentials = getCredentials(collectionId);
			// getCredentials returns null when nothing is stored; isValid covers credentials that
			// exist but are incomplete.
			if (credentials == null || !credentials.isValid()) {
				json.put(strings[115], false).put(strings[101], strings[52]);
				return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
			}

			ServiceNowApiClient client = new ServiceNowApiClient(credentials);
			JSONObject result = client.testConnection();

			json.put(strings[115], true);
			json.put(strings[101], strings[5]);
			// Three fields of the client's result are copied with defaults, so a result lacking
			// them yields an empty string and two false flags rather than an error.
			json.put(strings[19], result.optString(strings[50], ""));
			json.put(strings[46], result.optBoolean(strings[77], false));
			json.put(strings[81], result.optBoolean(strings[1], false));
		} catch (Exception e) {
			logger.error(strings[94] + collectionId, e);
			json.put(strings[115], false).put(strings[101], strings[105] + e.getMessage());
		}
		return Response.ok(json.toString()).build();
	}

	/**
	 * Takes the collection id from the body and, unlike testConnection, checks neither existence
	 * nor type; an id with no stored credentials ends in the 400 branch. The client authenticates
	 * before listing, and each returned item is reduced to two string fields, with missing ones as
	 * empty strings.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@POST
	@Path("/tables")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response listTables(String entity) {
		JSONObject json = new JSONObject();
		try {
			JSONObject body = new JSONObject(entity);
			int collectionId = body.getInt(strings[27]);

			ServiceNowCredentials credentials = getCredentials(collectionId);
			if (credentials == null || !credentials.isValid()) {
				json.put(strings[115], false).put(strings[101], strings[52]);
				return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
			}

			ServiceNowApiClient client = new ServiceNowApiClient(credentials);
			client.authenticate();

			JSONObject result = client.listTables();

			JSONArray tables = new JSONArray();
			// getJSONArray throws when the result lacks this array, which ends in the 500 branch.
			JSONArray resultArray = result.getJSONArray(strings[112]);
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject item = resultArray.getJSONObject(i);
				JSONObject table = new JSONObject();
				table.put(strings[23], item.optString(strings[23], ""));
				table.put(strings[38], item.optString(strings[38], ""));
				tables.put(table);
			}

			json.put(strings[115], true);
			json.put(strings[30], tables);
			json.put(strings[15], tables.length());
		} catch (Exception e) {
			logger.error(strings[14] + e.getMessage(), e);
			json.put(strings[115], false).put(strings[101], strings[107] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json.toString()).build();
		}
		return Response.ok(json.toString()).build();
	}

	/**
	 * Reads the collection id and table name under their own body keys, authenticates, and
	 * describes the table. Items whose element value is empty or absent are skipped, so three
	 * items with one blank element give two field entries and a count of 2. Each kept entry copies
	 * the element value plus three more source fields under renamed keys, defaulting to empty
	 * strings.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@POST
	@Path("/table-fields")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response describeTableFields(String entity) {
		JSONObject json = new JSONObject();
		try {
			JSONObject body = new JSONObject(entity);
			int collectionId = body.getInt(strings[119]);
			String tableName = body.getString(strings[51]);

			ServiceNowCredentials credentials = getCredentials(collectionId);
			if (credentials == null || !credentials.isValid()) {
				json.put(strings[41], false).put(strings[104], strings[22]);
				return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
			}

			ServiceNowApiClient client = new ServiceNowApiClient(credentials);
			client.authenticate();

			// The table name is passed as given, with no check against the templates or the table
			// list.
			JSONObject result = client.describeTable(tableName);

			JSONArray fields = new JSONArray();
			JSONArray resultArray = result.getJSONArray(strings[16]);
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject item = resultArray.getJSONObject(i);
				String element = item.optString(strings[82], "");
				if (!element.isEmpty()) {
					JSONObject field = new JSONObject();
					field.put(strings[111], element);
					field.put(strings[93], item.optString(strings[67], ""));
					field.put(strings[13], item.optString(strings[2], ""));
					field.put(strings[106], item.optString(strings[91], ""));
					fields.put(field);
				}
			}

			json.put(strings[115], true);
			json.put(strings[31], tableName);
			json.put(strings[17], fields);
			json.put(strings[86], fields.length());
		} catch (Exception e) {
			logger.error(strings[95] + e.getMessage(), e);
			json.put(strings[115], false).put(strings[101], strings[84] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json.toString()).build();
		}
		return Response.ok(json.toString()).build();
	}

	/**
	 * Saves the posted records to a JSON file under a fixed subdirectory of the getWebInfPath
	 * directory, then points the collection's root URL at that file so getPath can read it back.
	 * The file holds the record count and the records array, pretty-printed with an indent of 2
	 * and written as UTF-8. Files.writeString replaces any earlier file of the same name.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@PUT
	@Path("/update-path")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updatePath(String entity) {
		JSONObject json = new JSONObject();
		try {
			JSONObject body = new JSONObject(entity);
			int collectionId = body.getInt(strings[27]);

			CollectionManager manager = CollectionManager.getInstance();
			if (!manager.isCollectionExist(collectionId)) {
				json.put(strings[115], false).put(strings[101], strings[25]);
				return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
			}

			Collection collection = manager.getCollection(collectionId);
			if (collection.getCollectionType() != 238) {
				json.put(strings[115], false).put(strings[101], strings[109]);
				return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
			}

			String collectionName = collection.getName();
			String baseDirPath = CollectionManager.getRealBasePath() + File.separatorChar
					+ CollectionManager.getWebInfPath() + File.separatorChar + strings[36];
			File baseDir = new File(baseDirPath);
			// mkdirs also creates missing parent directories; its boolean result is not checked,
			// so a failure only surfaces when the write throws.
			if (!baseDir.exists()) {
				baseDir.mkdirs();
			}
			// Joins a fixed prefix, the id, the collection name and a fixed suffix; the empty
			// string adds nothing, so id 7 with name Docs gives prefix + "7Docs" + suffix.
			String fileName = strings[20] + collectionId + "" + collectionName + strings[71];
			String filePath = baseDirPath + File.separatorChar + fileName;

			JSONObject fileContent = new JSONObject();
			// The records field is required; a missing or non-array value throws and answers 500
			// before any file is written.
			JSONArray records = body.getJSONArray(strings[12]);
			fileContent.put(strings[21], records.length());
			fileContent.put(strings[30], records);

			java.nio.file.Files.writeString(java.nio.file.Paths.get(filePath), fileContent.toString(2),
					StandardCharsets.UTF_8);

			// The file path becomes the only root URL; CollectionConfig.rootUrls applies it and
			// updateConfigFile then persists the configuration.
			UpdatePathItem updatePathItem = new UpdatePathItem();
			updatePathItem.setId(collectionId);
			updatePathItem.setRootUrls(new String[] { filePath });
			CollectionConfig collectionConfig = new CollectionConfig();
			collectionConfig.rootUrls(updatePathItem);
			manager.updateConfigFile(collectionId);

			logger.info(strings[47] + collectionId + strings[92] + records.length() + strings[88]);

			json.put(strings[115], true);
			json.put(strings[101], strings[37]);
			json.put(strings[59], records.length());
		} catch (Exception e) {
			logger.error(strings[53] + e.getMessage(), e);
			json.put(strings[115], false).put(strings[101], strings[107] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json.toString()).build();
		}
		return Response.ok(json.toString()).build();
	}

	/**
	 * Returns the JSON that updatePath saved, read from the collection's first root URL. A missing
	 * root URL, or a first root URL whose file does not exist, gives a success response with a
	 * zero count and an empty array. A read or parse failure sets the status flag false but still
	 * answers HTTP 200.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	@GET
	@Path("/path/{colId}")
	@Produces({ "application/json" })
	public Response getPath(@PathParam("colId") int collectionId) {
		JSONObject json = new JSONObject();
		try {
			CollectionManager manager = CollectionManager.getInstance();

			if (!manager.isCollectionExist(collectionId)) {
				json.put(strings[115], false).put(strings[101], strings[25]);
				return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
			}

			Collection collection = manager.getCollection(collectionId);
			if (collection.getCollectionType() != 238) {
				json.put(strings[115], false).put(strings[101], strings[109]);
				return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
			}

			List<?> rootUrls = collection.getRootURLs();
			if (rootUrls == null || rootUrls.isEmpty()) {
				json.put(strings[115], true);
				json.put(strings[97], 0);
				json.put(strings[30], new JSONArray());
				return Response.ok(json.toString()).build();
			}

			// Only the first root URL is used; it is cast to String and trimmed of surrounding
			// whitespace before becoming a path.
			String rootUrl = (String) rootUrls.get(0);
			java.nio.file.Path file = java.nio.file.Paths.get(rootUrl.trim());
			if (!java.nio.file.Files.exists(file)) {
				json.put(strings[115], true);
				json.put(strings[97], 0);
				json.put(strings[30], new JSONArray());
				return Response.ok(json.toString()).build();
			}

			String fileContent = java.nio.file.Files.readString(file, StandardCharsets.UTF_8);
			// The file's own object becomes the response, so its count and records reach the
			// client unchanged, with the status flag added on top.
			json = new JSONObject(fileContent);
			json.put(strings[115], true);
			return Response.ok(json.toString()).build();
		} catch (Exception e) {
			logger.error(strings[40] + e.getMessage(), e);
			json.put(strings[115], false).put(strings[101], strings[107] + e.getMessage());
		}
		return Response.ok(json.toString()).build();
	}

	/**
	 * Copies up to five optional body fields into the scanner settings, each guarded by its own
	 * presence check. It always rewrites one boolean flag in the collection settings, and that
	 * flag is false when the body omits it.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@PUT
	@Path("/update-setting")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateSetting(String entity, @Context HttpRequest request) {
		JSONObject json = new JSONObject();
		try {
			JSONObject body = new JSONObject(entity);
			int collectionId = body.getInt(strings[27]);

			CollectionManager manager = CollectionManager.getInstance();
			if (!manager.isCollectionExist(collectionId)) {
				json.put(strings[115], false).put(strings[101], strings[25]);
				return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
			}

			Collection collection = manager.getCollection(collectionId);
			if (collection.getCollectionType() != 238) {
				json.put(strings[115], false).put(strings[101], strings[109]);
				return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
			}

			Properties scannerSettings = collection.getScannerSettings();
			if (body.has(strings[60])) {
				scannerSettings.setProperty(strings[54], body.getString(strings[54]));
			}
			if (body.has(strings[28])) {
				scannerSettings.setProperty(strings[0], body.getString(strings[0]));
			}
			if (body.has(strings[7])) {
				scannerSettings.setProperty(strings[56], body.getString(strings[56]));
			}
			if (body.has(strings[9])) {
				scannerSettings.setProperty(strings[45], body.getString(strings[45]));
			}
			if (body.has(strings[10])) {
				scannerSettings.setProperty(strings[26], body.getString(strings[26]));
			}

			boolean authenticationTaskFlag = body.optBoolean(strings[65], false);
			// Audit logging happens only when the flag changes: the new value is compared,
			// ignoring case, with the stored one. For example, stored "false" with requested true
			// compares "true" to "false" and logs, while equal values log nothing.
			if (!String.valueOf(authenticationTaskFlag).equalsIgnoreCase(collection.getSettings()
					.getOrDefault(strings[57], strings[62]).toString())) {
				RestUIUtils.logParameterSetting(request, strings[63],
						collection.getSettings().getOrDefault(strings[57], strings[66]).toString(),
						String.valueOf(authenticationTaskFlag), collection);
			}
			// Only the flag goes to updateCollectionSettings; the scanner settings were edited in
			// place above and are written next, and updateConfigFile runs after both so the file
			// holds both changes.
			Properties settings = new Properties();
			settings.setProperty(strings[57], String.valueOf(authenticationTaskFlag));

			manager.updateCollectionSettings(collectionId, settings);
			manager.updateScannerSettings(collectionId, scannerSettings);
			manager.updateConfigFile(collectionId);

			json.put(strings[115], true).put(strings[101], strings[3]);
		} catch (Exception e) {
			logger.error(strings[24] + e.getMessage(), e);
			json.put(strings[115], false).put(strings[101], strings[107] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json.toString()).build();
		}
		return Response.ok(json.toString()).build();
	}

	/**
	 * Reads the stored credential properties and the scanner settings for display. Secret values
	 * pass through normalizeValue, so the response shows only whether one is set, never its
	 * content. Other values fall back to empty strings or table defaults. There is no try block,
	 * so an exception propagates out of the method.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	@GET
	@Path("/settings/{colId}")
	@Produces({ "application/json" })
	public Response getSettings(@PathParam("colId") int collectionId) {
		JSONObject json = new JSONObject();

		CollectionManager manager = CollectionManager.getInstance();
		if (!manager.isCollectionExist(collectionId)) {
			json.put(strings[115], false).put(strings[101], strings[25]);
			return Response.status(Response.Status.NOT_FOUND).entity(json.toString()).build();
		}

		Collection collection = manager.getCollection(collectionId);
		if (collection.getCollectionType() != 238) {
			json.put(strings[115], false).put(strings[101], strings[109]);
			return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).build();
		}

		Properties settings = ConfigFile.getCollectionServiceNowCredentials(collectionId);

		json.put(strings[115], true);
		json.put(strings[27], collectionId);
		json.put(strings[44], collection.getName());

		json.put(strings[78], settings.getProperty(strings[100], ""));
		json.put(strings[110], settings.getProperty(strings[83], ""));

		json.put(strings[11], normalizeValue(settings.getProperty(strings[80])));

		json.put(strings[64], settings.getProperty(strings[32], ""));
		json.put(strings[117], normalizeValue(settings.getProperty(strings[96])));

		json.put(strings[89], settings.getProperty(strings[108], strings[55]));

		// Boolean.parseBoolean reads any text other than a case-insensitive "true" as false.
		json.put(strings[18], Boolean.parseBoolean(settings.getProperty(strings[118], strings[66])));
		// Reports only whether the property exists, so a stored empty value counts as set even
		// though the earlier field for the same key shows an empty string.
		json.put(strings[114], settings.getProperty(strings[100]) != null);

		Properties scannerSettings = collection.getScannerSettings();
		json.put(strings[54], scannerSettings.getProperty(strings[54], strings[73]));
		json.put(strings[0], scannerSettings.getProperty(strings[0], strings[66]));
		json.put(strings[56], scannerSettings.getProperty(strings[56], strings[66]));
		json.put(strings[45], scannerSettings.getProperty(strings[45], strings[66]));
		json.put(strings[26], scannerSettings.getProperty(strings[26], strings[66]));

		// Reads the same flag updateSetting writes, with a table default when it was never saved.
		json.put(strings[57], collection.getSettings().getOrDefault(strings[57], strings[66]));
		return Response.ok(json.toString()).build();
	}

	/**
	 * Emits five values from each template in the map returned by getTemplates; map keys are
	 * ignored and the output order is the map's iteration order. The count always equals the array
	 * length.
	 */
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	@GET
	@Path("/templates")
	@Produces({ "application/json" })
	public Response getTemplates() {
		JSONObject json = new JSONObject();
		JSONArray templates = new JSONArray();

		for (Map.Entry<?, ServiceNowTableTemplates.Template> entry : ServiceNowTableTemplates.getTemplates()
				.entrySet()) {
			ServiceNowTableTemplates.Template template = entry.getValue();
			JSONObject templateJson = new JSONObject();
			templateJson.put(strings[31], template.getTableName());
			templateJson.put(strings[42], template.getDefaultQuery());
			templateJson.put(strings[48], new JSONArray(template.getFields()));
			templateJson.put(strings[113], template.getDescription());
			templateJson.put(strings[69], template.isSupportsAttachments());
			templates.put(templateJson);
		}

		json.put(strings[115], true);
		json.put(strings[102], templates);
		json.put(strings[15], templates.length());
		return Response.ok(json.toString()).build();
	}

	/**
	 * Loads the stored credential properties and converts them with fromProperties, returning null
	 * when nothing is stored or the conversion yields null. Non-empty secret and password values
	 * are decrypted in place with the same second argument. A decryption failure is only logged,
	 * so the returned object can still hold stored-form values; callers check isValid before using
	 * it.
	 */
	private ServiceNowCredentials getCredentials(int collectionId) {
		Properties settings = ConfigFile.getCollectionServiceNowCredentials(collectionId);
		if (settings == null || settings.isEmpty()) {
			return null;
		}
		ServiceNowCredentials credentials = ServiceNowCredentials.fromProperties(settings);
		if (credentials == null) {
			return null;
		}
		try {
			CollectionManager manager = CollectionManager.getInstance();
			if (credentials.getClientSecret() != null && !credentials.getClientSecret().isEmpty()) {
				credentials.setClientSecret(
						manager.getAESAlgorithm().decrypt2(credentials.getClientSecret(), strings[103]));
			}

			if (credentials.getPassword() != null && !credentials.getPassword().isEmpty()) {
				credentials
						.setPassword(manager.getAESAlgorithm().decrypt2(credentials.getPassword(), strings[103]));
			}
		} catch (Exception e) {
			logger.error(strings[29] + e.getMessage());
		}
		return credentials;
	}

	/** Setting holding the encrypted OAuth client secret. */
	static String getClientSecretKey() {
		// Same table entry updateAuthSettings writes the encrypted secret under, so readers in the
		// package and the writer share one key.
		return strings[39];
	}

	/** Setting holding the username. */
	static String getUsernameKey() {
		// Same entry updateAuthSettings stores a non-empty username under.
		return strings[85];
	}

	/** Setting holding the encrypted password. */
	static String getPasswordKey() {
		// Same entry updateAuthSettings stores the encrypted password under.
		return strings[72];
	}

	// Masks a stored secret: a non-empty value is replaced by a fixed placeholder.
	private String normalizeValue(String value) {
		// Null and empty both give an empty string, which getSettings returns when nothing is
		// stored.
		if (value == null || value.isEmpty()) {
			return "";
		}
		return strings[76];
	}

	// Decodes the packed string table used for keys and messages.
	static {
		// There are 120 slots, enough for the highest index used above, 119; a table producing
		// more entries would throw ArrayIndexOutOfBoundsException.
		String[] decoded = new String[120];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// Each chunk's length is the character just after the previous chunk; the first length is
		// given here, and position starts at -1 because it is incremented before the first
		// substring.
		int chunkLength = 18;
		int position = -1;
		int key = 36;
		boolean lastTable = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				// Every character is XORed with key ^ mask, where mask cycles through seven fixed
				// values by index mod 7.
				switch (index % 7) {
				case 0:
					mask = 36;
					break;
				case 1:
					mask = 86;
					break;
				case 2:
					mask = 27;
					break;
				case 3:
					mask = 68;
					break;
				case 4:
					mask = 38;
					break;
				case 5:
					mask = 54;
					break;
				default:
					mask = 74;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// intern makes each entry the canonical instance for its content.
			decoded[count++] = new String(chars).intern();
			// Position now points at the length character of the next chunk; while it is inside
			// the data, its char value becomes the next chunk length.
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// Two tables are read in turn: when the first runs out, the loop reloads with the
			// second, key 124 and a first chunk length of 10 ('\n'), and it stops when the second
			// one ends.
			if (lastTable) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '\n';
			position = -1;
			key = 124;
			lastTable = true;
		}
		// The final static fields are assigned here, after decoding completes, as each must be
		// assigned exactly once in the initializer.
		strings = decoded;
		STATUS_KEY = strings[115];
		NOT_FOUND_MESSAGE = strings[25];
		WRONG_TYPE_MESSAGE = strings[109];
	}

}
