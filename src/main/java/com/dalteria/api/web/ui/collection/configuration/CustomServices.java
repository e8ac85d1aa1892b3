/*
 * Exposes two JSON REST endpoints for one collection: one updates its description, basic-auth and
 * proxy credentials, generation flags and image options, and one reads its current settings back.
 * Both proceed only when CollectionSettingItem.getDecodeKeys() returns null and the collection id
 * exists. On update, each incoming value is normalised, compared case-insensitively with the
 * stored scanner setting, logged through RestUIUtils.logParameterSetting when it differs, and
 * gathered into a Properties object. That object is written with updateScannerSettings and then
 * updateConfigFile. Every reply is HTTP 200, and outcome is signalled by a boolean flag and a
 * numeric code in the JSON body; all keys and messages come from the STRINGS table.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/custom")
public class CustomServices {

	/**
	 * Aliases of STRINGS entries; they are assigned at the end of the static block, after STRINGS
	 * is filled, so they cannot be set in their declarations.
	 */
	private static final String DESCRIPTION_KEY;
	private static final String USERNAME_KEY;
	private static final String PROXY_SERVER_URL_KEY;
	private static final String PROXY_USERNAME_KEY;
	private static final String SUCCESS_KEY;
	private static final String STATUS_CODE_KEY;
	private static final String MESSAGE_KEY;
	/**
	 * Table of all JSON keys, property names and messages used by both endpoints; its indices
	 * follow the order in which chunks are decoded, so reordering the data shifts every lookup.
	 */
	private static final String[] STRINGS;

	// Decodes the string table: two segments of length-prefixed chunks, each XORed with a segment key and a 7-entry mask.
	static {
		// Holds 59 entries; each decoded chunk takes the next slot, so data yielding more chunks
		// would throw ArrayIndexOutOfBoundsException.
		String[] decoded = new String[59];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// Only the first chunk of a segment has a fixed length; each later length is read from the
		// character that follows the previous chunk.
		int chunkLength = 26;
		// Starts at -1 because the loop pre-increments, which lands the first chunk at index 0 and
		// later steps over each length character.
		int position = -1;
		int key = 77;
		boolean lastSegment = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles with the index inside the chunk; for example, i = 9 gives 9 % 7
				// = 2, so mask 40, and with segment key 77 the character is XORed with 77 ^ 40 =
				// 101.
				switch (i % 7) {
				case 0:
					mask = 68;
					break;
				case 1:
					mask = 87;
					break;
				case 2:
					mask = 40;
					break;
				case 3:
					mask = 99;
					break;
				case 4:
					mask = 70;
					break;
				case 5:
					mask = 65;
					break;
				default:
					mask = 61;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Interning makes equal entries share one instance.
			decoded[count++] = new String(chars).intern();
			// Moves to the length character of the next chunk, if there is one.
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastSegment) {
				break;
			}
			// Switches to the second segment with its own first-chunk length and key; lastSegment
			// makes the next exhausted segment end the loop.
			data = "";
			dataLength = "".length();
			chunkLength = 9;
			position = -1;
			key = 105;
			lastSegment = true;
		}
		STRINGS = decoded;
		PROXY_USERNAME_KEY = STRINGS[11];
		STATUS_CODE_KEY = STRINGS[15];
		MESSAGE_KEY = STRINGS[48];
		DESCRIPTION_KEY = STRINGS[45];
		PROXY_SERVER_URL_KEY = STRINGS[58];
		SUCCESS_KEY = STRINGS[9];
		USERNAME_KEY = STRINGS[2];
	}

	/**
	 * Runs configController.settings before any scanner property is built; the two
	 * password-mismatch exits return after that call but before updateScannerSettings, so none of
	 * the props gathered here are written on those paths.
	 */
	@PUT
	@Path("/update-setting")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response setting(CollectionSettingItem collectionSettingItem,@Context HttpRequest request) throws Exception {
		JSONObject obj = new JSONObject();
		Properties props = new Properties();
		int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
		CollectionManager manager = CollectionManager.getInstance();
		int id = collectionSettingItem.getId();
		boolean collectionExists = manager.isCollectionExist(id);
		if (decodeKeys == null && collectionExists) {
			CollectionConfig configController = new CollectionConfig();
			Collection collectionEntity = manager.getCollection(id);
			configController.settings(collectionSettingItem,request);
			CollectionHtmlSettings htmlSetting = collectionSettingItem.getCollectionHTMLSettings();
			String description = htmlSetting.getDescription();
			// Null fields become empty strings, because Properties rejects null values and
			// equalsIgnoreCase needs a receiver.
			if (description == null) {
				description = "";
			}
			props.put(STRINGS[38], description);
			String oldDescription = collectionEntity.getProperties(STRINGS[35]).getProperty(STRINGS[45], "");
			// A change in letter case only is not logged but is still stored.
			if (!description.equalsIgnoreCase(oldDescription)) {
				RestUIUtils.logParameterSetting(request , STRINGS[30] ,
						oldDescription , description, collectionEntity );
			}
			// Dereferenced without a check, so the request must carry a basicAuth object; the same
			// holds for proxy and the HTML settings.
			UserPasswordCredentials basicAuth = collectionSettingItem.getBasicAuth();
			String userName = basicAuth.getUsername();
			if (userName == null) {
				userName = "";
			}
			String savedName = collectionEntity.getScannerSettings().getProperty(STRINGS[10], "");
			if (!userName.equalsIgnoreCase(savedName)) {
				RestUIUtils.logParameterSetting(request , STRINGS[40] ,
						savedName , userName, collectionEntity );
			}
			props.put(STRINGS[2], userName);
			String pwd = basicAuth.getPassword();
			if (pwd == null) {
				pwd = "";
			}
			String confirmPwd = basicAuth.getConfirmPass();
			if (confirmPwd == null) {
				confirmPwd = "";
			}
			
			// Passwords are compared after trimming, so "abc " matches "abc"; a mismatch yields
			// code 40020 and a false flag, still with HTTP 200.
			if (!pwd.trim().equals(confirmPwd.trim())) {
				obj.put(STRINGS[36], 40020);
				obj.put(STRINGS[56], STRINGS[26]);
				obj.put(STRINGS[46], false);
				return Response.status(Status.OK).entity(obj.toString()).build();
			}
			// The untrimmed password is encrypted, and a whitespace-only password counts as
			// non-empty here.
			if (!pwd.isEmpty()) {
				props.put(STRINGS[17], manager.getAESAlgorithm().encrypt2(pwd, STRINGS[43]));
			} else {
				props.put(STRINGS[41], "");
			}
			
			ServerCredentialsItem proxy = collectionSettingItem.getProxy();
			String url = proxy.getServerURL();
			if (url == null) {
				url = "";
			}
			String oldUrl = collectionEntity.getScannerSettings().getProperty(STRINGS[57], "");
			if (!url.equalsIgnoreCase(oldUrl)) {
				RestUIUtils.logParameterSetting(request , STRINGS[16] ,
						oldUrl , url, collectionEntity );
			}
			props.put(STRINGS[58], url);
			String user = proxy.getUsername();
			if (user == null) {
				user = "";
			}
			String oldUser = collectionEntity.getScannerSettings().getProperty(STRINGS[51], "");
			if (!user.equalsIgnoreCase(oldUser)) {
				RestUIUtils.logParameterSetting(request , STRINGS[39] ,
						oldUser , user, collectionEntity );
			}
			props.put(STRINGS[11], user);
			String proxyPwd = proxy.getPassword();
			if (proxyPwd == null) {
				proxyPwd = "";
			}
			String proxyConfirm = proxy.getConfirmPass();
			if (proxyConfirm == null) {
				proxyConfirm = "";
			}
			
			// A proxy mismatch is reported with code 40021.
			if (!proxyPwd.trim().equals(proxyConfirm.trim())) {
				obj.put(STRINGS[15], 40021);
				obj.put(STRINGS[48], STRINGS[13]);
				obj.put(STRINGS[9], false);
				return Response.status(Status.OK).entity(obj.toString()).build();
			}
			// Unlike the basic-auth branch, this test trims, so a whitespace-only proxy password
			// takes the empty branch.
			if (!proxyPwd.trim().isEmpty()) {
				props.put(STRINGS[27], manager.getAESAlgorithm().encrypt2(proxyPwd, STRINGS[52]));
			} else {
				props.put(STRINGS[24], "");
			}
			
			// The Boolean may be null; String.valueOf then yields "null", which is compared,
			// logged and stored as that text.
			Boolean autoRelevance = htmlSetting.isAutoRelevance();
			if (!String.valueOf(autoRelevance)
					.equalsIgnoreCase(collectionEntity.getScannerSettings().getProperty(STRINGS[31], STRINGS[7]))) {
				RestUIUtils.logParameterSetting(request , STRINGS[23],
						collectionEntity.getScannerSettings().getProperty(STRINGS[49], STRINGS[44]) , String.valueOf(autoRelevance), collectionEntity );
			}
			props.put(STRINGS[49], String.valueOf(autoRelevance));
			Boolean generateLlmTitle = htmlSetting.isGenerateLLMTitle();
			if (!String.valueOf(generateLlmTitle)
					.equalsIgnoreCase(collectionEntity.getScannerSettings().getProperty(STRINGS[32], STRINGS[44]))) {
				RestUIUtils.logParameterSetting(request , STRINGS[47],
						collectionEntity.getScannerSettings().getProperty(STRINGS[21], STRINGS[44]) , String.valueOf(generateLlmTitle), collectionEntity );
			}
			props.put(STRINGS[21], String.valueOf(generateLlmTitle));
			Boolean generateLlmDescription = htmlSetting.isGenerateLLMDescription();
			if (!String.valueOf(generateLlmDescription).equalsIgnoreCase(
					collectionEntity.getScannerSettings().getProperty(STRINGS[54], STRINGS[44]))) {
				RestUIUtils.logParameterSetting(request , STRINGS[33],
						collectionEntity.getScannerSettings().getProperty(STRINGS[6], STRINGS[44]) , String.valueOf(generateLlmDescription), collectionEntity );
			}
			props.put(STRINGS[6], String.valueOf(generateLlmDescription));
			Boolean generateLlmTopics = htmlSetting.isGenerateLLMTopics();
			if (!String.valueOf(generateLlmTopics)
					.equalsIgnoreCase(collectionEntity.getScannerSettings().getProperty(STRINGS[37], STRINGS[44]))) {
				RestUIUtils.logParameterSetting(request , STRINGS[42],
						collectionEntity.getScannerSettings().getProperty(STRINGS[20], STRINGS[44]) , String.valueOf(generateLlmTopics), collectionEntity );
			}
			props.put(STRINGS[20], String.valueOf(generateLlmTopics));
			Boolean generateImageDescription = htmlSetting.isGenerateImageDescription();
			if (!String.valueOf(generateImageDescription).equalsIgnoreCase(
					collectionEntity.getScannerSettings().getProperty(STRINGS[3], STRINGS[44]))) {
				RestUIUtils.logParameterSetting(request , STRINGS[18],
						collectionEntity.getScannerSettings().getProperty(STRINGS[0], STRINGS[44]) , String.valueOf(generateImageDescription), collectionEntity );
			}
			props.put(STRINGS[0], String.valueOf(generateImageDescription));
			// The OCR flag is stored without change logging.
			props.put(STRINGS[19], String.valueOf(htmlSetting.isOcr()));
			List<String> allowedFormats = htmlSetting.getAllowedFormats();
			// Formats are put only when image description is true; with a false or null flag the
			// key is left out of props, and an empty or null list falls back to a default from the
			// table.
			if (Boolean.TRUE.equals(generateImageDescription)) {
				String allowedFormatsValue = allowedFormats != null && !allowedFormats.isEmpty()
						? String.join("", allowedFormats) : STRINGS[8];
				props.put(STRINGS[28], allowedFormatsValue);
			}
			Boolean storeImages = htmlSetting.isStoreImages();
			if (!String.valueOf(storeImages)
					.equalsIgnoreCase(collectionEntity.getScannerSettings().getProperty(STRINGS[25], STRINGS[44]))) {
				RestUIUtils.logParameterSetting(request , STRINGS[4],
						collectionEntity.getScannerSettings().getProperty(STRINGS[53], STRINGS[44]) , String.valueOf(storeImages), collectionEntity );
			}
			props.put(STRINGS[53], String.valueOf(storeImages));
			
			// Scanner settings are updated first and the config file is written after, so the file
			// reflects the new values.
			manager.updateScannerSettings(id, props);
			manager.updateConfigFile(id);
			// The reply carries the collection's settings as they stand after the update.
			obj.put(STRINGS[50], collectionEntity.getSettings());
			obj.put(STRINGS[12], collectionEntity.getScannerSettings());
			obj.put(STRINGS[29], collectionEntity.getProperties(STRINGS[14]));
			obj.put(STRINGS[15], 200);
			obj.put(STRINGS[48], STRINGS[22]);
			obj.put(STRINGS[9], true);
		} else {
			// When decodeKeys is non-null the reply has only the false flag, with no code or
			// message.
			if (decodeKeys == null) {
				obj.put(STRINGS[15], 40010);
				obj.put(STRINGS[48], STRINGS[1]);
			}
			obj.put(STRINGS[9], false);
		}

		return Response.status(Status.OK).entity(obj.toString()).build();
	}

	/**
	 * Read-only counterpart of the update endpoint, guarded by the same two conditions and also
	 * allowed for CONTENT_MANAGER.
	 */
	@GET
	@Path("/settings/{colId}")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	public Response getSettings(@PathParam("colId") int colId)
			{
				CollectionManager manager = CollectionManager.getInstance();
				int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
				boolean collectionExists = manager.isCollectionExist(colId);
				JSONObject obj = new JSONObject();
				if (decodeKeys == null && collectionExists) {
					Collection collectionEntity = manager.getCollection(colId);
					obj.put(STRINGS[34], collectionEntity.getSettings());
					obj.put(STRINGS[5], collectionEntity.getScannerSettings());
					obj.put(STRINGS[29], collectionEntity.getProperties(STRINGS[14]));
					obj.put(STRINGS[9], true);
					return Response.status(Status.OK).entity(obj.toString()).build();
				} else if (decodeKeys == null) {
					obj.put(STRINGS[15], 40010);
					obj.put(STRINGS[48], STRINGS[55]);
				}
				obj.put(STRINGS[9], false);
				return Response.status(Status.OK).entity(obj.toString()).build();
	}
	
}
