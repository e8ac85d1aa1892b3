package com.dalteria.searchai.assist;

import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMPromptManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@Path("/v1/searchai-assist/prompts")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SearchAIAssistPromptsService {
	
	private static SBLogger logger;
	private static final String[] strings;

	// XOR masks applied by position within each packed chunk
	private static final int[] CHUNK_MASKS = {46, 56, 103, 32, 35, 115, 102};

	static {
		String[] decoded = new String[28];
		int count = unpack("", '\u0007', 66, decoded, 0);
		unpack("", '\u0019', 71, decoded, count);
		strings = decoded;
		logger = LogManager.getLogger(strings[10]);
	}

	/**
	 * Decodes a packed string into chunks; after the first chunk, each chunk length
	 * is read from the character preceding it.
	 */
	private static int unpack(String packed, char firstLength, int key, String[] target, int count) {
		int length = packed.length();
		char chunkLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ CHUNK_MASKS[i % 7]));
			}
			target[count++] = new String(chars).intern();
			if ((pos += chunkLength) >= length) {
				return count;
			}
			chunkLength = packed.charAt(pos);
		}
	}

	// Request body for updating prompts
	public static class SearchAIAssistPromptsRequest {
		private Map<String, String> prompts;
		
		public Map<String, String> getPrompts() { return prompts; }
		public void setPrompts(Map<String, String> prompts) { this.prompts = prompts; }
	}

	
	/**
	 * Get current SearchAI Assist prompts
	 */
	@GET
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response getPrompts(@Context HttpHeaders headers) {
		try {
			// Get defaults from LLMPromptManager
			LLMPromptManager promptManager = LLMPromptManager.getInstance();

			Map<String, Object> result = new HashMap<>();

			Map<String, String> customPrompts = new HashMap<>();
			String[] promptTypes = {strings[27], strings[25], strings[14], strings[24], strings[15]};
			for (String promptType : promptTypes) {
				customPrompts.put(strings[21] + promptType, promptManager.getSearchAIAssistPromptWithDefaults(promptType));
			}

			// Then add config file properties that are not already present
			Properties props = com.dalteria.index.ConfigFile.getSearchAIAssistPrompts();
			for (String key : props.stringPropertyNames()) {
				if (!customPrompts.containsKey(key)) {
					customPrompts.put(key, props.getProperty(key));
				}
			}

			result.put(strings[8], true);
			result.put(strings[19], customPrompts);

			return Response.ok(result).build();

		} catch (Exception e) {
			logger.error(strings[22], e);
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put(strings[8], false);
			errorResponse.put(strings[11], strings[16] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorResponse).build();
		}
	}

	/**
	 * Update SearchAI Assist prompts
	 */
	@PUT
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updatePrompts(
			SearchAIAssistPromptsService.SearchAIAssistPromptsRequest request,
			@Context HttpHeaders headers) {
		try {
			if (request == null || request.getPrompts() == null || request.getPrompts().isEmpty()) {
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put(strings[0], false);
				errorResponse.put(strings[3], strings[17]);
				return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).build();
			}

			for (Map.Entry<String, String> entry : request.getPrompts().entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				if (value != null && !value.trim().isEmpty()) {
					// Write directly to ConfigFile for global storage
					com.dalteria.index.ConfigFile.setSearchAIAssistPrompt(key, value);
				}
			}

			Map<String, Object> result = new HashMap<>();
			result.put(strings[8], true);
			result.put(strings[1], strings[7]);
			return Response.ok(result).build();

		} catch (Exception e) {
			logger.error(strings[20], e);
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put(strings[8], false);
			errorResponse.put(strings[11], strings[2] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorResponse).build();
		}
	}

	/**
	 * Revert individual prompt to default
	 */
	@POST
	@Path("/revert/{promptType}")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response revertIndividualPrompt(@PathParam("promptType") String promptType, @Context HttpHeaders headers) {
		try {
			if (promptType == null || promptType.trim().isEmpty()) {
				Map<String, Object> errorResponse = new HashMap<>();
				errorResponse.put(strings[8], false);
				errorResponse.put(strings[11], strings[9]);
				return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).build();
			}

			// Revert the prompt in the config file
			com.dalteria.index.ConfigFile.revertSearchAIAssistPrompt(promptType);
			
			Map<String, Object> result = new HashMap<>();
			result.put(strings[8], true);
			result.put(strings[4], strings[6] + promptType + strings[23]);
			return Response.ok(result).build();

		} catch (Exception e) {
			logger.error(strings[5] + promptType, e);
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put(strings[8], false);
			errorResponse.put(strings[11], strings[26] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorResponse).build();
		}
	}
	
	/**
	 * Revert all prompts to default
	 */
	@POST
	@Path("/revert")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response revertPrompts(@Context HttpHeaders headers) {
		try {
			// Clear all SearchAI Assist prompts from the config file
			com.dalteria.index.ConfigFile.clearSearchAIAssistPrompts();
			
			Map<String, Object> result = new HashMap<>();
			result.put(strings[8], true);
			result.put(strings[4], strings[12]);
			return Response.ok(result).build();
			
		} catch (Exception e) {
			logger.error(strings[18], e);
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put(strings[8], false);
			errorResponse.put(strings[11], strings[13] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorResponse).build();
		}
	}
	
	/**
	 * Revert all prompts to default (legacy endpoint)
	 */
	@POST
	@Path("/revert-prompts")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response revertPromptsLegacy(@Context HttpHeaders headers) {
		// Delegate to the main revert method
		return revertPrompts(headers);
	}
}
