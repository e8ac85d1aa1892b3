/*
 * Serves JAX-RS endpoints under /v1/collection/file-system that read and change a collection's
 * root paths, filters and scanner settings through the CollectionManager singleton. Every endpoint
 * first checks that the collection ID exists. If it does not, the endpoint answers HTTP 200 with a
 * JSON body whose success flag is false and whose status code is 40010. The two PUT methods hand
 * the request item to a new CollectionConfig and then read the collection back to build the reply;
 * setting() also logs each changed value and writes the scanner properties. JSON keys and messages
 * come from a string table that the static initializer builds once; the same block also fills the
 * key constants.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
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

import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * Has no instance state. Each request method gets what it needs from
 * CollectionManager.getInstance(), so all state shared between calls lives in the manager and its
 * collections.
 */
@Path("/v1/collection/file-system")
public class FileServices {
	/**
	 * Table of 59 entries, filled only by the static initializer. The numeric indexes used in the
	 * methods depend on the order in which the table is built.
	 */
	private static final String[] lookupStrings;

	/**
	 * This constant and the five below are aliases for fixed table entries (12, 44, 17, 5, 22,
	 * 48). They are assigned at the end of the static initializer because the table exists only
	 * from that point.
	 */
	private static final String maxDocAgeKey;

	private static final String maxDocSizeKey;

	private static final String messageKey;

	private static final String errorMessage;

	private static final String successKey;

	private static final String statusCodeKey;

	/**
	 * Update the information of File system collection
	 *
	 * @param updatePathItem
	 * @return Collection details on success or Error details on failure
	 * @throws DalteRiaException
	 */
	@PUT
	@Path("/update-path")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({
			"SUPER_ADMIN",
			"ADMIN",
			"MANAGER"
	})
	public Response updateFileSystemColPath(final UpdatePathItem updatePathItem) throws DalteRiaException {
		JSONObject jsonObject = new JSONObject();
		CollectionManager manager = CollectionManager.getInstance();

		// The existence check runs before the null check on root URLs. An unknown ID therefore
		// gets the 40010 JSON body, while a known ID without root URLs raises DalteRiaException.
		if (!manager.isCollectionExist(updatePathItem.getId())) {
			jsonObject.put(successKey, false);
			jsonObject.put(statusCodeKey, 40010);
			jsonObject.put(messageKey, errorMessage);

			// Failures still use HTTP 200, so callers must read the success flag and status code
			// in the body.
			return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
		}
		CollectionConfig config = new CollectionConfig();

		if (updatePathItem.getRootUrls() == null) {
			throw new DalteRiaException(lookupStrings[57]);
		}
		config.rootUrls(updatePathItem);
		config.filters(updatePathItem);

		// The collection is fetched only after both config calls, so the reply shows paths and
		// filters as read after the update.
		Collection collection = manager.getCollection(updatePathItem.getId());
		jsonObject.put(lookupStrings[1], collection.getRootURLs());
		jsonObject.put(lookupStrings[35], collection.getMappedUrls());
		jsonObject.put(lookupStrings[9], collection.getAllowRootFilters());
		jsonObject.put(lookupStrings[2], collection.getDisallowRootFilters());
		jsonObject.put(lookupStrings[3], collection.getFormatProperties());
		// Entries 48 and 22 are the same entries as statusCodeKey and successKey, so success and
		// error replies share these keys.
		jsonObject.put(lookupStrings[48], 200);
		jsonObject.put(lookupStrings[17], lookupStrings[53]);
		jsonObject.put(lookupStrings[22], true);

		return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
	}

