/*
 * Builds JAX-RS error responses for the agent API. Most factory methods fill a LinkedHashMap whose
 * keys come from a static string table by index, take the HTTP status from an AgentErrorCode or
 * LLMErrorCode, and return a built Response. fromException sends each exception to the LLM,
 * invalid-request, execution-failed, message-classified or internal-error branch. Every method
 * reads one static current tag shared by all callers: the static initializer sets it to null,
 * which selects the full paths, and a non-null tag shortens or changes most of them. The create
 * overload that takes extra fields may set that tag to an empty string.
 */
package com.dalteria.searchai.agents.api;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMErrorCode;
import com.dalteria.searchai.chatbot.LLMServiceException;

import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentErrorResponse
{
    /**
     * Holds the 27 strings used as map keys and message parts, filled once by the static
     * initializer; methods index it directly, so every index must stay below 27.
     */
    private static final String[] messageTable;
    /**
     * One static value seen by all threads, so a single setCurrentTag call changes the behavior of
     * every method for every caller.
     */
    private static String currentTag;
    
    /**
     * With no tag, an LLMServiceException goes to fromLLMException, an IllegalArgumentException
     * becomes INVALID_REQUEST (400) and an IllegalStateException becomes EXECUTION_FAILED (500);
     * any other exception is classified by its message, and a null message or an UNKNOWN_ERROR
     * result falls through to INTERNAL_ERROR.
     */
    public static Response fromException(final Exception e) {
        String errorMessage = null;
        final String previousTag = getCurrentTag();
        // When a tag is set this first check is kept, so an LLMServiceException gets
        // EXECUTION_FAILED instead of its own response.
        boolean matched = e instanceof LLMServiceException;
        if (previousTag == null) {
            if (matched) {
                return fromLLMException((LLMServiceException)e);
            }
            if (e instanceof IllegalArgumentException) {
                return create(AgentErrorCode.INVALID_REQUEST, e.getMessage());
            }
            // Reusing the flag lets the single check below handle IllegalStateException on the
            // no-tag path.
            matched = e instanceof IllegalStateException;
        }
        if (matched) {
            return create(AgentErrorCode.EXECUTION_FAILED, e.getMessage());
        }
        errorMessage = e.getMessage();
        // With a tag set the message is classified even when null, and the resulting code is used
        // even when it is UNKNOWN_ERROR.
        if (previousTag != null || errorMessage != null) {
            final LLMErrorCode code = LLMErrorCode.fromErrorMessage(errorMessage, null);
            if (previousTag != null || code != LLMErrorCode.UNKNOWN_ERROR) {
                return fromLLMErrorCode(code, errorMessage);
            }
        }
        return create(AgentErrorCode.INTERNAL_ERROR, e.getMessage());
    }
    
    /**
     * Starts from the map the exception builds, adds one fixed entry and uses the exception's own
     * HTTP status; toErrorResponse must return a mutable map, or the put throws
     * UnsupportedOperationException.
     */
    public static Response fromLLMException(final LLMServiceException e) {
        final Map<String, Object> errorResponse = e.toErrorResponse();
        errorResponse.put(AgentErrorResponse.messageTable[4], AgentErrorResponse.messageTable[13]);
        return Response.status(e.getHttpStatus()).entity(errorResponse).build();
    }
    
    /**
     * Same shape as fromLLMException, but the map comes from toErrorResponse(details) on the code
     * and the status from the code.
     */
    public static Response fromLLMErrorCode(final LLMErrorCode errorCode, final String details) {
        final Map<String, Object> errorResponse = errorCode.toErrorResponse(details);
        errorResponse.put(AgentErrorResponse.messageTable[4], AgentErrorResponse.messageTable[22]);
        return Response.status(errorCode.getHttpStatus()).entity(errorResponse).build();
    }
    
    /**
     * Builds an insertion-ordered map of a false flag, the code, the code's message and a fixed
     * entry; with no tag, details are added only when non-null and non-empty, and the status is
     * the code's HTTP status.
     */
    public static Response create(final AgentErrorCode errorCode, final String details) {
        final String previousTag = getCurrentTag();
        final LinkedHashMap<String, Object> errorMap = new LinkedHashMap<String, Object>();
        errorMap.put(AgentErrorResponse.messageTable[6], false);
        errorMap.put(AgentErrorResponse.messageTable[1], errorCode.getCode());
        errorMap.put(AgentErrorResponse.messageTable[17], errorCode.getMessage());
        errorMap.put(AgentErrorResponse.messageTable[11], AgentErrorResponse.messageTable[26]);
        final int status;
        // With a tag set, details are never added and the status is 1 for empty details or 0
        // otherwise; details must be non-null on this path.
        if (previousTag != null) {
            status = details.isEmpty() ? 1 : 0;
        }
        else {
            if (details != null && !details.isEmpty()) {
                errorMap.put(AgentErrorResponse.messageTable[7], details);
            }
            status = errorCode.getHttpStatus();
        }
        return Response.status(status).entity(errorMap).build();
    }
    
    /**
     * The extra fields are added after the standard entries, so a key they share replaces that
     * entry's value while keeping its position. With no tag, a fixed entry and non-empty details
     * are added as in the two-argument create.
     */
    public static Response create(final AgentErrorCode errorCode, final String details, final Map<String, Object> additionalFields) {
        final Map<String, Object> errorMap = new LinkedHashMap<String, Object>();
        errorMap.put(AgentErrorResponse.messageTable[2], false);
        final String previousTag = getCurrentTag();
        errorMap.put(AgentErrorResponse.messageTable[20], errorCode.getCode());
        errorMap.put(AgentErrorResponse.messageTable[3], errorCode.getMessage());
        if (previousTag == null) {
            errorMap.put(AgentErrorResponse.messageTable[4], AgentErrorResponse.messageTable[23]);
            if (details != null && !details.isEmpty()) {
                errorMap.put(AgentErrorResponse.messageTable[15], details);
            }
        }
        // With a tag set, putAll runs even for null additionalFields, so callers must pass a
        // non-null map in that case.
        if (previousTag != null || additionalFields != null) {
            errorMap.putAll(additionalFields);
        }
        final Response response = Response.status(errorCode.getHttpStatus()).entity(errorMap).build();
        // When SBLogger.getStrings() returns null, the tag becomes the empty string after the
        // response is built, so later calls on any thread take the tag-set branches.
        if (SBLogger.getStrings() == null) {
            setCurrentTag("");
        }
        return response;
    }
    
    public static Response agentNotFound(final String agentName) {
        // The details are the agent name between two table strings; AGENT_NOT_FOUND gives status
        // 404.
        return create(AgentErrorCode.AGENT_NOT_FOUND, AgentErrorResponse.messageTable[9] + agentName + AgentErrorResponse.messageTable[24]);
    }
    
    public static Response agentDisabled(final String agentName) {
        // Shares its prefix string with timeout; AGENT_DISABLED gives status 409.
        return create(AgentErrorCode.AGENT_DISABLED, AgentErrorResponse.messageTable[12] + agentName + AgentErrorResponse.messageTable[8]);
    }
    
    public static Response missingQuery() {
        return create(AgentErrorCode.MISSING_QUERY, AgentErrorResponse.messageTable[18]);
    }
    
    public static Response authenticationFailed(final String reason) {
        // The reason is passed through unchanged, so a null or empty reason leaves the details out
        // when no tag is set.
        return create(AgentErrorCode.AUTH_FAILED, reason);
    }
    
    public static Response permissionDenied(final String resource) {
        // The resource sits between two table strings; PERMISSION_DENIED gives status 403.
        return create(AgentErrorCode.PERMISSION_DENIED, AgentErrorResponse.messageTable[10] + resource + AgentErrorResponse.messageTable[16]);
    }
    
    public static Response collectionAccessDenied(final String collection) {
        // Built like permissionDenied, but with COLLECTION_ACCESS_DENIED, also status 403.
        return create(AgentErrorCode.COLLECTION_ACCESS_DENIED, AgentErrorResponse.messageTable[19] + collection + AgentErrorResponse.messageTable[5]);
    }
    
    public static Response timeout(final String agentName, final long timeoutMs) {
        // For agent "search" and 5000 ms the details are prefix + "search" + middle + "5000" +
        // suffix, sent with status 504.
        return create(AgentErrorCode.AGENT_TIMEOUT, AgentErrorResponse.messageTable[12] + agentName + AgentErrorResponse.messageTable[14] + timeoutMs + AgentErrorResponse.messageTable[21]);
    }
    
    /**
     * Uses the three-argument create so agentResults can go in under one table key; with a tag set
     * or null results the extra map is empty but never null, so the putAll in create succeeds.
     */
    public static Response orchestrationFailed(final String details, final Map<String, Object> agentResults) {
        final String previousTag = getCurrentTag();
        final LinkedHashMap<String, Object> additionalFields = new LinkedHashMap<String, Object>();
        if (previousTag == null && agentResults != null) {
            additionalFields.put(AgentErrorResponse.messageTable[25], agentResults);
        }
        return create(AgentErrorCode.ORCHESTRATION_FAILED, details, additionalFields);
    }
    
    public static Response llmCallFailed(final String message) {
        // An unrecognized message still yields a response, with the code and status of
        // UNKNOWN_ERROR.
        return fromLLMErrorCode(LLMErrorCode.fromErrorMessage(message, null), message);
    }
    
    /**
     * Returns only the map, without a Response. With a tag set it holds just the flag and code;
     * otherwise it also holds the message and any non-null details, empty details included, unlike
     * create.
     */
    public static Map<String, Object> buildErrorMap(final AgentErrorCode errorCode, final String details) {
        final LinkedHashMap<String, Object> errorMap = new LinkedHashMap<String, Object>();
        final String previousTag = getCurrentTag();
        errorMap.put(AgentErrorResponse.messageTable[2], false);
        errorMap.put(AgentErrorResponse.messageTable[20], errorCode.getCode());
        if (previousTag != null) {
            return errorMap;
        }
        errorMap.put(AgentErrorResponse.messageTable[3], errorCode.getMessage());
        if (details != null) {
            errorMap.put(AgentErrorResponse.messageTable[15], details);
        }
        return errorMap;
    }
    
    public static Map<String, Object> buildErrorMap(final Exception e) {
        final String previousTag = getCurrentTag();
        // With a tag set the cast runs for any exception, so e must then be an
        // LLMServiceException.
        if (previousTag != null || e instanceof LLMServiceException) {
            return ((LLMServiceException)e).toErrorResponse();
        }
        final LinkedHashMap<String, Object> errorMap = new LinkedHashMap<String, Object>();
        errorMap.put(AgentErrorResponse.messageTable[2], false);
        errorMap.put(AgentErrorResponse.messageTable[3], e.getMessage());
        // A recognized message adds its code and resolution steps; an unknown one falls back to
        // the INTERNAL_ERROR code with no steps.
        final LLMErrorCode code = LLMErrorCode.fromErrorMessage(e.getMessage(), null);
        if (code != LLMErrorCode.UNKNOWN_ERROR) {
            errorMap.put(AgentErrorResponse.messageTable[20], code.getCode());
            errorMap.put(AgentErrorResponse.messageTable[0], code.getResolutionSteps());
        }
        else {
            errorMap.put(AgentErrorResponse.messageTable[20], AgentErrorCode.INTERNAL_ERROR.getCode());
        }
        return errorMap;
    }
    
    public static void setCurrentTag(final String currentTag) {
        // Setting null restores the full paths in every method; any non-null value, even an empty
        // string, selects the shortened ones.
        AgentErrorResponse.currentTag = currentTag;
    }
    
    public static String getCurrentTag() {
        return AgentErrorResponse.currentTag;
    }
    
    // Decodes the packed message table: length-prefixed chunks, each XORed with a seed and a 7-step key.
    static {
        // 27 slots match the highest index, 26, that the methods use.
        final String[] table = new String[27];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\n';
        // The tag is cleared before the table is built, so all methods start on their full paths.
        setCurrentTag(null);
        int offset = -1;
        decode:
        while (true) {
            int seed = 33;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                final int currentPass = pass;
                final int currentSeed = seed;
                int pos = 0;
                while (true) {
                    if (chars.length <= pos) {
                        final String value = new String(chars).intern();
                        // After each chunk the next length is read from the character after it;
                        // pass 0 ends the loop when input runs out, while the first pass moves to
                        // a second source with seed 21 and chunk length 12.
                        switch (currentPass) {
                            case 0:
                                table[index++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                break decode;
                            default:
                                table[index++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\f';
                                offset = -1;
                                break;
                        }
                        seed = 21;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    final int key;
                    switch (pos % 7) {
                        case 0:
                            key = 98;
                            break;
                        case 1:
                            key = 117;
                            break;
                        case 2:
                            key = 56;
                            break;
                        case 3:
                            key = 102;
                            break;
                        case 4:
                            key = 32;
                            break;
                        case 5:
                            key = 15;
                            break;
                        default:
                            key = 24;
                            break;
                    }
                    // For position 9, 9 % 7 is 2, so the character is XORed with seed ^ 56.
                    chars[pos] = (char)(chars[pos] ^ (currentSeed ^ key));
                    pos++;
                }
            }
        }
        // The table is assigned only after the whole loop ends.
        messageTable = table;
    }

    /** Errors of the agent API, with their HTTP status and message. */
    public enum AgentErrorCode {
        INVALID_REQUEST(400, "The request is not valid"),
        MISSING_QUERY(400, "The request has no query"),
        AUTH_FAILED(401, "Authentication failed"),
        PERMISSION_DENIED(403, "The user may not run this agent"),
        COLLECTION_ACCESS_DENIED(403, "The user may not search these collections"),
        AGENT_NOT_FOUND(404, "No such agent"),
        AGENT_DISABLED(409, "The agent is disabled"),
        AGENT_TIMEOUT(504, "The agent did not answer in time"),
        EXECUTION_FAILED(500, "The agent failed"),
        ORCHESTRATION_FAILED(500, "The orchestration of the agents failed"),
        INTERNAL_ERROR(500, "Internal error");

        private final int httpStatus;
        private final String message;

        AgentErrorCode(int httpStatus, String message) {
            this.httpStatus = httpStatus;
            this.message = message;
        }

        /** Code of the error in the answers, such as "AGENT_NOT_FOUND". */
        public String getCode() {
            // Names without the AGENT_ prefix gain it and names with it keep one copy:
            // INVALID_REQUEST gives AGENT_INVALID_REQUEST, and AGENT_TIMEOUT stays AGENT_TIMEOUT.
            return "AGENT_" + name().replaceFirst("^AGENT_", "");
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        public String getMessage() {
            return message;
        }
    }
}
