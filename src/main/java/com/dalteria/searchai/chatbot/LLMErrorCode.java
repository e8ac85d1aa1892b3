/*
 * Lists the LLM failure kinds the service reports, each with an HTTP status, a short message, a
 * description and the steps to resolve it. fromErrorMessage turns raw provider or exception text
 * into one of these codes by matching keywords in a fixed order. toErrorResponse then turns a code
 * into an ordered map for a JSON error body. The error body carries the code, the message, the
 * description, optional details, the resolution steps and the status.
 */
package com.dalteria.searchai.chatbot;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Error codes for LLM provider failures, with HTTP status, description and resolution steps.
 */
public enum LLMErrorCode {

    /**
     * The trailing strings fill the varargs resolutionSteps in the given order, so each constant
     * has one or more steps.
     */
    CONNECTION_REFUSED(503, "Connection refused", "The LLM provider did not accept the connection.",
            "Check that the provider service is running", "Verify the provider URL and port"),
    CONNECTION_TIMEOUT(504, "Connection timed out", "The LLM provider could not be reached in time.",
            "Check network connectivity to the provider", "Increase the connection timeout"),
    READ_TIMEOUT(504, "Read timed out", "The LLM provider took too long to answer.",
            "Retry the request", "Use a smaller prompt or a faster model"),
    GATEWAY_TIMEOUT(504, "Gateway timeout", "A gateway in front of the provider timed out.", "Retry the request later"),
    SERVICE_UNAVAILABLE(503, "Service unavailable", "The LLM service is temporarily unavailable.", "Retry the request later"),
    PROVIDER_UNAVAILABLE(503, "Provider unavailable", "The LLM provider is temporarily unavailable or overloaded.",
            "Retry the request later", "Configure another provider for the task"),
    PROVIDER_ERROR(502, "Provider error", "The LLM provider returned an error.", "Check the provider logs and the raw error"),
    PROVIDER_NOT_CONFIGURED(500, "Provider not configured", "No LLM provider is configured for this task.",
            "Add an LLM provider", "Map the task to a configured provider"),
    MODEL_NOT_FOUND(404, "Model not found", "The requested model does not exist on the provider.",
            "Check the model name", "Pull or deploy the model on the provider"),
    MODEL_LOADING(503, "Model loading", "The model is still being loaded by the provider.", "Wait and retry the request"),
    MODEL_UNLOADED(503, "Model unloaded", "The model was unloaded by the provider.", "Reload the model and retry"),
    AUTHENTICATION_FAILED(401, "Authentication failed", "The provider rejected the credentials.",
            "Check the API key", "Check that the key has access to the model"),
    INVALID_API_KEY(401, "Invalid API key", "The API key is malformed or revoked.", "Generate a new API key"),
    MISSING_API_KEY(400, "Missing API key", "The provider requires an API key but none is configured.", "Set the API key of the provider"),
    INVALID_BASE_URL(400, "Invalid base URL", "The provider URL is not valid.", "Correct the provider URL"),
    INVALID_CONFIG(400, "Invalid configuration", "The provider configuration is invalid.", "Review the provider settings"),
    RATE_LIMITED(429, "Rate limited", "Too many requests were sent to the provider.", "Wait and retry", "Lower the request rate"),
    QUOTA_EXCEEDED(429, "Quota exceeded", "The provider quota is exhausted.", "Wait for the quota to reset", "Raise the quota"),
    INSUFFICIENT_CREDITS(402, "Insufficient credits", "The provider account has no credits left.", "Add credits to the provider account"),
    CONTEXT_LENGTH_EXCEEDED(400, "Context length exceeded", "The prompt is longer than the model context window.",
            "Shorten the prompt", "Use a model with a larger context"),
    STREAM_INTERRUPTED(502, "Stream interrupted", "The streaming response ended unexpectedly.", "Retry the request"),
    UNKNOWN_ERROR(500, "Unknown error", "An unexpected LLM error occurred.", "Check the server logs");

    private final int httpStatus;
    private final String message;
    private final String description;
    private final String[] resolutionSteps;

    LLMErrorCode(int httpStatus, String message, String description, String... resolutionSteps) {
        this.httpStatus = httpStatus;
        this.message = message;
        this.description = description;
        this.resolutionSteps = resolutionSteps;
    }