	/**
	 * Update collection setting of collection
	 *
	 * @param collectionSettingItem Details containing for updating collection settings
	 * @return Updated Collection details on success or Error details on failure
	 */
	@PUT
	@Path("/update-setting")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({
			"SUPER_ADMIN",
			"ADMIN",
			"MANAGER"
	})
	public Response setting(CollectionSettingItem collectionSettingItem, @Context HttpRequest httpRequest) {
		JSONObject jsonObject = new JSONObject();
		// Collects only the values to write; it is handed to updateScannerSettings near the end.
		Properties properties = new Properties();
		CollectionManager manager = CollectionManager.getInstance();
		int id = collectionSettingItem.getId();

		if (!manager.isCollectionExist(id)) {
			jsonObject.put(successKey, false);
			jsonObject.put(statusCodeKey, 40010);
			jsonObject.put(messageKey, lookupStrings[36]);

			return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
		}

		Collection collection = manager.getCollection(id);
		CollectionConfig config = new CollectionConfig();

		// A collection with no root URLs is refused with 40025 before config.settings or any
		// property write is reached.
		if ((collection).getRootURLs().isEmpty()) {
			jsonObject.put(successKey, false);
			jsonObject.put(statusCodeKey, 40025);
			jsonObject.put(messageKey, lookupStrings[7]);

			return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
		}

		config.settings(collectionSettingItem, httpRequest);
		CollectionHtmlSettings collectionHTMLSettings = collectionSettingItem.getCollectionHTMLSettings();
		// Each setting below follows one pattern. The new value is turned into text and compared
		// case-insensitively with the stored scanner value. If they differ, the old and new values
		// are logged through RestUIUtils.logParameterSetting. The value is put into properties
		// whether or not it changed. Example: a new max age of 30 against a stored "30" is not
		// logged but is still written.
		String maxDocAge = String.valueOf(collectionHTMLSettings.getMaxDocAge());
		boolean isDocAgeNotChanged = maxDocAge
				.equalsIgnoreCase(collection.getScannerSettings().get(lookupStrings[13]).toString());
		if (!isDocAgeNotChanged) {

			RestUIUtils.logParameterSetting(httpRequest, lookupStrings[33],
					collection.getScannerSettings().get(maxDocAgeKey).toString(), maxDocAge, collection);
		}
		properties.put(maxDocAgeKey, maxDocAge);
		String maxDocSize = String.valueOf(collectionHTMLSettings.getMaxDocSize());
		boolean isDocSizeNotChanged = maxDocSize
				.equalsIgnoreCase(collection.getScannerSettings().get(lookupStrings[52]).toString());
		if (!isDocSizeNotChanged) {
			RestUIUtils.logParameterSetting(httpRequest, lookupStrings[10],
					collection.getScannerSettings().get(maxDocSizeKey).toString(), maxDocSize, collection);
		}
		properties.put(maxDocSizeKey, maxDocSize);

		Boolean autoRelevance = collectionHTMLSettings.isAutoRelevance();
		// String.valueOf on a null Boolean gives "null", so a missing flag is compared and stored
		// as that text.
		String isAutoRelevance = String.valueOf(autoRelevance);
		boolean isAutoRelevanceNotChanged = isAutoRelevance.equalsIgnoreCase(
				collection.getScannerSettings().getProperty(lookupStrings[26], lookupStrings[24]));
		if (!isAutoRelevanceNotChanged) {

			RestUIUtils.logParameterSetting(httpRequest, lookupStrings[55],
					collection.getScannerSettings().getProperty(lookupStrings[18], lookupStrings[39]),
					String.valueOf(autoRelevance), collection);
		}
		properties.put(lookupStrings[18], String.valueOf(autoRelevance));

		Boolean llmTitle = collectionHTMLSettings.isGenerateLLMTitle();
		String isllmTitle = String.valueOf(llmTitle);
		boolean isllmTitleNotChanged = isllmTitle.equalsIgnoreCase(
				collection.getScannerSettings().getProperty(lookupStrings[40], lookupStrings[39]));
		if (!isllmTitleNotChanged) {

			RestUIUtils.logParameterSetting(httpRequest, lookupStrings[15],
					collection.getScannerSettings().getProperty(lookupStrings[46], lookupStrings[39]),
					String.valueOf(llmTitle), collection);
		}
		properties.put(lookupStrings[46], String.valueOf(llmTitle));

		Boolean llmDescription = collectionHTMLSettings.isGenerateLLMDescription();
		String isllmDescription = String.valueOf(llmDescription);
		boolean isllmDescriptionNotChanged = isllmDescription.equalsIgnoreCase(
				collection.getScannerSettings().getProperty(lookupStrings[37], lookupStrings[39]));
		if (!isllmDescriptionNotChanged) {

			RestUIUtils.logParameterSetting(httpRequest, lookupStrings[29],
					collection.getScannerSettings().getProperty(lookupStrings[11], lookupStrings[39]),
					String.valueOf(llmDescription), collection);
		}
		properties.put(lookupStrings[11], String.valueOf(llmDescription));

		Boolean llmTopics = collectionHTMLSettings.isGenerateLLMTopics();
		String isllmTopics = String.valueOf(llmTopics);
		boolean isllmTopicsNotChanged = isllmTopics.equalsIgnoreCase(
				collection.getScannerSettings().getProperty(lookupStrings[27], lookupStrings[39]));
		if (!isllmTopicsNotChanged) {

			RestUIUtils.logParameterSetting(httpRequest, lookupStrings[28],
					collection.getScannerSettings().getProperty(lookupStrings[0], lookupStrings[39]),
					String.valueOf(llmTopics), collection);
		}
		properties.put(lookupStrings[0], String.valueOf(llmTopics));

		Boolean imageDescription = collectionHTMLSettings.isGenerateImageDescription();
		String isImageDescription = String.valueOf(imageDescription);
		boolean isImageDescriptionNotChanged = isImageDescription.equalsIgnoreCase(
				collection.getScannerSettings().getProperty(lookupStrings[34], lookupStrings[39]));

		if (!isImageDescriptionNotChanged) {
			RestUIUtils.logParameterSetting(httpRequest, lookupStrings[32],
					collection.getScannerSettings().getProperty(lookupStrings[30], lookupStrings[39]),
					String.valueOf(imageDescription), collection);
		}
		properties.put(lookupStrings[30], String.valueOf(imageDescription));
		// The OCR flag is written without any comparison or log entry.
		properties.put(lookupStrings[21], String.valueOf(collectionHTMLSettings.isOcr()));

		List allowedFormats = collectionHTMLSettings.getAllowedFormats();
		// Boolean.TRUE.equals treats a null flag as false, so the formats entry is written only
		// when image description is explicitly on. A null or empty list falls back to entry 43;
		// otherwise items are joined with no separator, so ["a","b"] gives "ab".
		if (Boolean.TRUE.equals(imageDescription)) {
			String formatsValue = (allowedFormats == null || allowedFormats.isEmpty()) ? lookupStrings[43]
					: String.join("", allowedFormats);
			properties.put(lookupStrings[19], formatsValue);
		}

		Boolean storeImages = collectionHTMLSettings.isStoreImages();
		String isstoreImages = String.valueOf(storeImages);
		boolean isStoreImages = isstoreImages.equalsIgnoreCase(
				collection.getScannerSettings().getProperty(lookupStrings[56], lookupStrings[39]));
		if (!isStoreImages) {

			RestUIUtils.logParameterSetting(httpRequest, lookupStrings[41],
					collection.getScannerSettings().getProperty(lookupStrings[38], lookupStrings[39]),
					String.valueOf(storeImages), collection);
		}
		properties.put(lookupStrings[38], String.valueOf(storeImages));

		// updateScannerSettings is called before updateConfigFile, and the reply is read from the
		// collection only after both calls.
		manager.updateScannerSettings(id, properties);
		manager.updateConfigFile(id);

		jsonObject.put(lookupStrings[58], collection.getSettings());
		jsonObject.put(lookupStrings[50], collection.getScannerSettings());
		jsonObject.put(lookupStrings[42], collection.getProperties(lookupStrings[45]));
		// The four flag values are also copied to the top level of the reply, next to the full
		// scanner settings.
		jsonObject.put(lookupStrings[18], collection.getScannerSettings().get(lookupStrings[18]));
		jsonObject.put(lookupStrings[11], collection.getScannerSettings().get(lookupStrings[11]));
		jsonObject.put(lookupStrings[46], collection.getScannerSettings().get(lookupStrings[46]));
		jsonObject.put(lookupStrings[0], collection.getScannerSettings().get(lookupStrings[0]));
		jsonObject.put(lookupStrings[6], 200);
		jsonObject.put(lookupStrings[25], lookupStrings[31]);
		jsonObject.put(lookupStrings[16], true);

		return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
	}

