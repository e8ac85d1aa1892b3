/*
 * Builds one chat request from several indexed documents. The instruction becomes the system
 * message, and the documents' titles and texts, numbered and capped in length, become the user
 * message, sent through the shared LLMService without streaming. Errors come back as JSON with
 * success false: 400 for no documents or no prompt, 404 when no document resolves, 502 when the
 * model call fails.
 */
package com.dalteria.searchai.assist;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.utils.SearchAIManager;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SearchAI Assist: runs an operation (summarise, compare, ... - a configured prompt) or a custom prompt over the
 * content of documents picked from the search results.
 */
@Path("/v1/searchai-assist")
public class SearchAIAssistService {

	/**
	 * Cap per document in characters, title included, so a request naming many documents still
	 * gives a bounded prompt.
	 */
	static final int MAX_DOCUMENT_CHARS = 8000;
	private static final SBLogger logger = LogManager.getLogger(SearchAIAssistService.class.getName());

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response assist(SearchAIAssistRequest request) {
		if (request == null || request.getDocuments() == null || request.getDocuments().isEmpty()) {
			return error(Response.Status.BAD_REQUEST, "documents are required");
		}
		// A non-blank custom prompt wins over the operation; otherwise the operation's configured
		// prompt is used, and a missing operation or prompt gives 400.
		String instruction = request.getCustomPrompt() != null && !request.getCustomPrompt().isBlank()
				? request.getCustomPrompt()
				: request.getOperation() == null ? null : SearchAIManager.getSearchAIAssistPrompt(request.getOperation());
		if (instruction == null || instruction.isBlank()) {
			return error(Response.Status.BAD_REQUEST, "No prompt for operation " + request.getOperation());
		}
		StringBuilder documents = new StringBuilder();
		int n = 0;
		for (DocumentReference ref : request.getDocuments()) {
			String text = content(ref);
			if (text != null) {
				// Documents are numbered among the found ones only: with three references and the
				// second missing, the prompt holds Document 1 and Document 2. The url, when given,
				// follows the number.
				documents.append("Document ").append(++n).append(ref.getUrl() == null ? "" : " (" + ref.getUrl() + ")")
						.append(":\n").append(text.length() > MAX_DOCUMENT_CHARS ? text.substring(0, MAX_DOCUMENT_CHARS) : text)
						.append("\n\n");
			}
		}
		if (n == 0) {
			return error(Response.Status.NOT_FOUND, "None of the documents was found");
		}
		// LinkedHashMap keeps model before messages; the model is set only when one is configured
		// for assist.
		Map<String, Object> body = new LinkedHashMap<>();
		String model = SearchAIManager.getSearchAIAssistTextModel();
		if (model != null) {
			body.put("model", model);
		}
		body.put("messages", List.of(Map.of("role", "system", "content", instruction),
				Map.of("role", "user", "content", documents.toString())));
		try {
			String answer = LLMService.getInstance().chat(body, false);
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("success", true);
			result.put("operation", request.getOperation());
			// The count of documents found, not of references sent.
			result.put("documents", n);
			result.put("response", answer == null ? "" : answer.trim());
			return Response.ok(result).build();
		} catch (LLMServiceException e) {
			logger.error("SearchAI Assist failed: " + e.getMessage(), e);
			return error(Response.Status.BAD_GATEWAY, e.getMessage());
		}
	}

	/** Text of the referenced document in its collection (by uid, else by url), or null. */
	private static String content(DocumentReference ref) {
		if (ref == null || ref.getCollection() == null) {
			return null;
		}
		String key = ref.getCollection().trim();
		CollectionManager manager = CollectionManager.getInstance();
		// An all-digit key is a collection id, anything else a name: "42" looks up id 42, "news"
		// the name. The isEmpty check keeps a blank key away from parseInt, since allMatch is true
		// when there are no characters.
		Collection c = key.chars().allMatch(Character::isDigit) && !key.isEmpty()
				? manager.getCollection(Integer.parseInt(key)) : manager.getCollection(key);
		if (c == null) {
			return null;
		}
		// uid wins; url is only used to find the uid when uid is null.
		String uid = ref.getUid() != null ? ref.getUid() : ref.getUrl() == null ? null : c.getDocumentUid(ref.getUrl());
		Map<String, Object> doc = uid == null ? null : c.getDocumentStatus(uid);
		if (doc == null) {
			return null;
		}
		Object title = doc.get("title");
		// Text is content, falling back to description, with the title on a line above it.
		Object text = doc.getOrDefault("content", doc.get("description"));
		return (title == null ? "" : title + "\n") + (text == null ? "" : text);
	}

	private static Response error(Response.Status status, String message) {
		return Response.status(status).entity(Map.of("success", false, "error", message)).build();
	}
}
