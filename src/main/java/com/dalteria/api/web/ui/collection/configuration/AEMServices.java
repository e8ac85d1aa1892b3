/*
 * REST endpoints under /v1/collection/aem that read and change the AEM settings of a collection
 * looked up through the CollectionManager singleton, plus two plain methods that reindex or delete
 * single AEM pages. Each endpoint first checks that the collection id exists, and otherwise puts
 * status code 40010 in the body. Every endpoint answers with HTTP 200, so the real outcome travels
 * in the body's status code and success flag. The password saved by update-aem-setting is
 * encrypted, and testConnection and reindexPath decrypt it before they log in to AEM. All JSON
 * keys and messages come from lookupStrings, which the static initializer fills when the class
 * loads.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.scanner.akka.business.aem.AEMPageIndexer;
import com.dalteria.scanner.akka.executor.impl.AEMActionExecution;
import com.dalteria.scanner.akka.to.aem.AEMUrlToIndex;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Properties;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.JcrUtils;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/aem")
public class AEMServices {

	/**
	 * Saves the path filters of an existing collection through CollectionConfig.filters, then
	 * reports 200, or 40010 when the id is unknown.
	 */
	@PUT
	@Path("/update-path")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updateAEMPath(UpdatePathItem updatePathItem) throws DalteRiaException {
		CommonResponse response = new CommonResponse();
		CollectionManager manager = CollectionManager.getInstance();
		boolean doesCollectionExist = manager.isCollectionExist(updatePathItem.getId());
		try {
			if (doesCollectionExist) {
				CollectionConfig config = new CollectionConfig();
				config.filters(updatePathItem);
				response.setStatusCode(200);
				response.setMessage(lookupStrings[28]);
				response.setSuccess(true);
			} else {
				response.setStatusCode(40010);
				response.setMessage(lookupStrings[31]);
				response.setSuccess(false);
			}
		} catch (RuntimeException e) {
			throw e;
		}

		return Response.status(Response.Status.OK).entity(response).build();

	}

	/**
	 * Returns the allow and disallow root filters and the format properties of a collection as a
	 * JSON string.
	 */
	@GET
	@Path("/path/{colId}")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPath(@PathParam("colId") int colId) {
		CollectionManager manager = CollectionManager.getInstance();
		boolean doesCollectionExist = manager.isCollectionExist(colId);
		JSONObject finalResponse = new JSONObject();
		// An unknown id returns early with 40010 and a false flag, so getCollection below only
		// runs for ids that exist.
		if (!doesCollectionExist) {
			finalResponse.put(lookupStrings[24], 40010);
			finalResponse.put(lookupStrings[9], lookupStrings[4]);
			finalResponse.put(lookupStrings[7], false);
			return Response.status(Response.Status.OK).entity(finalResponse.toString()).build();
		}

		Collection collection = manager.getCollection(colId);
		finalResponse.put(lookupStrings[5], collection.getAllowRootFilters());
		finalResponse.put(lookupStrings[39], collection.getDisallowRootFilters());
		finalResponse.put(lookupStrings[46], collection.getFormatProperties());
		finalResponse.put(lookupStrings[7], true);

		return Response.status(Response.Status.OK).entity(finalResponse.toString()).build();

	}

	/**
	 * Checks the AEM credentials by logging in, then builds one Properties object from the
	 * submitted AEM and HTML settings and hands it to the manager for the collection.
	 */
	@PUT
	@Path("/update-aem-setting")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response aemSettings(CollectionSettingItem aem, @Context HttpRequest request) {
		CommonResponse response = new CommonResponse();
		CollectionManager manager = CollectionManager.getInstance();
		Properties configs = new Properties();
		int id = aem.getId();
		boolean doesCollectionExist = manager.isCollectionExist(id);
		if (doesCollectionExist) {
			final Collection collection = manager.getCollection(id);

			AemCredentials getAEMSettings = aem.getAem();
			// The login only proves that the URL, user and password work; any failure returns
			// 40100 before anything is stored.
			try {
				Repository authorInstance = JcrUtils
						.getRepository(getAEMSettings.getAuthorInstanceUrl() + lookupStrings[2]);
				Session adminSession = authorInstance.login(
						new SimpleCredentials(getAEMSettings.getUserName(), getAEMSettings.getPassword().toCharArray()),
						lookupStrings[33]);
			} catch (Exception e) {
				response.setStatusCode(40100);
				response.setMessage(lookupStrings[23]);
				response.setSuccess(false);
				return Response.status(Response.Status.OK).entity(response).build();
			}

			String authorInstance = getAEMSettings.getAuthorInstanceUrl();

			if (authorInstance.endsWith("")) {
				authorInstance = authorInstance.substring(0, authorInstance.length() - 1);

			}
			configs.put(lookupStrings[1], authorInstance);
			configs.put(lookupStrings[3], getAEMSettings.getUserName());
			// The password is encrypted before it is stored; if encryption throws, the stack trace
			// is printed and an empty value is put in its place.
			try {
				String encrypted = manager.getAESAlgorithm().encrypt2(getAEMSettings.getPassword(),
						lookupStrings[29]);
				configs.put(lookupStrings[50], encrypted);
			} catch (Exception exception) {
				exception.printStackTrace();
				configs.put(lookupStrings[30], "");
			}
			configs.put(lookupStrings[10], getAEMSettings.getPublishDomain());
			CollectionHtmlSettings collectionHTMLSettings = aem.getCollectionHTMLSettings();

			// Each HTML flag below follows the same steps: compare the new value as a string with
			// the stored property, ignoring case; log old and new values when they differ; then
			// store the new value.
			Boolean webPageOCIndex = collectionHTMLSettings.isAutoRelevance();
			// For example, new value true against stored "TRUE" counts as unchanged and is not
			// logged; a null Boolean becomes the string "null" and so differs from any stored
			// "true" or "false".
			boolean isConfigStatusChanged = !String.valueOf(webPageOCIndex).equalsIgnoreCase(collection.getScannerSettings()
					.getProperty(lookupStrings[18], lookupStrings[32]));

			if (isConfigStatusChanged) {
				RestUIUtils.logParameterSetting(request, lookupStrings[38],
						collection.getScannerSettings().getProperty(lookupStrings[13], lookupStrings[44]),
						String.valueOf(webPageOCIndex), collection);
			}
			configs.put(lookupStrings[13], String.valueOf(webPageOCIndex));

			Boolean generateLLMTitle = collectionHTMLSettings.isGenerateLLMTitle();

			boolean isConfigLLMTitleStatusChanged = !String.valueOf(generateLLMTitle)
					.equalsIgnoreCase(collection.getScannerSettings().getProperty(lookupStrings[19], lookupStrings[44]));

			if (isConfigLLMTitleStatusChanged) {
				RestUIUtils.logParameterSetting(request, lookupStrings[11],
						collection.getScannerSettings().getProperty(lookupStrings[37], lookupStrings[44]),
						String.valueOf(generateLLMTitle), collection);
			}
			configs.put(lookupStrings[37], String.valueOf(generateLLMTitle));

			Boolean generateLLMDescription = collectionHTMLSettings.isGenerateLLMDescription();

			boolean isConfigLLMDescStatusChanged = !String.valueOf(generateLLMDescription).equalsIgnoreCase(
					collection.getScannerSettings().getProperty(lookupStrings[15], lookupStrings[44]));

			if (isConfigLLMDescStatusChanged) {
				RestUIUtils.logParameterSetting(request, lookupStrings[51],
						collection.getScannerSettings().getProperty(lookupStrings[42], lookupStrings[44]),
						String.valueOf(generateLLMDescription), collection);
			}
			configs.put(lookupStrings[42], String.valueOf(generateLLMDescription));

			Boolean generateLLMTopics = collectionHTMLSettings.isGenerateLLMTopics();

			boolean isConfigLLMTopicsStatusChanged = !String.valueOf(generateLLMTopics).equalsIgnoreCase(
					collection.getScannerSettings().getProperty(lookupStrings[47], lookupStrings[44]));

			if (isConfigLLMTopicsStatusChanged) {
				RestUIUtils.logParameterSetting(request, lookupStrings[35],
						collection.getScannerSettings().getProperty(lookupStrings[16], lookupStrings[44]),
						String.valueOf(generateLLMTopics), collection);
			}
			configs.put(lookupStrings[16], String.valueOf(generateLLMTopics));

			Boolean generateImageDescription = collectionHTMLSettings.isGenerateImageDescription();

			boolean isConfigStatusImgDescChanged = !String.valueOf(generateImageDescription).equalsIgnoreCase(
					collection.getScannerSettings().getProperty(lookupStrings[14], lookupStrings[44]));

			if (isConfigStatusImgDescChanged) {
				RestUIUtils.logParameterSetting(request, lookupStrings[45],
						collection.getScannerSettings().getProperty(lookupStrings[0], lookupStrings[44]),
						String.valueOf(generateImageDescription), collection);
			}
			configs.put(lookupStrings[0], String.valueOf(generateImageDescription));

			List<String> allowedFormats =  collectionHTMLSettings.getAllowedFormats();

			// Boolean.TRUE.equals also handles null, so a null flag means disabled, and then
			// configs gets no formats entry at all.
			if (Boolean.TRUE.equals(generateImageDescription)) {
				if (allowedFormats != null && !allowedFormats.isEmpty()) {
					String formats = String.join("", allowedFormats);
					configs.put(lookupStrings[20], formats);
				} else {

					// A null or empty format list stores the default value from the string table
					// instead of an empty string.
					configs.put(lookupStrings[20], lookupStrings[12]);
				}
			}


			Boolean storeImages  = collectionHTMLSettings.isStoreImages();

			boolean isConfigStatusStoreImagesChanged = !String.valueOf(storeImages).equalsIgnoreCase(
					collection.getScannerSettings().getProperty(lookupStrings[21], lookupStrings[44]));

			if (isConfigStatusStoreImagesChanged) {
				RestUIUtils.logParameterSetting(request, lookupStrings[43],
						collection.getScannerSettings().getProperty(lookupStrings[36], lookupStrings[44]),
						String.valueOf(storeImages), collection);
			}
			configs.put(lookupStrings[36], String.valueOf(storeImages));

			// The collected settings go to the manager first, and only then is updateConfigFile
			// called for the same id.
			manager.updateScannerSettings(id, configs);
			manager.updateConfigFile(id);
			response.setStatusCode(200);
			response.setMessage(lookupStrings[8]);
			response.setSuccess(true);
		} else {
			response.setStatusCode(40010);
			response.setMessage(lookupStrings[49]);
			response.setSuccess(false);
		}

		return Response.status(Response.Status.OK).entity(response).build();

	}

	/**
	 * Returns the stored scanner settings of a collection without the password entry.
	 */
	@GET
	@Path("/aem-settings/{colId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getAEMSettings(@PathParam("colId") int colId) {
		JSONObject finalResponse = new JSONObject();
		CollectionManager manager = CollectionManager.getInstance();
		boolean doesCollectionExist = manager.isCollectionExist(colId);
		if (doesCollectionExist) {
			Collection collectionInfo = manager.getCollection(colId);
			Properties properties = collectionInfo.getScannerSettings();
			if (properties != null) {
				// Removing the key from a clone leaves the collection's own settings intact, so
				// the stored password is still there for later logins.
				properties = (Properties) properties.clone();
				properties.remove(passwordKey);
			}
			finalResponse.put(lookupStrings[27], properties);
			finalResponse.put(lookupStrings[6], true);
		} else {
			finalResponse.put(lookupStrings[25], 40010);
			finalResponse.put(lookupStrings[41], lookupStrings[40]);
			finalResponse.put(lookupStrings[7], false);

		}

		return Response.status(Response.Status.OK).entity(finalResponse.toString()).build();
	}

	/**
	 * Tries an AEM login with the stored settings; when the collection is missing, is not of type
	 * 210, or has no settings, the response is returned without any status set.
	 */
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	@GET
	@Path("/connection/test/{colId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response testConnection(@PathParam("colId") int colId) {
		CommonResponse commonResponse = new CommonResponse();
		CollectionManager manager = CollectionManager.getInstance();
		boolean doesCollectionExist = manager.isCollectionExist(colId);
		if (doesCollectionExist) {

			Collection collection = CollectionManager.getInstance().getCollection(colId);
			// 210 is the AEM collection type
			if (collection.getCollectionType() == 210) {
				Properties props = collection.getScannerSettings();
				if (props != null) {
					String aemPath = props.getProperty(lookupStrings[22], "");
					String aemUserName = props.getProperty(lookupStrings[17], "");
					String aemPassword = props.getProperty(lookupStrings[30], "");
					// The stored value is encrypted; if decryption throws, the encrypted text is
					// used as the password unchanged.
					if (aemPassword != null && !aemPassword.equals("")) {
						try {
							aemPassword = CollectionManager.getInstance().getAESAlgorithm()
									.decrypt2(aemPassword, lookupStrings[34]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					AEMActionExecution execution = new AEMActionExecution();
					// A null node from authenticateAEMRepo counts as a failed login and gives
					// status 50055.
					Node sessionResPath = execution.authenticateAEMRepo(aemPath, aemUserName, aemPassword);

					if (sessionResPath != null) {
						commonResponse.setStatusCode(200);
						commonResponse.setMessage(lookupStrings[26]);
						commonResponse.setSuccess(true);
					} else {
						commonResponse.setStatusCode(50055);
						commonResponse.setMessage(lookupStrings[48]);
						commonResponse.setSuccess(false);
					}
				}

			}
		}
		return Response.status(Response.Status.OK).entity(commonResponse).build();
	}

	/** Indexes the AEM page at the path again (with its child pages when recursive); false when AEM refuses the login. */
	public boolean reindexPath(Collection collection, String path, boolean recursive) throws RepositoryException {
		// Reads the author URL, user and encrypted password from the scanner settings, the same
		// keys that testConnection uses.
		Properties props = collection.getScannerSettings();
		String author = props.getProperty(lookupStrings[22], "");
		String password = props.getProperty(lookupStrings[30], "");
		if (!password.isEmpty()) {
			try {
				password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(password, lookupStrings[34]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The login result also supplies the session that checks the path and is used for the
		// crawl.
		Node root = new AEMActionExecution().authenticateAEMRepo(author, props.getProperty(lookupStrings[17], ""), password);
		// A path that does not exist in the repository gives false, just like a refused login.
		if (root == null || !root.getSession().nodeExists(path)) {
			return false;
		}
		Node node = root.getSession().getNode(path);
		// The crawl queue starts with the page node, and the indexer receives the queue together
		// with each popped node.
		AEMUrlToIndex crawl = new AEMUrlToIndex(node);
		crawl.setAuthorInstanceUrl(author);
		crawl.setPublishDomain(props.getProperty(lookupStrings[10], ""));
		AEMPageIndexer indexer = new AEMPageIndexer(collection);
		try {
			while (!crawl.isEmpty()) {
				Node next = crawl.pop();
				indexer.index(crawl, next);
				// Without recursion only the first popped node, the page itself, is indexed.
				if (!recursive) {
					break;
				}
			}
		} finally {
			// Logging out in finally closes the session even when indexing throws.
			root.getSession().logout();
		}
		return true;
	}

	/** Deletes the document indexed for the AEM page at the path; false when none is indexed. */
	public boolean deletePath(Collection collection, String path) {
		Properties props = collection.getScannerSettings();
		// The document URL is built from the publish domain, or from the author URL when no
		// publish domain is set.
		String domain = props.getProperty(lookupStrings[10], "");
		if (domain.isEmpty()) {
			domain = props.getProperty(lookupStrings[22], "");
		}
		// Trailing slashes are trimmed so the join does not double them: domain "site//" with path
		// "/content/page" gives "site/content/page.html".
		String uid = collection.getDocumentUid(domain.replaceAll("/+$", "") + path + ".html");
		// The && skips the delete when no document matches that URL.
		return uid != null && collection.deleteDocumentByUID(uid);
	}

	/**
	 * Key taken from the string table at index 7.
	 */
	private static final String statusKey;
	/**
	 * Key taken from entry 30 of the string table; getAEMSettings removes it from the settings it
	 * returns.
	 */
	private static final String passwordKey;
	/**
	 * Every JSON key, settings key and message used by the endpoints, indexed by position.
	 */
	private static final String[] lookupStrings;

	// Decodes the encoded string table: each chunk is XOR-ed with a key and a 7-step mask
	static {
		// Fills the table from two encoded data strings in turn: the first uses key 96 and an
		// unchanging first chunk length; the second uses key 56 and a first length of 8.
		String[] decoded = new String[52];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// The chunk length is counted in characters, and offset starts at -1 so the first
		// increment points at the first chunk.
		int chunkLength = 26;
		int offset = -1;

		outer:
		while (true) {
			int key = 96;
			offset++;
			String chunk = data.substring(offset, offset + chunkLength);
			int phase = -1;

			while (true) {
				char[] chars = chunk.toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int mask;
					// The mask cycles with the position in the chunk, so characters 0 and 7 share
					// a mask, as do 1 and 8, and so on.
					switch (pos % 7) {
						case 0:
							mask = 123;
							break;
						case 1:
							mask = 76;
							break;
						case 2:
							mask = 45;
							break;
						case 3:
							mask = 23;
							break;
						case 4:
							mask = 111;
							break;
						case 5:
							mask = 105;
							break;
						default:
							mask = 3;
							break;
					}
					// XOR with key ^ mask is its own inverse, so applying it once turns each
					// encoded character back into the original.
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				}

				String value = new String(chars).intern();
				// Phase stays -1 while the first data string is read and is 0 for the second one.
				if (phase == 0) {
					decoded[count++] = value;
					offset += chunkLength;
					if (offset < dataLength) {
						// The character after a chunk gives the next chunk's length by its numeric
						// value; a character with code 5 means the next chunk is 5 characters
						// long.
						chunkLength = data.charAt(offset);
					} else {
						lookupStrings = decoded;
						statusKey = decoded[7];
						passwordKey = decoded[30];
						break outer;
					}
				} else {
					decoded[count++] = value;
					offset += chunkLength;
					if (offset < dataLength) {
						chunkLength = data.charAt(offset);
						continue outer;
					}
					// The first data string is used up, so reading switches to the second one,
					// starting from its beginning.
					data = "";
					dataLength = data.length();
					chunkLength = 8;
					offset = -1;
				}

				// Each decoded string is interned, and the fields are set only after the second
				// data string is used up.
				key = 56;
				offset++;
				chunk = data.substring(offset, offset + chunkLength);
				phase = 0;
			}
		}
	}
}
