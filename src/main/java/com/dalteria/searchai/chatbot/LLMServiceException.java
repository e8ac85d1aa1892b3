package com.dalteria.searchai.chatbot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exception for LLM service errors.
 * Provides detailed error information with descriptions and resolution steps.
 */
public class LLMServiceException extends Exception {

    private final LLMErrorCode errorCode;
    private final String provider;
    private final String model;
    private final String rawErrorResponse;

    private static final String[] STRINGS;

    // String table decoded from length-prefixed, XOR-masked data
    static {
        String[] decoded = new String[20];
        int count = decode(decoded, 0, "", '\u0007', 84);
        decode(decoded, count, "", '\u0005', 61);
        STRINGS = decoded;
    }

    private static int decode(String[] target, int index, String data, int firstLength, int key) {
        int length = data.length();
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
            }
            target[index++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                return index;
            }
            chunkLength = data.charAt(position);
        }
    }

    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 20;
            case 1:
                return 89;
            case 2:
                return 32;
            case 3:
                return 78;
            case 4:
                return 5;
            case 5:
                return 106;
            default:
                return 94;
        }
    }

    public LLMServiceException(String message) {
        super(message);
        this.errorCode = LLMErrorCode.fromErrorMessage(message, null);
        this.provider = null;
        this.model = null;
        this.rawErrorResponse = null;
    }

    public LLMServiceException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = LLMErrorCode.fromErrorMessage(message, null);
        this.provider = null;
        this.model = null;
        this.rawErrorResponse = null;
    }

    public LLMServiceException(LLMErrorCode errorCode, String detailedMessage) {
        super(buildMessage(errorCode, detailedMessage));
        this.errorCode = errorCode;
        this.provider = null;
        this.model = null;
        this.rawErrorResponse = null;
    }

    public LLMServiceException(LLMErrorCode errorCode, String provider, String model, String detailedMessage) {
        super(buildMessage(errorCode, detailedMessage));
        this.errorCode = errorCode;
        this.provider = provider;
        this.model = model;
        this.rawErrorResponse = null;
    }

    public LLMServiceException(LLMErrorCode errorCode, String provider, String model,
                                String detailedMessage, String rawErrorResponse) {
        super(buildMessage(errorCode, detailedMessage));
        this.errorCode = errorCode;
        this.provider = provider;
        this.model = model;
        this.rawErrorResponse = rawErrorResponse;
    }

    public LLMServiceException(LLMErrorCode errorCode, String detailedMessage, Throwable cause) {
        super(buildMessage(errorCode, detailedMessage), cause);
        this.errorCode = errorCode;
        this.provider = null;
        this.model = null;
        this.rawErrorResponse = null;
    }

    public LLMServiceException(LLMErrorCode errorCode, String provider, String model,
                                String detailedMessage, Throwable cause) {
        super(buildMessage(errorCode, detailedMessage), cause);
        this.errorCode = errorCode;
        this.provider = provider;
        this.model = model;
        this.rawErrorResponse = null;
    }

    private static String buildMessage(LLMErrorCode errorCode, String detailedMessage) {
        StringBuilder msg = new StringBuilder();
        if (detailedMessage != null && !detailedMessage.isEmpty()) {
            msg.append(errorCode.getMessage()).append(STRINGS[12]).append(detailedMessage);
        } else {
            msg.append(errorCode.getMessage());
        }
        return msg.toString();
    }

    public LLMErrorCode getErrorCode() {
        return errorCode;
    }

    public int getHttpStatus() {
        return errorCode.getHttpStatus();
    }

    public String getCode() {
        return errorCode.getCode();
    }

    public String getProvider() {
        return provider;
    }

    public String getModel() {
        return model;
    }

    public String getRawErrorResponse() {
        return rawErrorResponse;
    }

    public String[] getResolutionSteps() {
        return errorCode.getResolutionSteps();
    }

    public Map<String, Object> toErrorResponse() {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put(STRINGS[0], false);
        response.put(STRINGS[8], errorCode.getCode());
        response.put(STRINGS[19], errorCode.getMessage());
        response.put(STRINGS[6], errorCode.getDescription());
        response.put(STRINGS[13], getDetailedMessage());

        if (provider != null) {
            response.put(STRINGS[11], provider);
        }
        if (model != null) {
            response.put(STRINGS[14], model);
        }

        response.put(STRINGS[17], errorCode.getResolutionSteps());
        response.put(STRINGS[3], errorCode.getHttpStatus());

        return response;
    }

    public String getDetailedMessage() {
        String msg = getMessage();
        String prefix = errorCode.getMessage() + STRINGS[15];
        if (msg != null && msg.startsWith(prefix)) {
            return msg.substring(prefix.length());
        }
        return msg;
    }

    public boolean isRetryable() {
        switch (errorCode) {
            case RATE_LIMITED:
            case QUOTA_EXCEEDED:
            case PROVIDER_UNAVAILABLE:
            case SERVICE_UNAVAILABLE:
            case GATEWAY_TIMEOUT:
            case CONNECTION_TIMEOUT:
            case READ_TIMEOUT:
                return true;
            default:
                return false;
        }
    }

    public boolean isConfigurationError() {
        switch (errorCode) {
            case INVALID_CONFIG:
            case MISSING_API_KEY:
            case INVALID_API_KEY:
            case INVALID_BASE_URL:
                return true;
            default:
                return false;
        }
    }

    public boolean isClientError() {
        return errorCode.getHttpStatus() >= 400 && errorCode.getHttpStatus() < 500;
    }

    public boolean isServerError() {
        return errorCode.getHttpStatus() >= 500;
    }

    // ========== Factory methods for common scenarios ==========

    /**
     * Create exception for model not found error.
     */
    public static LLMServiceException modelNotFound(String provider, String model) {
        String details = String.format(STRINGS[1], model, provider, model);
        return new LLMServiceException(LLMErrorCode.MODEL_NOT_FOUND, provider, model, details);
    }

    /**
     * Create exception for connection refused.
     */
    public static LLMServiceException connectionRefused(String provider, String url) {
        String details = String.format(STRINGS[10], provider, url);
        return new LLMServiceException(LLMErrorCode.CONNECTION_REFUSED, provider, null, details);
    }

    /**
     * Create exception for authentication failure.
     */
    public static LLMServiceException authenticationFailed(String provider) {
        String details = String.format(STRINGS[2], provider);
        return new LLMServiceException(LLMErrorCode.AUTHENTICATION_FAILED, provider, null, details);
    }

    /**
     * Parse and create appropriate exception from provider error response.
     */
    public static LLMServiceException fromProviderError(String provider, String model,
                                                         int statusCode, String rawResponse) {
        LLMErrorCode errorCode = LLMErrorCode.fromErrorMessage(rawResponse, provider);

        if (errorCode == LLMErrorCode.UNKNOWN_ERROR) {
            switch (statusCode) {
                case 401:
                    errorCode = LLMErrorCode.AUTHENTICATION_FAILED;
                    break;
                case 404:
                    if (rawResponse != null && rawResponse.toLowerCase().contains(STRINGS[18])) {
                        errorCode = LLMErrorCode.MODEL_NOT_FOUND;
                    }
                    break;
                case 429:
                    errorCode = LLMErrorCode.QUOTA_EXCEEDED;
                    break;
                case 502:
                    errorCode = LLMErrorCode.PROVIDER_ERROR;
                    break;
                case 503:
                    errorCode = LLMErrorCode.PROVIDER_UNAVAILABLE;
                    break;
            }
        }

        return new LLMServiceException(errorCode, provider, model, rawResponse, rawResponse);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[16]);
        sb.append(STRINGS[7]).append(errorCode.getCode());
        if (provider != null) {
            sb.append(STRINGS[9]).append(provider);
        }
        if (model != null) {
            sb.append(STRINGS[4]).append(model);
        }
        sb.append(STRINGS[5]).append(getMessage());
        sb.append("");
        return sb.toString();
    }
}
