/*
 * Transcribes an uploaded audio body to text through the active LLM provider. transcribe first
 * checks the body size. It then requires the provider to implement MultimodalInputProvider and
 * passes it the audio, mime type, model and token limit. Every outcome is a JSON map with a
 * success flag and either the text or an error message.
 */
package com.dalteria.api.web.ui;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMPlatform;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.chatbot.MultimodalInputProvider;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

/** Voice search: transcribes recorded audio (the request body) to the query text with the active LLM provider. */
@Path("v2/api/speech")
public class SpeechService {

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. The check applies to the body after it has been read
	 * into memory.
	 */
	static final int MAX_AUDIO_BYTES = 10 * 1024 * 1024;
	private static final SBLogger logger = LogManager.getLogger(SpeechService.class.getName());

	@POST
	@Path("transcribe")
	@Consumes({ "audio/*", MediaType.APPLICATION_OCTET_STREAM })
	@Produces(MediaType.APPLICATION_JSON)
	public Response transcribe(byte[] audio, @HeaderParam(HttpHeaders.CONTENT_TYPE) String mimeType,
			@QueryParam("model") String model, @DefaultValue("256") @QueryParam("maxTokens") int maxTokens) {
		// A missing or empty body gives 400 before any provider is looked up.
		if (audio == null || audio.length == 0) {
			return error(Response.Status.BAD_REQUEST, "No audio");
		}
		// Exactly MAX_AUDIO_BYTES is still accepted; one byte more gives 413.
		if (audio.length > MAX_AUDIO_BYTES) {
			return error(Response.Status.REQUEST_ENTITY_TOO_LARGE, "Audio larger than " + MAX_AUDIO_BYTES + " bytes");
		}
		LLMPlatform provider = LLMService.getInstance().getProvider();
		// The pattern match both tests and casts the provider. A provider that cannot take audio
		// gives 501.
		if (!(provider instanceof MultimodalInputProvider speech)) {
			return error(Response.Status.NOT_IMPLEMENTED, "The active LLM provider does not transcribe audio");
		}
		try {
			// Without a Content-Type header the audio is declared as audio/wav. model may be null,
			// and maxTokens defaults to 256 through the annotation.
			String text = speech.transcribeAudio(audio, mimeType == null ? "audio/wav" : mimeType, model, maxTokens);
			// A null result becomes an empty text, and surrounding blanks are trimmed. This also
			// keeps null out of Map.of, which does not accept null values.
			return Response.ok(Map.of("success", true, "text", text == null ? "" : text.trim())).build();
		} catch (LLMServiceException e) {
			logger.error("Transcription failed: " + e.getMessage(), e);
			// Provider failures are logged with their stack trace and answered with 502 carrying
			// the exception message.
			return error(Response.Status.BAD_GATEWAY, e.getMessage());
		}
	}

	private static Response error(Response.Status status, String message) {
		return Response.status(status).entity(Map.of("success", false, "error", message)).build();
	}
}