	/**
	 * Get collection's filepath and filter details
	 *
	 * @param colId Collection ID
	 * @return Collection details on success or Error details on failure
	 */
	@GET
	@Path("/path/{colId}")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({
			"SUPER_ADMIN",
			"ADMIN",
			"MANAGER",
			"CONTENT_MANAGER"
	})
	public Response getPath(@PathParam("colId") int colId) {
		// Read-only counterpart of updateFileSystemColPath. It returns the same five collection
		// fields, but under entries 54, 51, 8, 20 and 47 instead of 1, 35, 9, 2 and 3. It adds
		// only the success flag, with no status code or message.
		CollectionManager manager = CollectionManager.getInstance();
		JSONObject jsonObject = new JSONObject();
		if (!manager.isCollectionExist(colId)) {
			jsonObject.put(successKey, false);
			jsonObject.put(statusCodeKey, 40010);
			jsonObject.put(messageKey, errorMessage);

			return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
		}

		Collection collection = manager.getCollection(colId);
		jsonObject.put(lookupStrings[54], collection.getRootURLs());
		jsonObject.put(lookupStrings[51], collection.getMappedUrls());
		jsonObject.put(lookupStrings[8], collection.getAllowRootFilters());
		jsonObject.put(lookupStrings[20], collection.getDisallowRootFilters());
		jsonObject.put(lookupStrings[47], collection.getFormatProperties());

		jsonObject.put(successKey, true);

		return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
	}