    /**
     * The public code is the constant name with a prefix; for example, RATE_LIMITED gives
     * "LLM_RATE_LIMITED".
     */
    public String getCode() { return "LLM_" + name(); }
    public int getHttpStatus() { return httpStatus; }
    public String getMessage() { return message; }
    public String getDescription() { return description; }
    /**
     * A copy is returned, so a caller that edits the array cannot change the steps shared by every
     * use of the constant.
     */
    public String[] getResolutionSteps() { return resolutionSteps.clone(); }

    /**
     * Classifies a provider or exception message; UNKNOWN_ERROR when nothing matches.
     * The provider name is accepted for callers that know it; the text alone decides.
     */
    public static LLMErrorCode fromErrorMessage(String errorMessage, String provider) {
        // Null, empty and whitespace-only text all give UNKNOWN_ERROR before any matching is done.
        if (errorMessage == null || errorMessage.isBlank()) {
            return UNKNOWN_ERROR;
        }
        // Lowercasing with Locale.ROOT keeps the keyword matching independent of the server's
        // default locale.
        String m = errorMessage.toLowerCase(Locale.ROOT);
        if (m.contains("connection refused") || m.contains("failed to connect")) return CONNECTION_REFUSED;
        // This check must run before the generic timeout test below; otherwise "Read timed out"
        // would also contain "timed out" and become CONNECTION_TIMEOUT.
        if (m.contains("read timed out") || m.contains("read timeout")) return READ_TIMEOUT;
        // The status digits are matched anywhere in the text, and this runs before the generic
        // timeout check. For example, "504 Gateway Time-out" gives GATEWAY_TIMEOUT.
        if (m.contains("gateway timeout") || m.contains("504")) return GATEWAY_TIMEOUT;
        if (m.contains("timed out") || m.contains("timeout")) return CONNECTION_TIMEOUT;
        // Both words are required, and this check precedes quota. So "insufficient balance" gives
        // INSUFFICIENT_CREDITS, while "quota exceeded" falls through to the next line.
        if (m.contains("insufficient") && (m.contains("credit") || m.contains("balance"))) return INSUFFICIENT_CREDITS;
        if (m.contains("quota")) return QUOTA_EXCEEDED;
        if (m.contains("rate limit") || m.contains("too many requests") || m.contains("429")) return RATE_LIMITED;
        if (m.contains("context length") || m.contains("context window") || m.contains("maximum context")) return CONTEXT_LENGTH_EXCEEDED;
        // The missing-key check runs before the invalid-key and auth checks. For example, "api key
        // not provided (401)" gives MISSING_API_KEY, not AUTHENTICATION_FAILED.
        if (m.contains("api key") && (m.contains("missing") || m.contains("no api key") || m.contains("not provided"))) return MISSING_API_KEY;
        if (m.contains("invalid api key") || m.contains("incorrect api key")) return INVALID_API_KEY;
        // This catches whatever authentication text is left after the key-specific checks, so "401
        // invalid api key" has already become INVALID_API_KEY above.
        if (m.contains("unauthorized") || m.contains("authentication") || m.contains("401")) return AUTHENTICATION_FAILED;
        if (m.contains("model") && (m.contains("not found") || m.contains("does not exist"))) return MODEL_NOT_FOUND;
        if (m.contains("model") && m.contains("loading")) return MODEL_LOADING;
        if (m.contains("model") && m.contains("unloaded")) return MODEL_UNLOADED;
        if (m.contains("not configured")) return PROVIDER_NOT_CONFIGURED;
        if (m.contains("stream") && (m.contains("interrupt") || m.contains("closed"))) return STREAM_INTERRUPTED;
        // A 503 or overload text maps to PROVIDER_UNAVAILABLE. The text only reaches this line if
        // no earlier keyword matched.
        if (m.contains("service unavailable") || m.contains("503") || m.contains("overloaded")) return PROVIDER_UNAVAILABLE;
        if (m.contains("bad gateway") || m.contains("502")) return PROVIDER_ERROR;
        return UNKNOWN_ERROR;
    }

    /** JSON-ready error body for this code with the given details. */
    public Map<String, Object> toErrorResponse(String details) {
        // A LinkedHashMap keeps the keys in insertion order, so the JSON fields appear as written
        // here.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", false);
        response.put("code", getCode());
        response.put("error", message);
        response.put("description", description);
        // The details key is left out entirely when details is null or empty, rather than being
        // written as null.
        if (details != null && !details.isEmpty()) {
            response.put("details", details);
        }
        // getResolutionSteps hands over a fresh array, so the response never shares the enum's own
        // array.
        response.put("resolution", getResolutionSteps());
        response.put("status", httpStatus);
        return response;
    }
}
