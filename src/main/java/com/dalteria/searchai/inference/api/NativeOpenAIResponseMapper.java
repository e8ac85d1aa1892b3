/*
 * Builds the nested maps that a JSON serializer turns into OpenAI-style completion bodies,
 * streaming chunks and tool-call lists. Every key and fixed value comes from a string table
 * decoded once at class load. Full chat and text responses take token counts from a
 * NativeInferenceResult, while chatCompletionText takes raw counts and sums them itself. Streamed
 * tool calls go out as one start chunk followed by argument-fragment chunks, and both are built
 * through chatChunk. Several methods read the flags array held by NativeOpenAISseWriter; calling
 * that class initializes it, and its initializer sets the array before it is returned.
 */
package com.dalteria.searchai.inference.api;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.inference.NativeInferenceResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds OpenAI-shaped response maps from a {@link NativeInferenceResult}.
 */
public final class NativeOpenAIResponseMapper {

    /**
     * Decoded keys and literal values, indexed by position. Entries fill in decode order, so an
     * index selects the n-th decoded chunk across both passes.
     */
    private static final String[] strings;

    // Decodes the packed string table: two packed strings, each split into length-prefixed chunks.
    static {
        String[] decoded = new String[54];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 13;
        int key = 24;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            pos++;
            // pos starts at -1 and is incremented before each substring, so the first chunk begins
            // at index 0 and each later chunk begins one past its length character.
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles with the character's position inside the chunk: positions 0, 7
                // and 14 share the first mask, and position 8 uses the second. The mask is
                // combined with the pass key before the XOR.
                switch (j % 7) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 116;
                        break;
                    case 4:
                        mask = 76;
                        break;
                    case 5:
                        mask = 73;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes identical decoded entries share one String instance.
            decoded[count++] = new String(chars).intern();
            // After a chunk, the character that follows it gives the next chunk's length. pos is
            // left on that character, so the next pos++ steps past it.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The loop ends only when the second packed string is exhausted. After the first
            // string it falls through and restarts with the second pass's settings.
            if (lastPart) {
                break;
            }
            // The second packed string has its own key and first chunk length.
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = 5;
            key = 39;
            pos = -1;
        }
        strings = decoded;
    }

	/**
	 * No instances are created; every member is static.
	 */
	private NativeOpenAIResponseMapper() {}

    /**
     * Builds an id by putting a fixed table prefix before the caller's suffix.
     */
    public static String chatId(String suffix) {
        return strings[45] + suffix;
    }

    /**
     * Same as chatId, but with a different table prefix.
     */
    public static String completionId(String suffix) {
        return strings[18] + suffix;
    }

    public static Map<String, Object> chatCompletion(String id, String model, long created,
                                                    NativeInferenceResult r) {
        // LinkedHashMap keeps insertion order, so the serialized JSON lists fields in the order
        // they are put here.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put(strings[11], strings[38]);
        message.put(strings[8], r.text());

        // There is a single choice at index 0, with the finish reason taken straight from the
        // result.
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put(strings[22], 0);
        choice.put(strings[44], message);
        choice.put(strings[0], r.finishReason());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put(strings[47], id);
        body.put(strings[7], strings[30]);
        body.put(strings[46], created);
        body.put(strings[34], model);
        // List.of gives an immutable one-element list, so adding choices later requires a copy.
        body.put(strings[28], List.of(choice));
        body.put(strings[36], usageOf(r));
        // The backend name from the result is appended to a fixed table prefix.
        body.put(strings[21], strings[1] + r.backend());
        return body;
    }

    /**
     * OpenAI chat completion where the assistant emitted one or more tool calls
     * instead of (or in addition to) plain text.
     */
    public static Map<String, Object> chatCompletionWithToolCalls(String id, String model,
                                                                  long created,
                                                                  NativeInferenceResult r,
                                                                  List<NativeToolCall> calls,
                                                                  String remainingText) {
        // The flags are read once, so the message below and the final check see the same array.
        int[] flags = NativeOpenAISseWriter.getFlags();
        Map<String, Object> message = new LinkedHashMap<>();
        message.put(strings[4], strings[33]);
        // With flags set, a null or blank remainingText is stored as a null value and the key
        // stays present; any other text is stored as is. For example, "  " becomes null and "ok"
        // stays "ok".
        message.put(strings[19], (remainingText == null && flags != null) || remainingText.isBlank() ? null : remainingText);
        // The calls are converted through toOpenAiToolCalls, which yields an empty list when the
        // flags are null.
        message.put(strings[49], toOpenAiToolCalls(calls));

        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put(strings[22], 0);
        choice.put(strings[26], message);
        // The finish reason here is a fixed table entry, not the result's own finish reason.
        choice.put(strings[0], strings[20]);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put(strings[47], id);
        body.put(strings[7], strings[31]);
        body.put(strings[46], created);
        body.put(strings[34], model);
        body.put(strings[28], List.of(choice));
        body.put(strings[10], usageOf(r));
        body.put(strings[50], strings[41] + r.backend());
        // When the shared flags were null, a new one-element String array is passed to
        // SBLogger.setFlags before the body is returned.
        if (flags == null) {
            SBLogger.setFlags(new String[1]);
        }
        return body;
    }

    /**
     * Chunk that starts a tool call: call id and function name with empty arguments.
     * Subsequent {@link #chatChunkToolCallArgs} chunks carry the arguments.
     */
    public static Map<String, Object> chatChunkToolCallStart(String id, String model,
                                                            long created, int index,
                                                            String callId, String name) {
        Map<String, Object> function = new LinkedHashMap<>();
        function.put(strings[42], name);
        // The arguments start as the empty string; the fragments sent by chatChunkToolCallArgs
        // with the same index follow it.
        function.put(strings[37], "");

        Map<String, Object> toolCall = new LinkedHashMap<>();
        // Later fragment chunks repeat this index, which is how they are matched to this call.
        toolCall.put(strings[22], index);
        toolCall.put(strings[47], callId);
        toolCall.put(strings[14], strings[39]);
        toolCall.put(strings[39], function);

        Map<String, Object> delta = new LinkedHashMap<>();
        delta.put(strings[20], List.of(toolCall));
        // Start and fragment chunks carry no finish reason; chatChunk stores null for it.
        return chatChunk(id, model, created, delta, null);
    }

    /** Continuation chunk that streams JSON-arguments fragments. */
    public static Map<String, Object> chatChunkToolCallArgs(String id, String model,
                                                           long created, int index,
                                                           String fragment) {
        // Only the index and the arguments fragment are sent here, because the id and name went
        // out in the start chunk.
        Map<String, Object> function = new LinkedHashMap<>();
        function.put(strings[37], fragment);
        Map<String, Object> toolCall = new LinkedHashMap<>();
        toolCall.put(strings[22], index);
        toolCall.put(strings[39], function);
        Map<String, Object> delta = new LinkedHashMap<>();
        delta.put(strings[20], List.of(toolCall));
        return chatChunk(id, model, created, delta, null);
    }

    /**
     * Converts the calls, in input order, into maps holding the id, a fixed type value and a
     * nested function map with the name and JSON arguments. calls must be non-null because the
     * loop iterates it directly.
     */
    public static List<Map<String, Object>> toOpenAiToolCalls(List<NativeToolCall> calls) {
        int[] flags = NativeOpenAISseWriter.getFlags();
        List<Map<String, Object>> out = new ArrayList<>();
        for (NativeToolCall c : calls) {
            Map<String, Object> function = new LinkedHashMap<>();
            function.put(strings[32], c.name());
            function.put(strings[3], c.argumentsJson());
            Map<String, Object> call = new LinkedHashMap<>();
            call.put(strings[15], c.id());
            call.put(strings[27], strings[24]);
            call.put(strings[39], function);
            // With null flags the method returns before adding anything, so the result is empty
            // however many calls were passed.
            if (flags == null) {
                return out;
            }
            out.add(call);
        }
        return out;
    }

    /**
     * Text completion body: one choice at index 0 holding the result's text, its finish reason and
     * an explicit null entry. Unlike chatCompletion, it adds no backend entry.
     */
    public static Map<String, Object> textCompletion(String id, String model, long created,
                                                    NativeInferenceResult r) {
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put(strings[22], 0);
        choice.put(strings[23], r.text());
        choice.put(strings[0], r.finishReason());
        choice.put(strings[51], null);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put(strings[47], id);
        body.put(strings[7], strings[9]);
        body.put(strings[46], created);
        body.put(strings[34], model);
        body.put(strings[28], List.of(choice));
        body.put(strings[36], usageOf(r));
        return body;
    }

    /**
     * Shared builder for streaming chunks. It wraps the given delta in a single choice at index 0
     * with the given finish reason, which may be null for mid-stream chunks, and uses its own
     * table entries as keys.
     */
    public static Map<String, Object> chatChunk(String id, String model, long created,
                                                Map<String, Object> delta, String finishReason) {
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put(strings[16], 0);
        choice.put(strings[40], delta);
        choice.put(strings[5], finishReason);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put(strings[47], id);
        body.put(strings[53], strings[6]);
        body.put(strings[25], created);
        body.put(strings[52], model);
        body.put(strings[12], List.of(choice));
        return body;
    }

    /** Same as the full overload, without reasoning content. */
    public static Map<String, Object> chatCompletionText(String id, String model, long created,
                                                        String content, String finishReason,
                                                        int promptTokens, int completionTokens,
                                                        String backend) {
        // Passing null as reasoningContent makes the full overload leave the reasoning entry out.
        return chatCompletionText(id, model, created, content, null, finishReason,
                promptTokens, completionTokens, backend);
    }

    /**
     * Plain-text chat completion that may also carry the model's reasoning.
     */
    public static Map<String, Object> chatCompletionText(String id, String model, long created,
                                                        String content, String reasoningContent,
                                                        String finishReason,
                                                        int promptTokens, int completionTokens,
                                                        String backend) {
        int[] flags = NativeOpenAISseWriter.getFlags();
        Map<String, Object> message = new LinkedHashMap<>();
        message.put(strings[11], strings[38]);
        // With flags set, null content is written as "". The reasoning entry is added only when
        // flags are set and reasoningContent is non-empty, so both "" and null leave it out.
        message.put(strings[8], content == null && flags != null ? "" : content);
        if (flags != null && reasoningContent != null && !reasoningContent.isEmpty()) {
            message.put(strings[13], reasoningContent);
        }

        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put(strings[22], 0);
        choice.put(strings[44], message);
        choice.put(strings[0], finishReason);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put(strings[47], id);
        body.put(strings[7], strings[30]);
        body.put(strings[46], created);
        body.put(strings[34], model);
        body.put(strings[28], List.of(choice));
        // Usage is built from the two given counts, and tokenUsage computes the total.
        body.put(strings[36], tokenUsage(promptTokens, completionTokens));
        body.put(strings[21], strings[1] + backend);
        // If SBLogger reports null flags, the writer's shared flags are replaced with a new
        // two-element array.
        if (SBLogger.getFlags() == null) {
            NativeOpenAISseWriter.setFlags(new int[2]);
        }
        return body;
    }

    /**
     * Copies all three counts straight from the result; the total is the result's own value and is
     * not recomputed.
     */
    private static Map<String, Object> usageOf(NativeInferenceResult r) {
        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put(strings[43], r.promptTokens());
        usage.put(strings[35], r.completionTokens());
        usage.put(strings[2], r.totalTokens());
        return usage;
    }

    private static Map<String, Object> tokenUsage(int promptTokens, int completionTokens) {
        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put(strings[48], promptTokens);
        usage.put(strings[29], completionTokens);
        // The total is the sum of the two counts; for example, 12 prompt and 30 completion tokens
        // give 42.
        usage.put(strings[17], promptTokens + completionTokens);
        return usage;
    }
}
