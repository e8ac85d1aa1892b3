/*
 * Serves the OpenAI-style endpoints: each call first checks the private key, then picks a native
 * provider from the body's provider field and checks any requested model name. A chat request goes
 * down one of four paths: the server-side MCP tool loop when server_tools or mcp_servers is
 * present, client tools when tools is a non-empty list, live token streaming, or a single blocking
 * result. Replies are built by NativeOpenAIResponseMapper, and exceptions thrown before a response
 * exists are turned into error responses by failure. A streamed reply always writes the role chunk
 * first, then deltas, a final chunk with the finish reason, and the done marker.
 */
package com.dalteria.searchai.api;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.inference.NativeInferenceException;
import com.dalteria.searchai.inference.NativeInferenceHealth;
import com.dalteria.searchai.inference.NativeInferenceResult;
import com.dalteria.searchai.inference.NativeTokenCallback;
import com.dalteria.searchai.inference.SearchAINativeProvider;
import com.dalteria.searchai.inference.api.NativeOpenAIErrorMapper;
import com.dalteria.searchai.inference.api.NativeOpenAIResponseMapper;
import com.dalteria.searchai.inference.api.NativeOpenAISseWriter;
import com.dalteria.searchai.inference.api.NativeParsedOutput;
import com.dalteria.searchai.inference.api.NativeToolCall;
import com.dalteria.searchai.inference.api.NativeToolCallParser;
import com.dalteria.searchai.inference.api.NativeToolMessageNormalizer;
import com.dalteria.searchai.inference.api.NativeToolPromptRenderer;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

/**
 * OpenAI-compatible REST API over the native inference runtime: chat completions (plain, streamed as SSE, with
 * client-side tool calls or with the server-side MCP tool loop), text completions, the model list and health.
 *
 * Security: every operation requires the private key, as SB-PKEY header or as an Authorization bearer token.
 */
@Path("/v2/api/ai/native/v1")
public class SearchAINativeOpenAICompatibleService extends BaseWinkAPIController {
    private static final SBLogger logger = LogManager.getLogger(SearchAINativeOpenAICompatibleService.class.getName());
    static final String SSE = "text/event-stream";
    /** Body keys that switch a chat request to the server-side tool loop. */
    static final String SERVER_TOOLS = "server_tools";
    static final String MCP_SERVERS = "mcp_servers";
    static final String MAX_TOOL_ITERATIONS = "max_tool_iterations";
    private static final int DEFAULT_TOOL_ITERATIONS = 5;

