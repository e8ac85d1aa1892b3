package com.dalteria.searchai.chatbot;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.ConfigFile;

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

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * REST services for managing chatbot prompts.
 * Provides GET endpoint to retrieve all prompts for a chatbot,
 * PUT endpoint to update prompts, and POST endpoints to revert to defaults.
 */
@Path("/v1/chatbot/prompts")
public class ChatBotPromptsServices {

    private static final String[] promptStrings;

    static {
        String[] strings = new String[27];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '$';
        int position = -1;
        int key = 80;
        boolean secondPart = false;
        // Each chunk is prefixed by its length; the data is read in two parts with different keys
        while (true) {
            position++;
            String chunk = data.substring(position, position + chunkLength);
            strings[count++] = new String(decrypt(chunk.toCharArray(), key)).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0013';
            position = -1;
            key = 117;
        }
        promptStrings = strings;
    }

    private static char[] decrypt(char[] chars, int key) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (key ^ (new int[]{124, 42, 80, 81, 103, 94, 102})[i % 7]));
        }
        return chars;
    }

    /**
     * Update prompts for a chatbot.
     * Only configures primary prompts (standalone question, main, and question classifier).
     * A prompt that is not given is left unchanged.
     * @param chatbotName The chatbot name
     * @param prompts The prompts object containing only the primary prompts
     * @return Response indicating success or failure
     */
    @PUT
    @Path("/{chatbotName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response updatePrompts(@PathParam("chatbotName") final String chatbotName,
                                  final ChatBotSettings.ChatBotPrompts prompts,
                                  @Context final HttpRequest httpRequest) {
        CommonResponse commonResponse = new CommonResponse();
        try {
            // Save standalone question prompt
            if (prompts.getStandaloneQuestion() != null && !prompts.getStandaloneQuestion().trim().isEmpty()) {
                ConfigFile.setChatBotPrompt(chatbotName, promptStrings[10], prompts.getStandaloneQuestion());
            } else if (prompts.getStandaloneQuestion() != null) {
                // If empty, delete to use system default
                ConfigFile.setChatBotPrompt(chatbotName, promptStrings[10], null);
            }
            // Save main prompt
            if (prompts.getPrompt() != null && !prompts.getPrompt().trim().isEmpty()) {
                ConfigFile.setChatBotPrompt(chatbotName, promptStrings[5], prompts.getPrompt());
            } else if (prompts.getPrompt() != null) {
                // If empty, delete to use system default
                ConfigFile.setChatBotPrompt(chatbotName, promptStrings[5], null);
            }
            // Save question classifier prompt
            if (prompts.getQuestionClassifier() != null && !prompts.getQuestionClassifier().trim().isEmpty()) {
                ConfigFile.setChatBotPrompt(chatbotName, promptStrings[19], prompts.getQuestionClassifier());
            } else if (prompts.getQuestionClassifier() != null) {
                // If empty, delete to use system default
                ConfigFile.setChatBotPrompt(chatbotName, promptStrings[19], null);
            }

            commonResponse.setStatusCode(200);
            commonResponse.setMessage(promptStrings[0]);
            commonResponse.setSuccess(true);
        } catch (Exception e) {
            commonResponse.setStatusCode(500);
            commonResponse.setMessage(promptStrings[4] + e.getMessage());
            commonResponse.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }


    /**
     * Get all prompts for a chatbot.
     * Returns prompts category by category (configured prompt or empty).
     * @param chatbotName The chatbot name
     * @return JSON response with prompts for all categories
     */
    @GET
    @Path("/{chatbotName}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response getPrompts(@PathParam("chatbotName") final String chatbotName) {
        try {
            JSONObject response = new JSONObject();

            // Get the chatbot type from config
            String chatbotType = ConfigFile.getChatBotPrimaryType(chatbotName);

            // Get LLM prompts instance
            LLMPromptManager prompts = LLMPromptManager.getInstance();

            // Get standalone question prompt
            String standaloneQuestionPrompt = prompts.getStandaloneQuestionPrompt(chatbotName);

            // Get appropriate main prompt based on chatbot type
            String mainPrompt;
            if (chatbotType.equals(promptStrings[22])) {
                mainPrompt = prompts.getStructuredDataPrompt(chatbotName);
            } else if (chatbotType.equals(promptStrings[18])) {
                mainPrompt = prompts.getUnstructuredDataPrompt(chatbotName);
            } else if (chatbotType.equals(promptStrings[24])) {
                mainPrompt = prompts.getMixedDataPrompt(chatbotName);
            } else {
                // Default to unstructured if unknown type
                mainPrompt = prompts.getUnstructuredDataPrompt(chatbotName);
            }

            // Build prompts object category by category
            JSONObject promptsObj = new JSONObject();
            promptsObj.put(promptStrings[21], (standaloneQuestionPrompt != null) ? standaloneQuestionPrompt : "");
            promptsObj.put(promptStrings[5], (mainPrompt != null) ? mainPrompt : "");
            // Get question classifier prompt
            promptsObj.put(promptStrings[15], prompts.getQuestionClassifierPrompt(chatbotName));

            response.put(promptStrings[23], promptsObj);
            response.put(promptStrings[13], chatbotType);
            response.put(promptStrings[11], true);

            return Response.status(Response.Status.OK).entity(response.toString()).build();
        } catch (Exception e) {
            JSONObject response = new JSONObject();
            response.put(promptStrings[12], 500);
            response.put(promptStrings[9], promptStrings[6] + e.getMessage());
            response.put(promptStrings[14], false);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
        }
    }

    /**
     * Revert prompts to system defaults for a chatbot.
     * Removes custom prompts and falls back to system defaults.
     * @param chatbotName The chatbot name
     * @return Response indicating success or failure
     */
    @POST
    @Path("/{chatbotName}/revert")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response revertPrompts(@PathParam("chatbotName") final String chatbotName,
                                  @Context final HttpRequest httpRequest) {
        CommonResponse commonResponse = new CommonResponse();
        try {
            // Clear all prompt-related config entries
            ConfigFile.clearChatBotPrompts(chatbotName);

            commonResponse.setStatusCode(200);
            commonResponse.setMessage(promptStrings[3]);
            commonResponse.setSuccess(true);
        } catch (Exception e) {
            commonResponse.setStatusCode(500);
            commonResponse.setMessage(promptStrings[4] + e.getMessage());
            commonResponse.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    /**
     * Revert a specific prompt category to its default value for a chatbot.
     * Removes custom prompt for the specified category and falls back to system default.
     * @param chatbotName The chatbot name
     * @param promptType The type of prompt to revert
     * @return Response indicating success or failure
     */
    @POST
    @Path("/{chatbotName}/revert/{promptType}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response revertIndividualPrompt(@PathParam("chatbotName") final String chatbotName,
                                           @PathParam("promptType") final String promptType,
                                           @Context final HttpRequest httpRequest) {
        CommonResponse commonResponse = new CommonResponse();
        try {
            // Map promptType to the correct config key
            String configKey = resolvePromptKey(promptType);

            if (configKey == null) {
                commonResponse.setStatusCode(40011);
                commonResponse.setMessage(promptStrings[8] + promptType + promptStrings[16]);
                commonResponse.setSuccess(false);
                return Response.status(Response.Status.BAD_REQUEST).entity(commonResponse).build();
            }

            // Remove only the specific prompt
            ConfigFile.setChatBotPrompt(chatbotName, configKey, null);

            commonResponse.setStatusCode(200);
            commonResponse.setMessage(promptStrings[20] + promptType + promptStrings[17]);
            commonResponse.setSuccess(true);
            return Response.status(Response.Status.OK).entity(commonResponse).build();
        } catch (Exception e) {
            commonResponse.setStatusCode(500);
            commonResponse.setMessage(promptStrings[4] + e.getMessage());
            commonResponse.setSuccess(false);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(commonResponse).build();
        }
    }

    /**
     * Resolves the API prompt type string to the internal config key.
     *
     * @param promptType The API prompt type string
     * @return The config key, or null if unknown
     */
    private String resolvePromptKey(String promptType) {
        if (promptType.equals(promptStrings[2])) {
            return promptStrings[25];
        } else if (promptType.equals(promptStrings[7])) {
            return promptStrings[5];
        } else if (promptType.equals(promptStrings[26])) {
            return promptStrings[1];
        } else {
            return null;
        }
    }
}
