package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.restjson.collection.CollectionPrompts;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.kg.conversation.model.KGPromptSettings;
import com.dalteria.searchai.chatbot.LLMPromptManager;
import com.dalteria.searchai.utils.SearchAIManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.resteasy.spi.HttpRequest;

@Path("/v1/collection/prompts")
public class CollectionPromptsServices {

	private static final Logger logger = LogManager.getLogger(CollectionPromptsServices.class);

	private static final String[] STRINGS;

	/**
	 * API call is used to update the collection prompts
	 * @param request
	 * @return Response
	 */
	@PUT
	@Path("/{colId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response updatePrompts(@PathParam("colId") int colId, CollectionPrompts promptRequest,
								  @Context HttpRequest request)
	{
		CommonResponse response = new CommonResponse();
		try {
			CollectionManager collectionManager = CollectionManager.getInstance();

			if(!collectionManager.isCollectionExist(colId)){
				response.setMessage(STRINGS[103]);
				response.setStatusCode(40010);
				response.setSuccess(false);
				return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
			}

			Collection collection = collectionManager.getCollection(colId);

			if (promptRequest.getDocumentEnrichmentTitle() != null) {
				if (promptRequest.getDocumentEnrichmentTitle().trim().isEmpty()) {
					collection.setPrompt(STRINGS[76], null);
				} else {
					collection.setPrompt(STRINGS[76], promptRequest.getDocumentEnrichmentTitle());
				}
			}

			if (promptRequest.getDocumentEnrichmentDescription() != null) {
				if (promptRequest.getDocumentEnrichmentDescription().trim().isEmpty()) {
					collection.setPrompt(STRINGS[18], null);
				} else {
					collection.setPrompt(STRINGS[18], promptRequest.getDocumentEnrichmentDescription());
				}
			}

			if (promptRequest.getDocumentEnrichmentTopics() != null) {
				if (promptRequest.getDocumentEnrichmentTopics().trim().isEmpty()) {
					collection.setPrompt(STRINGS[58], null);
				} else {
					collection.setPrompt(STRINGS[58], promptRequest.getDocumentEnrichmentTopics());
				}
			}

			if (promptRequest.getSmartFaq() != null) {
				if (promptRequest.getSmartFaq().trim().isEmpty()) {
					collection.setPrompt(STRINGS[79], null);
				} else {
					collection.setPrompt(STRINGS[79], promptRequest.getSmartFaq());
				}
			}

			if (promptRequest.getImageDescription() != null) {
				if (promptRequest.getImageDescription().trim().isEmpty()) {
					collection.setPrompt(STRINGS[40], null);
				} else {
					collection.setPrompt(STRINGS[40], promptRequest.getImageDescription());
				}
			}

			if (collection.getCollectionType() == 226){
				if(promptRequest.getProductDiscovery() != null){
					String pd = promptRequest.getProductDiscovery().trim();
					if(pd.isEmpty()){
						collection.setPrompt(STRINGS[56], null);
					}else{
						collection.setPrompt(STRINGS[56], promptRequest.getProductDiscovery());
					}
				}
			}

			if (collection.getCollectionType() == 226) {
				storePrompt(collection, STRINGS[102], promptRequest.getVisualSearchSimilar());
				storePrompt(collection, STRINGS[22], promptRequest.getVisualSearchExact());
				storePrompt(collection, STRINGS[23], promptRequest.getVisualSearchComplementary());
				storePrompt(collection, STRINGS[27], promptRequest.getVisualSearchDeconstruct());
				storePrompt(collection, STRINGS[19], promptRequest.getVisualSearchSuggest());
				storePrompt(collection, STRINGS[73], promptRequest.getVisualSearchDefault());
				storePrompt(collection, STRINGS[16], promptRequest.getVisualSearchAccessorize());
				storePrompt(collection, STRINGS[107], promptRequest.getVisualSearchStyle());
			}

			logger.debug(STRINGS[88], colId, promptRequest.getKgInstructions());
			if (promptRequest.getKgInstructions() != null) {
				Properties existingProps = ConfigFile.getCollectionKGPrompts(colId);
				logger.debug(STRINGS[37], colId, existingProps);
				KGPromptSettings kgSettings = KGPromptSettings.fromProperties(existingProps);

				if(promptRequest.getKgInstructions().isEmpty()) {
					logger.debug(STRINGS[4], colId);
					kgSettings.setInstructions(null);
				} else {
					logger.debug(STRINGS[29], colId, promptRequest.getKgInstructions().size());
					kgSettings.setInstructions(promptRequest.getKgInstructions());
				}

				java.util.Map<String, String> storageMap = kgSettings.toStorageMap();
				logger.debug(STRINGS[9], colId, storageMap);

				if (storageMap.isEmpty()) {
					logger.debug(STRINGS[32], colId);
					ConfigFile.clearCollectionKGPrompts(colId);
				} else {
					logger.info(STRINGS[55], colId, storageMap.size());
					boolean success = ConfigFile.setCollectionKGPrompts(colId, storageMap);
					if(!success){
						logger.error(STRINGS[60], colId);
						response.setStatusCode(500);
						response.setMessage(STRINGS[11]);
						response.setSuccess(false);
						return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
					}
				}
			} else {
				logger.debug(STRINGS[5], colId);
			}

			response.setStatusCode(200);
			response.setMessage(STRINGS[106]);
			response.setSuccess(true);

		} catch (Exception e) {
			response.setStatusCode(500);
			response.setMessage(STRINGS[46]+e.getMessage());
			response.setSuccess(false);
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * API call is used to retrieve the collection prompts and collection settings
	 * @param colId Collection ID
	 * @return Response
	 */
	@GET
	@Path("/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response getPrompts(@PathParam("colId") int colId) {
		try {
			CollectionManager collectionManager = CollectionManager.getInstance();
			if(!collectionManager.isCollectionExist(colId)){
				org.json.JSONObject err = new org.json.JSONObject();
				err.put(STRINGS[87], 40010);
				err.put(STRINGS[59], STRINGS[103]);
				err.put(STRINGS[10], false);
				return Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build();
			}

			Collection collection = collectionManager.getCollection(colId);

			org.json.JSONObject json = new org.json.JSONObject();
			org.json.JSONObject promptsJson = new org.json.JSONObject();

			String docTitle = STRINGS[39];
			String docTitlePrompt = collection.getPrompt(STRINGS[76]);
			if(docTitlePrompt != null){
				docTitlePrompt = collection.getPrompt(STRINGS[76]);
			} else {
				docTitlePrompt = "";
			}
			promptsJson.put(docTitle, docTitlePrompt);


			String docDescription = STRINGS[97];
			String docDescriptionPrompt = collection.getPrompt(STRINGS[18]);
			if(docDescriptionPrompt != null){
				docDescriptionPrompt = collection.getPrompt(STRINGS[18]);
			} else {
				docDescriptionPrompt = "";
			}
			promptsJson.put(docDescription, docDescriptionPrompt);

			String docTopics = STRINGS[21];
			String docTopicsPrompt = collection.getPrompt(STRINGS[58]);
			if(docTopicsPrompt != null){
				docTopicsPrompt = collection.getPrompt(STRINGS[58]);
			} else {
				docTopicsPrompt = "";
			}
			promptsJson.put(docTopics, docTopicsPrompt);

			String smartFaq = STRINGS[83];
			String smartFaqPrompt = collection.getPrompt(STRINGS[79]);
			if(smartFaqPrompt != null){
				smartFaqPrompt = collection.getPrompt(STRINGS[79]);
			} else {
				smartFaqPrompt = "";
			}
			promptsJson.put(smartFaq, smartFaqPrompt);

			String imageDescription = STRINGS[89];
			String imageDescriptionPrompt = collection.getPrompt(STRINGS[40]);
			if(imageDescriptionPrompt != null){
				imageDescriptionPrompt = collection.getPrompt(STRINGS[40]);
			} else {
				imageDescriptionPrompt = "";
			}
			promptsJson.put(imageDescription, imageDescriptionPrompt);

			if(collection.getCollectionType() == 226){
				String productDiscoveryPrompt = collection.getPrompt(STRINGS[56]);
				if(productDiscoveryPrompt != null
						&& !productDiscoveryPrompt.isEmpty()){
					promptsJson.put(STRINGS[33], productDiscoveryPrompt);
				}else{
					LLMPromptManager promptManager = LLMPromptManager.getInstance();
					promptsJson.put(STRINGS[33], promptManager.getDefaultProductDiscoveryPrompt());
				}
			}

			if(collection.getCollectionType() == 226) {
				LLMPromptManager promptManager = LLMPromptManager.getInstance();
				promptsJson.put(STRINGS[36],
						getPromptOrDefault(collection, STRINGS[102], promptManager.getVisualSearchPrompt(STRINGS[49])));
				promptsJson.put(STRINGS[85],
						getPromptOrDefault(collection, STRINGS[22], promptManager.getVisualSearchPrompt(STRINGS[69])));
				promptsJson.put(STRINGS[30],
						getPromptOrDefault(collection, STRINGS[23], promptManager.getVisualSearchPrompt(STRINGS[99])));
				promptsJson.put(STRINGS[12],
						getPromptOrDefault(collection, STRINGS[27], promptManager.getVisualSearchPrompt(STRINGS[2])));
				promptsJson.put(STRINGS[50],
						getPromptOrDefault(collection, STRINGS[19], promptManager.getVisualSearchPrompt(STRINGS[34])));
				promptsJson.put(STRINGS[31],
						getPromptOrDefault(collection, STRINGS[73], promptManager.getVisualSearchPrompt(STRINGS[98])));
				promptsJson.put(STRINGS[110],
						getPromptOrDefault(collection, STRINGS[16], promptManager.getVisualSearchPrompt(STRINGS[0])));
				promptsJson.put(STRINGS[24],
						getPromptOrDefault(collection, STRINGS[107], promptManager.getVisualSearchPrompt(STRINGS[63])));
			}

			Properties kgProps = ConfigFile.getCollectionKGPrompts(colId);

			logger.debug(STRINGS[38], colId, kgProps);
			KGPromptSettings kgSettings = KGPromptSettings.fromProperties(kgProps);
			logger.debug(STRINGS[84], colId, kgSettings.getInstructions());
			KGPromptSettings defaultSettings = KGPromptSettings.defaults();

			java.util.List<String> kgInstructions = kgSettings.getInstructions() != null ?
					kgSettings.getInstructions() : defaultSettings.getInstructions();
			logger.debug(STRINGS[70], colId, kgInstructions.size(),
					kgSettings.getInstructions() != null ? STRINGS[82] : STRINGS[15]);
			promptsJson.put(STRINGS[77], new org.json.JSONArray(kgInstructions));

			Properties scannerSettings = collection.getScannerSettings();
			String model = scannerSettings.getProperty(STRINGS[7], "");
			String provider = scannerSettings.getProperty(STRINGS[74], "");
			String dalteRiaLLM = scannerSettings.getProperty(STRINGS[26], "");

			boolean isGenAISettingChange = model.isEmpty() && provider.isEmpty()
					&& dalteRiaLLM.isEmpty();
			org.json.JSONObject genAISettings = new org.json.JSONObject();
			genAISettings.put(STRINGS[93], model.isEmpty() ? SearchAIManager.getDocumentEnrichmentModel() : model);
			genAISettings.put(STRINGS[81], provider.isEmpty() ? SearchAIManager.getLLMProvider() : provider);
			genAISettings.put(STRINGS[104], dalteRiaLLM.isEmpty() ? SearchAIManager.getDalteRiaLLM() : dalteRiaLLM);
			genAISettings.put(STRINGS[96], isGenAISettingChange);

			json.put(STRINGS[42], promptsJson);
			json.put(STRINGS[67], genAISettings);
			json.put(STRINGS[8], com.dalteria.util.Constants.getCollectionType(collection.getCollectionType()));
			json.put(STRINGS[10], true);
			return Response.status(Response.Status.OK).entity(json.toString()).build();
		} catch (Exception e) {
			org.json.JSONObject error = new org.json.JSONObject();
			error.put(STRINGS[87], 500);
			error.put(STRINGS[59], STRINGS[46]+e.getMessage());
			error.put(STRINGS[10], false);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
		}
	}

	/**
	 * API call is used to revert the collection prompts (full reset)
	 * @param colId Collection ID
	 * @param request HTTP request
	 * @return Response
	 */
	@POST
	@Path("/{colId}/revert")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response revertPrompts(@PathParam("colId") int colId,
								  @Context HttpRequest request) {
		CommonResponse response = new CommonResponse();
		try {
			CollectionManager collectionManager = CollectionManager.getInstance();

			if(!collectionManager.isCollectionExist(colId)){
				response.setMessage(STRINGS[103]);
				response.setStatusCode(40010);
				response.setSuccess(false);
				return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
			}

			Collection collection = collectionManager.getCollection(colId);
			collection.getPromptSettings().clear();
			collectionManager.updateConfigFile(colId);

			response.setStatusCode(200);
			response.setMessage(STRINGS[3]);
			response.setSuccess(true);

		} catch (Exception e) {
			response.setStatusCode(500);
			response.setMessage(STRINGS[46]+e.getMessage());
			response.setSuccess(false);
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * API call is used to revert a specific prompt to default
	 * @param colId Collection ID
	 * @param promptType Prompt type to revert
	 * @param request HTTP request
	 * @return Response
	 */
	@POST
	@Path("/{colId}/revert/{promptType}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER","CONTENT_MANAGER"})
	public Response revertIndividualPrompt(@PathParam("colId") int colId,
										   @PathParam("promptType") String promptType,
										   @Context HttpRequest request) {
		CommonResponse response = new CommonResponse();
		try {
			CollectionManager collectionManager = CollectionManager.getInstance();

			if(!collectionManager.isCollectionExist(colId)){
				response.setMessage(STRINGS[105]);
				response.setStatusCode(40010);
				response.setSuccess(false);
				return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
			}

			if(STRINGS[77].equals(promptType)) {
				return resetKgPrompts(colId);
			}

			String promptKey = toPromptKey(promptType);
			if(promptKey == null) {
				response.setMessage(STRINGS[20] + promptType + STRINGS[109]);
				response.setStatusCode(40011);
				response.setSuccess(false);
				return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
			}

			Collection collection = collectionManager.getCollection(colId);
			if(STRINGS[47].equals(promptKey)
					&& collection.getCollectionType() != 226){
				response.setMessage(STRINGS[66]);
				response.setStatusCode(40012);
				response.setSuccess(false);
				return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
			}

			collection.getPromptSettings().remove(promptKey);
			collectionManager.updateConfigFile(colId);

			response.setStatusCode(200);
			response.setMessage(STRINGS[25] + promptType + STRINGS[91]);
			response.setSuccess(true);

		} catch (Exception e) {
			response.setStatusCode(500);
			response.setMessage(STRINGS[46]+e.getMessage());
			response.setSuccess(false);
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}

	private String getPromptOrDefault(Collection collection, String promptKey, String defaultPrompt){
		String currentPrompt = collection.getPrompt(promptKey);
		if(currentPrompt != null && !currentPrompt.isEmpty()){
			return currentPrompt;
		}
		return defaultPrompt;
	}

	private void storePrompt(Collection collection, String promptKey, String promptValue){
		if(promptValue == null){
			return;
		}
		if(promptValue.trim().isEmpty()){
			collection.setPrompt(promptKey, null);
		}else{
			collection.setPrompt(promptKey, promptValue);
		}
	}

	private String toPromptKey(String promptType){
		if(promptType == null){
			return null;
		}
		if(promptType.equals(STRINGS[54])){
			return STRINGS[61];
		}
		if(promptType.equals(STRINGS[64])){
			return STRINGS[28];
		}
		if(promptType.equals(STRINGS[43])){
			return STRINGS[86];
		}
		if(promptType.equals(STRINGS[90])){
			return STRINGS[62];
		}
		if(promptType.equals(STRINGS[53])){
			return STRINGS[78];
		}
		if(promptType.equals(STRINGS[72])){
			return STRINGS[56];
		}
		if(promptType.equals(STRINGS[65])){
			return STRINGS[44];
		}
		if(promptType.equals(STRINGS[35])){
			return STRINGS[68];
		}
		if(promptType.equals(STRINGS[17])){
			return STRINGS[92];
		}
		if(promptType.equals(STRINGS[51])){
			return STRINGS[45];
		}
		if(promptType.equals(STRINGS[48])){
			return STRINGS[94];
		}
		if(promptType.equals(STRINGS[6])){
			return STRINGS[52];
		}
		if(promptType.equals(STRINGS[80])){
			return STRINGS[108];
		}
		if(promptType.equals(STRINGS[75])){
			return STRINGS[57];
		}
		return null;
	}

	private Response resetKgPrompts(int colId){
		try {
			Properties kgProps = ConfigFile.getCollectionKGPrompts(colId);
			KGPromptSettings kgSettings = KGPromptSettings.fromProperties(kgProps);
			kgSettings.setInstructions(null);
			java.util.Map<String, String> storageMap = kgSettings.toStorageMap();

			if(storageMap.isEmpty()){
				ConfigFile.clearCollectionKGPrompts(colId);
			}else{
				boolean success = ConfigFile.setCollectionKGPrompts(colId, storageMap);
				if(!success){
					org.json.JSONObject error = new org.json.JSONObject();
					error.put(STRINGS[13], 500);
					error.put(STRINGS[14], STRINGS[101]);
					error.put(STRINGS[100], false);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
				}
			}

			KGPromptSettings defaultSettings = KGPromptSettings.defaults();
			org.json.JSONObject json = new org.json.JSONObject();
			json.put(STRINGS[10], true);
			json.put(STRINGS[59], STRINGS[41]);
			json.put(STRINGS[1], colId);
			json.put(STRINGS[95], new org.json.JSONArray(defaultSettings.getInstructions()));
			return Response.status(Response.Status.OK).entity(json.toString()).build();
		} catch (Exception e) {
			org.json.JSONObject error = new org.json.JSONObject();
			error.put(STRINGS[87], 500);
			error.put(STRINGS[59], STRINGS[71]+e.getMessage());
			error.put(STRINGS[10], false);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
		}
	}

	static {
		// decodes the string table from two blocks of length-prefixed, XOR-masked segments
		String[] decoded = new String[111];
		int count = 0;
		String data = "";
		int key = 116;
		int segmentLength = '\u000b';
		for (int block = 0; block < 2; block++) {
			if (block == 1) {
				data = "";
				key = 109;
				segmentLength = '\u014f';
			}
			int position = 0;
			while (true) {
				char[] chars = data.substring(position, position + segmentLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 102;
							break;
						case 1:
							mask = 62;
							break;
						case 2:
							mask = 59;
							break;
						case 3:
							mask = 51;
							break;
						case 4:
							mask = 40;
							break;
						case 5:
							mask = 42;
							break;
						default:
							mask = 70;
							break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position >= data.length()) {
					break;
				}
				segmentLength = data.charAt(position);
				position++;
			}
		}
		STRINGS = decoded;
	}
}