    @POST
    @Path("/chat/completions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, SSE})
    public Response chatCompletions(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey,
                                    @HeaderParam("Authorization") String authorization) {
        // authorize returns null when the key is accepted; any other value is the error response
        // to send back.
        Response denied = authorize(apiKey, authorization);
        if (denied != null) return denied;
        // Rejects a missing body, a messages value that is not a list, and an empty list.
        if (body == null || !(body.get("messages") instanceof List<?> messages) || messages.isEmpty()) {
            return NativeOpenAIErrorMapper.badRequest("messages must be a non-empty array");
        }
        SearchAINativeProvider provider = SearchAINativeProvider.forProviderKey(stringOf(body.get("provider")));
        if (provider == null) return NativeOpenAIErrorMapper.backendUnavailable("no native LLM provider is configured");
        String requested = stringOf(body.get("model"));
        // An absent or blank model name skips this check; resolve then decides which name is
        // echoed back in the reply.
        if (requested != null && !requested.isBlank() && !provider.models().isKnown(requested)) {
            return NativeOpenAIErrorMapper.modelNotFound(requested);
        }
        String model = provider.models().resolve(requested);
        // The random UUID without its hyphens is 32 hex characters, shared by every chunk of this
        // reply.
        String id = NativeOpenAIResponseMapper.chatId(UUID.randomUUID().toString().replace("-", ""));
        // Unix seconds, as the created field of the response expects.
        long created = System.currentTimeMillis() / 1000;
        // Accepts a JSON true or the string "true"; "TRUE" does not stream, since the string
        // comparison is case-sensitive.
        boolean stream = Boolean.TRUE.equals(body.get("stream")) || "true".equals(String.valueOf(body.get("stream")));
        // A top-level copy, so the put and remove calls in clientTools leave the map the framework
        // passed in unchanged.
        Map<String, Object> request = new LinkedHashMap<>(body);
        try {
            // Tested first, so a body that has both tools and server_tools takes the server loop.
            if (request.containsKey(SERVER_TOOLS) || request.containsKey(MCP_SERVERS)) {
                return serverToolLoop(provider, request, id, model, created, stream);
            }
            if (request.get("tools") instanceof List<?> tools && !tools.isEmpty()) {
                return clientTools(provider, request, id, model, created, stream);
            }
            if (stream) {
                // The lambda runs only when the framework writes the response body after this
                // method returns, so this try block never sees its errors; streamChat handles them
                // itself.
                return sse(writer -> streamChat(provider, request, writer, id, model, created));
            }
            NativeInferenceResult result = provider.chatResult(request);
            // Splits a leading think block off the text, so reasoning and answer go out in
            // separate fields.
            SearchAINativeProvider.ThinkSplit split = SearchAINativeProvider.splitLeadingThink(result.text());
            return Response.ok(NativeOpenAIResponseMapper.chatCompletionText(id, model, created, split.answer(),
                    split.reasoning(), result.finishReason(), result.promptTokens(), result.completionTokens(),
                    result.backend())).build();
        } catch (Exception e) {
            return failure(provider, e);
        }
    }

    @POST
    @Path("/completions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response completions(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey,
                                @HeaderParam("Authorization") String authorization) {
        Response denied = authorize(apiKey, authorization);
        if (denied != null) return denied;
        // Only the presence of prompt is checked; the whole body, not a copy, goes to the provider
        // because nothing here changes it.
        if (body == null || body.get("prompt") == null) return NativeOpenAIErrorMapper.badRequest("prompt is required");
        SearchAINativeProvider provider = SearchAINativeProvider.forProviderKey(stringOf(body.get("provider")));
        if (provider == null) return NativeOpenAIErrorMapper.backendUnavailable("no native LLM provider is configured");
        String requested = stringOf(body.get("model"));
        if (requested != null && !requested.isBlank() && !provider.models().isKnown(requested)) {
            return NativeOpenAIErrorMapper.modelNotFound(requested);
        }
        try {
            NativeInferenceResult result = provider.completionResult(body);
            return Response.ok(NativeOpenAIResponseMapper.textCompletion(
                    NativeOpenAIResponseMapper.completionId(UUID.randomUUID().toString().replace("-", "")),
                    provider.models().resolve(requested), System.currentTimeMillis() / 1000, result)).build();
        } catch (Exception e) {
            return failure(provider, e);
        }
    }

    @GET
    @Path("/models")
    @Produces(MediaType.APPLICATION_JSON)
    public Response models(@HeaderParam("SB-PKEY") String apiKey, @HeaderParam("Authorization") String authorization) {
        Response denied = authorize(apiKey, authorization);
        if (denied != null) return denied;
        // Uses the provider for a null key, so the list does not depend on a provider field. With
        // no provider the reply is still 200 with an empty data list.
        SearchAINativeProvider provider = SearchAINativeProvider.forProviderKey(null);
        List<Map<String, Object>> data = new ArrayList<>();
        if (provider != null) {
            long created = System.currentTimeMillis() / 1000;
            for (String model : provider.models().knownModels()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", model);
                entry.put("object", "model");
                // Every entry gets the current time, the same for all models in this reply.
                entry.put("created", created);
                entry.put("owned_by", "searchai");
                data.add(entry);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("object", "list");
        out.put("data", data);
        return Response.ok(out).build();
    }

    @GET
    @Path("/health")
    @Produces(MediaType.APPLICATION_JSON)
    public Response health(@HeaderParam("SB-PKEY") String apiKey, @HeaderParam("Authorization") String authorization) {
        Response denied = authorize(apiKey, authorization);
        if (denied != null) return denied;
        SearchAINativeProvider provider = SearchAINativeProvider.forProviderKey(null);
        if (provider == null) return NativeOpenAIErrorMapper.backendUnavailable("no native LLM provider is configured");
        NativeInferenceHealth health = provider.health();
        // The status follows availability (200 or 503), and the health map is sent either way.
        return Response.status(health.available() ? 200 : 503).entity(health.toMap()).build();
    }

    // ---------------------------------------------------------------- chat variants

    /** Tools the client executes itself: the model's tool calls are returned as OpenAI tool_calls. */
    private Response clientTools(SearchAINativeProvider provider, Map<String, Object> request, String id,
                                 String model, long created, boolean stream) throws NativeInferenceException {
        // Only the list itself was checked by chatCompletions; its elements are assumed to be maps
        // here.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> tools = (List<Map<String, Object>>) request.get("tools");
        List<Map<String, Object>> messages = NativeToolMessageNormalizer.normalize((List<?>) request.get("messages"));
        // tool_choice defaults to "auto" when the body omits it. A null block leaves the
        // normalized messages without any added system text.
        String block = NativeToolPromptRenderer.systemBlock(tools, request.getOrDefault("tool_choice", "auto"));
        if (block != null) {
            // The existing system message is copied before it is edited. Content "Be brief"
            // becomes "Be brief", a blank line, then the block; blank or null content is replaced
            // by the block.
            if (!messages.isEmpty() && "system".equals(messages.get(0).get("role"))) {
                Map<String, Object> system = new LinkedHashMap<>(messages.get(0));
                Object text = system.get("content");
                system.put("content", text == null || text.toString().isBlank() ? block : text + "\n\n" + block);
                messages.set(0, system);
            } else {
                // Wrapped in a LinkedHashMap because Map.of gives an immutable map.
                messages.add(0, new LinkedHashMap<>(Map.of("role", "system", "content", block)));
            }
        }
        request.put("messages", messages);
        // The tools reach the model only as prompt text, so the provider receives no tools entry.
        request.remove("tools");
        NativeInferenceResult result = provider.chatResult(request);
        // Tool calls are read back out of the generated text, and the think split runs on the
        // parsed content.
        NativeParsedOutput parsed = NativeToolCallParser.parse(result.text());
        SearchAINativeProvider.ThinkSplit split = SearchAINativeProvider.splitLeadingThink(parsed.content());
        if (!stream) {
            if (parsed.hasToolCalls()) {
                return Response.ok(NativeOpenAIResponseMapper.chatCompletionWithToolCalls(id, model, created, result,
                        parsed.toolCalls(), split.answer())).build();
            }
            return Response.ok(NativeOpenAIResponseMapper.chatCompletionText(id, model, created, split.answer(),
                    split.reasoning(), result.finishReason(), result.promptTokens(), result.completionTokens(),
                    result.backend())).build();
        }
        // The whole reply already exists, so streaming only replays it as chunks: role, reasoning,
        // answer, then each call as a start chunk and an arguments chunk with its index i. The
        // final chunk says tool_calls whenever there is any call.
        return sse(writer -> {
            writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, delta("role", "assistant"), null));
            if (split.reasoning() != null) {
                writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, delta("reasoning_content", split.reasoning()), null));
            }
            if (!split.answer().isBlank()) {
                writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, delta("content", split.answer()), null));
            }
            List<NativeToolCall> calls = parsed.toolCalls();
            for (int i = 0; i < calls.size(); i++) {
                NativeToolCall call = calls.get(i);
                writer.writeChunk(NativeOpenAIResponseMapper.chatChunkToolCallStart(id, model, created, i, call.id(), call.name()));
                writer.writeChunk(NativeOpenAIResponseMapper.chatChunkToolCallArgs(id, model, created, i, call.argumentsJson()));
            }
            writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, Map.of(),
                    calls.isEmpty() ? result.finishReason() : "tool_calls"));
            writer.writeDone();
        });
    }

    /** Tools the server executes through MCP until the model answers. */
    private Response serverToolLoop(SearchAINativeProvider provider, Map<String, Object> request, String id,
                                    String model, long created, boolean stream) throws NativeInferenceException {
        // A positive Number is used as the limit, so 3 gives 3; 0, -1 or the string "3" fall back
        // to 5.
        int iterations = request.get(MAX_TOOL_ITERATIONS) instanceof Number n && n.intValue() > 0 ? n.intValue() : DEFAULT_TOOL_ITERATIONS;
        AgentExecutionContext ctx = AgentExecutionContext.forApiCall("openai-api", "OpenAI compatible API");
        // Runs the whole loop before returning; the streamed form below only replays its outcome.
        SearchAINativeServerToolLoop.Outcome outcome = SearchAINativeServerToolLoop.run(provider, request, ctx, iterations, logger);
        if (!stream) {
            return Response.ok(NativeOpenAIResponseMapper.chatCompletionText(id, model, created, outcome.content,
                    outcome.reasoning, outcome.finishReason, outcome.promptTokens, outcome.completionTokens,
                    outcome.backend)).build();
        }
        return sse(writer -> {
            writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, delta("role", "assistant"), null));
            if (outcome.reasoning != null) {
                writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, delta("reasoning_content", outcome.reasoning), null));
            }
            // The content goes out as a single delta, even when it is empty.
            writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, delta("content", outcome.content), null));
            writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, Map.of(), outcome.finishReason));
            writer.writeDone();
        });
    }

    /** Streams generated tokens as they arrive; a leading think block goes out as reasoning_content deltas. */
    private static void streamChat(SearchAINativeProvider provider, Map<String, Object> request,
                                   NativeOpenAISseWriter writer, String id, String model, long created) throws IOException {
        // Connects the provider's callbacks to this thread: get blocks until onComplete or onError
        // settles it.
        CompletableFuture<NativeInferenceResult> done = new CompletableFuture<>();
        ThinkRouter router = new ThinkRouter();
        // The role chunk is written before any token can arrive, so clients see it first.
        writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, delta("role", "assistant"), null));
        NativeTokenCallback callback = new NativeTokenCallback() {
            @Override
            public void onToken(String token) {
                router.accept(token, (field, text) -> send(writer, id, model, created, field, text, done));
            }

            @Override
            public void onComplete(NativeInferenceResult result) {
                // Held-back text is flushed before the future completes, so every delta is written
                // before the final chunk that follows get.
                router.finish((field, text) -> send(writer, id, model, created, field, text, done));
                done.complete(result);
            }

            @Override
            public void onError(Exception error) {
                done.completeExceptionally(error);
            }
        };
        try {
            // Whether or not this returns before generation ends, done.get below waits for the
            // callback's outcome.
            provider.chatStreamResult(request, callback);
            NativeInferenceResult result = done.get();
            writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, Map.of(), result.finishReason()));
        } catch (NativeInferenceException | ExecutionException e) {
            // Unwraps the ExecutionException so the log and the client get the provider's own
            // error message.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            logger.error("Native streaming generation failed: " + cause.getMessage(), cause);
            Map<String, Object> error = new LinkedHashMap<>();
            // The role chunk has already been written, so the status can no longer change; the
            // error is sent as one more data chunk instead.
            error.put("error", Map.of("message", String.valueOf(cause.getMessage()), "type", "server_error"));
            writer.writeChunk(error);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the done marker below is still written.
            Thread.currentThread().interrupt();
        }
        writer.writeDone();
    }

    private static void send(NativeOpenAISseWriter writer, String id, String model, long created,
                                          String field, String text, CompletableFuture<?> done) {
        // Empty pieces that ThinkRouter flushes produce no chunk.
        if (text.isEmpty()) return;
        // Locking the writer keeps chunks from concurrent callback calls from interleaving in the
        // stream.
        synchronized (writer) {
            try {
                writer.writeChunk(NativeOpenAIResponseMapper.chatChunk(id, model, created, delta(field, text), null));
            } catch (IOException e) {
                // A failed write completes the future exceptionally, so done.get throws and
                // streamChat ends with an error chunk.
                done.completeExceptionally(e);
            }
        }
    }

    /** Routes streamed text: content before a leading {@code <think>} block's end is reasoning. */
    static final class ThinkRouter {
        private static final String OPEN = "<think>";
        private static final String CLOSE = "</think>";
        private final StringBuilder buf = new StringBuilder();
        /**
         * Once the mode leaves 0 it never goes back, and it only ever moves from 1 to 2.
         */
        private int mode; // 0 undecided, 1 inside think, 2 answer

        void accept(String token, java.util.function.BiConsumer<String, String> emit) {
            buf.append(token);
            if (mode == 0) {
                // Leading whitespace is ignored when looking for the opening tag, and it is
                // dropped only when a think block is found.
                String s = buf.toString().stripLeading();
                // Waits while the text is whitespace or a strict prefix of <think>: "<th" holds,
                // and "<thx" decides for answer.
                if (s.isEmpty() || (s.length() < OPEN.length() && OPEN.startsWith(s))) return;
                mode = s.startsWith(OPEN) ? 1 : 2;
                if (mode == 1) {
                    buf.setLength(0);
                    buf.append(s.substring(OPEN.length()));
                }
            }
            if (mode == 1) {
                int end = buf.indexOf(CLOSE);
                if (end < 0) {
                    // Hold back what may be the start of the closing tag.
                    int keep = Math.min(buf.length(), CLOSE.length() - 1);
                    emit.accept("reasoning_content", buf.substring(0, buf.length() - keep));
                    buf.delete(0, buf.length() - keep);
                    return;
                }
                // Reasoning up to the tag is emitted, and the text after it, with leading
                // whitespace removed, falls through to be sent as content in the same call.
                emit.accept("reasoning_content", buf.substring(0, end));
                String rest = buf.substring(end + CLOSE.length()).stripLeading();
                buf.setLength(0);
                buf.append(rest);
                mode = 2;
            }
            // In answer mode, text is passed on as soon as it arrives; nothing is held.
            emit.accept("content", buf.toString());
            buf.setLength(0);
        }

        void finish(java.util.function.BiConsumer<String, String> emit) {
            // Text still undecided at the end, such as a lone "<thi", goes out as content, and an
            // unclosed think block as reasoning.
            if (buf.length() > 0) emit.accept(mode == 1 ? "reasoning_content" : "content", buf.toString());
            buf.setLength(0);
        }
    }

    // ---------------------------------------------------------------- helpers

    @FunctionalInterface
    interface SseBody {
        void write(NativeOpenAISseWriter writer) throws IOException;
    }

    private static Response sse(SseBody body) {
        // The writer is created only when the framework writes the body, around its output stream.
        StreamingOutput output = out -> body.write(new NativeOpenAISseWriter(out));
        // The headers ask clients and proxies not to cache or buffer the response, so each chunk
        // arrives as it is written.
        return Response.ok(output, SSE).header("Cache-Control", "no-cache").header("X-Accel-Buffering", "no").build();
    }

    private static Map<String, Object> delta(String field, String text) {
        // A LinkedHashMap accepts a null text, which Map.of would reject with an exception.
        Map<String, Object> delta = new LinkedHashMap<>();
        delta.put(field, text);
        return delta;
    }

    private static Response failure(SearchAINativeProvider provider, Exception e) {
        // A rejection, either thrown directly or as the cause, means the runtime is full; it is
        // answered as overloaded without being logged.
        if (e instanceof RejectedExecutionException || e.getCause() instanceof RejectedExecutionException) {
            return NativeOpenAIErrorMapper.overloaded();
        }
        logger.error("Native inference request failed: " + e.getMessage(), e);
        // Health is checked at failure time: an inference error while the backend is down is
        // reported as model unavailable, and any other failure as a generation failure.
        if (e instanceof NativeInferenceException && !provider.health().available()) {
            return NativeOpenAIErrorMapper.modelUnavailable(e.getMessage());
        }
        return NativeOpenAIErrorMapper.generationFailed(String.valueOf(e.getMessage()));
    }

    Response authorize(String apiKey, String authorization) {
        String key = apiKey;
        // The SB-PKEY header wins; the bearer token is used only when that header is absent or
        // blank. The "Bearer " prefix matches ignoring case, so "bearer abc " yields "abc".
        if ((key == null || key.isBlank()) && authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            key = authorization.substring(7).trim();
        }
        if (key == null || !checkPKHeader(key)) {
            logger.info("Unauthorized native OpenAI API request");
            return NativeOpenAIErrorMapper.unauthorized();
        }
        return null;
    }

    private static String stringOf(Object value) {
        // Any value becomes its string form, so a numeric model 7 is looked up as "7".
        return value == null ? null : value.toString();
    }
}