	/**
	 * Get setting details of collection
	 *
	 * @param colId Collection ID
	 * @return Collection details on success or Error details on failure
	 */
	@GET
	@Path("/settings/{colId}")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({
			"SUPER_ADMIN",
			"ADMIN",
			"MANAGER",
			"CONTENT_MANAGER"
	})
	public Response getSettings(@PathParam("colId") int colId) {
		// Returns the same data as the reply of setting(), but under entries 49, 23 and 4, and it
		// reads properties with entry 14 instead of 45. It adds only the success flag.
		CollectionManager manager = CollectionManager.getInstance();
		JSONObject jsonObject = new JSONObject();
		if (!manager.isCollectionExist(colId)) {
			jsonObject.put(successKey, false);
			jsonObject.put(statusCodeKey, 40010);
			jsonObject.put(messageKey, errorMessage);

			return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
		}

		Collection collection = manager.getCollection(colId);
		jsonObject.put(lookupStrings[49], collection.getSettings());
		jsonObject.put(lookupStrings[23], collection.getScannerSettings());
		jsonObject.put(lookupStrings[4], collection.getProperties(lookupStrings[14]));
		jsonObject.put(lookupStrings[18], collection.getScannerSettings().get(lookupStrings[18]));
		jsonObject.put(lookupStrings[11], collection.getScannerSettings().get(lookupStrings[11]));
		jsonObject.put(lookupStrings[46], collection.getScannerSettings().get(lookupStrings[46]));
		jsonObject.put(lookupStrings[0], collection.getScannerSettings().get(lookupStrings[0]));
		jsonObject.put(successKey, true);

		return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
	}

	static {
		// Decodes the string table from two encoded sources; after the first entry,
		// each entry's length is stored in the character just before it
		String[] arrayOfString = new String[59];
		int n = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0013';
		// Starts at -1 because each slice begins with ++position.
		int position = -1;
		int key = 98;
		boolean secondSource = false;
		while (true) {
			// Example: with partLength 19, the first slice covers characters 0 to 18 and position
			// becomes 19. The character at 19 gives the next length, and the next slice starts at
			// 20.
			char[] chars = encoded.substring(++position, position + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				// The mask cycles through seven values by index k % 7 and restarts at 0 for each
				// slice.
				switch (k % 7) {
					case 0:
						mask = 9;
						break;
					case 1:
						mask = 122;
						break;
					case 2:
						mask = 108;
						break;
					case 3:
						mask = 84;
						break;
					case 4:
						mask = 19;
						break;
					case 5:
						mask = 114;
						break;
					default:
						mask = 57;
						break;
				}
				// Each character is XORed with key ^ mask. The key is 98 for the first source and
				// 88 for the second.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			// n counts entries across both sources; together they must fill the 59 slots.
			arrayOfString[n++] = new String(chars).intern();
			// After the slice, position lands on the character that holds the next slice's length.
			if ((position += partLength) < encodedLength) {
				partLength = encoded.charAt(position);
			} else if (!secondSource) {
				encoded = "";
				encodedLength = encoded.length();
				partLength = '7';
				position = -1;
				key = 88;
				secondSource = true;
			} else {
				// The loop stops only when the second source runs out.
				break;
			}
		}
		// The alias constants below can only be set after this assignment.
		lookupStrings = arrayOfString;
		messageKey = lookupStrings[17];
		errorMessage = lookupStrings[5];
		successKey = lookupStrings[22];
		statusCodeKey = lookupStrings[48];
		maxDocAgeKey = lookupStrings[12];
		maxDocSizeKey = lookupStrings[44];
	}

	/** Scanner setting that selects the OCR of images. */
	public static String getOcrKey() {
		// Returns entry 21, the key under which setting() stores isOcr(). It is the only key
		// accessor that is public.
		return lookupStrings[21];
	}

	/** Scanner setting that turns automatic relevance on. */
	static String getAutoRelevanceKey() {
		// Returns entry 18, which setting() writes and both setting() and getSettings() copy to
		// the top of their replies.
		return lookupStrings[18];
	}

	/** Scanner setting that turns the generation of titles by the LLM on. */
	static String getLlmTitleKey() {
		// Returns entry 46, which setting() writes from isGenerateLLMTitle() and both setting()
		// and getSettings() echo.
		return lookupStrings[46];
	}

	/** Scanner setting that turns the generation of descriptions by the LLM on. */
	static String getLlmDescriptionKey() {
		// Returns entry 11, which setting() writes from isGenerateLLMDescription() and both
		// replies echo.
		return lookupStrings[11];
	}

	/** Scanner setting that turns the generation of topics by the LLM on. */
	static String getLlmTopicsKey() {
		// Returns entry 0, which setting() writes from isGenerateLLMTopics() and both replies
		// echo.
		return lookupStrings[0];
	}
}
