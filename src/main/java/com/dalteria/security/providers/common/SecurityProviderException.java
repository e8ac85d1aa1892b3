package com.dalteria.security.providers.common;

/**
 * Base exception for security provider operations.
 * <p>
 * This exception carries an error code and the provider it relates to.
 * </p>
 *
 * <p>Error code ranges:</p>
 * <ul>
 *   <li>700XX - Token validation errors</li>
 *   <li>710XX - Configuration errors</li>
 *   <li>720XX - Connection/network errors</li>
 *   <li>730XX - Authorization errors</li>
 * </ul>
 */
public class SecurityProviderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    // Token validation errors (700XX)
    public static final int TOKEN_EXPIRED = 70001;
    public static final int TOKEN_INVALID_FORMAT = 70002;
    public static final int SIGNATURE_INVALID = 70003;
    public static final int ISSUER_MISMATCH = 70004;
    public static final int AUDIENCE_MISMATCH = 70005;
    public static final int CLAIM_MISSING = 70006;
    public static final int TOKEN_NOT_YET_VALID = 70007;

    // Assertion validation errors (700XX continued)
    public static final int ASSERTION_INVALID = 70008;
    public static final int ASSERTION_CONDITIONS_FAILED = 70009;
    public static final int AUTHENTICATION_FAILED = 70010;

    // Configuration errors (710XX)
    public static final int CONFIG_NOT_FOUND = 71001;
    public static final int CONFIG_INVALID = 71002;
    public static final int CONFIG_VALUE_MISSING = 71003;
    public static final int CONFIG_ENCRYPTION_ERROR = 71004;
    public static final int PROVIDER_NOT_ENABLED = 71005;
    public static final int PROVIDER_NOT_CONFIGURED = 71006;

    // Connection errors (720XX)
    public static final int CONNECTION_FAILED = 72001;
    public static final int CONNECTION_TIMEOUT = 72002;
    public static final int SSL_ERROR = 72003;
    public static final int JWKS_UNREACHABLE = 72004;
    public static final int METADATA_UNREACHABLE = 72005;
    public static final int EXTERNAL_API_ERROR = 72006;

    // Authorization errors (730XX)
    public static final int GROUP_NOT_FOUND = 73001;
    public static final int NO_COLLECTION_ACCESS = 73002;
    public static final int GROUP_NOT_MAPPED = 73003;
    public static final int USER_DISABLED = 73004;
    public static final int ACCESS_DENIED = 73005;

    private final int errorCode;
    private final SecurityProviderType providerType;
    private static final String[] messages;

    // Decodes the message table used by the factory methods and toString.
    static {
        String[] decoded = new String[19];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '#';
        int position = -1;
        outer: while (true) {
            int seed = 125;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int index = 0;
                while (true) {
                    if (length <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                messages = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u001e';
                                position = -1;
                                break;
                        }
                        seed = 60;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 104;
                            break;
                        case 1:
                            key = 22;
                            break;
                        case 2:
                            key = 118;
                            break;
                        case 3:
                            key = 72;
                            break;
                        case 4:
                            key = 118;
                            break;
                        case 5:
                            key = 43;
                            break;
                        default:
                            key = 3;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    /**
     * Creates a new SecurityProviderException.
     *
     * @param errorCode    the error code
     * @param message      the error message
     * @param providerType the provider that caused the error (may be null)
     */
    public SecurityProviderException(int errorCode, String message, SecurityProviderType providerType) {
        super(message);
        this.errorCode = errorCode;
        this.providerType = providerType;
    }

    /**
     * Creates a new SecurityProviderException with cause.
     *
     * @param errorCode    the error code
     * @param message      the error message
     * @param providerType the provider that caused the error
     * @param cause        the underlying cause
     */
    public SecurityProviderException(int errorCode, String message, SecurityProviderType providerType, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.providerType = providerType;
    }

    /**
     * Creates a new SecurityProviderException with the authentication-failed error code.
     *
     * @param message the error message
     */
    public SecurityProviderException(String message) {
        super(message);
        this.errorCode = AUTHENTICATION_FAILED;
        this.providerType = null;
    }

    /**
     * Creates a new SecurityProviderException with cause and the authentication-failed error code.
     *
     * @param message the error message
     * @param cause   the underlying cause
     */
    public SecurityProviderException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = AUTHENTICATION_FAILED;
        this.providerType = null;
    }

    /**
     * Gets the error code.
     *
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Gets the provider type that caused this exception.
     *
     * @return the provider type, or null if not specified
     */
    public SecurityProviderType getProviderType() {
        return providerType;
    }

    /**
     * Gets the error category based on the error code.
     *
     * @return the error category
     */
    public ErrorCategory getErrorCategory() {
        if (errorCode >= 70000 && errorCode < 71000) {
            return ErrorCategory.AUTHENTICATION;
        } else if (errorCode >= 71000 && errorCode < 72000) {
            return ErrorCategory.CONFIGURATION;
        } else if (errorCode >= 72000 && errorCode < 73000) {
            return ErrorCategory.CONNECTION;
        } else if (errorCode >= 73000 && errorCode < 74000) {
            return ErrorCategory.AUTHORIZATION;
        }
        return ErrorCategory.UNKNOWN;
    }

    /**
     * Checks if this is a retryable error.
     *
     * @return true if the operation can be retried
     */
    public boolean isRetryable() {
        ErrorCategory category = getErrorCategory();
        return category == ErrorCategory.CONNECTION;
    }

    /**
     * Checks if this is a configuration error.
     *
     * @return true if this is a configuration error
     */
    public boolean isConfigurationError() {
        return getErrorCategory() == ErrorCategory.CONFIGURATION;
    }

    /**
     * Creates a token expired exception.
     *
     * @param provider the provider type
     * @return a new exception
     */
    public static SecurityProviderException tokenExpired(SecurityProviderType provider) {
        return new SecurityProviderException(TOKEN_EXPIRED, messages[14], provider);
    }

    /**
     * Creates an invalid token format exception.
     *
     * @param provider the provider type
     * @param reason   the reason for the failure
     * @return a new exception
     */
    public static SecurityProviderException invalidToken(SecurityProviderType provider, String reason) {
        return new SecurityProviderException(TOKEN_INVALID_FORMAT, messages[8] + reason, provider);
    }

    /**
     * Creates a signature invalid exception.
     *
     * @param provider the provider type
     * @return a new exception
     */
    public static SecurityProviderException signatureInvalid(SecurityProviderType provider) {
        return new SecurityProviderException(SIGNATURE_INVALID, messages[10], provider);
    }

    /**
     * Creates an issuer mismatch exception.
     *
     * @param provider the provider type
     * @param expected the expected issuer
     * @param actual   the actual issuer
     * @return a new exception
     */
    public static SecurityProviderException issuerMismatch(SecurityProviderType provider, String expected, String actual) {
        return new SecurityProviderException(ISSUER_MISMATCH,
                messages[3] + expected + messages[11] + actual, provider);
    }

    /**
     * Creates an audience mismatch exception.
     *
     * @param provider the provider type
     * @param expected the expected audience
     * @param actual   the actual audience
     * @return a new exception
     */
    public static SecurityProviderException audienceMismatch(SecurityProviderType provider, String expected, String actual) {
        return new SecurityProviderException(AUDIENCE_MISMATCH,
                messages[12] + expected + messages[6] + actual, provider);
    }

    /**
     * Creates a claim missing exception.
     *
     * @param provider  the provider type
     * @param claimName the missing claim name
     * @return a new exception
     */
    public static SecurityProviderException claimMissing(SecurityProviderType provider, String claimName) {
        return new SecurityProviderException(CLAIM_MISSING, messages[0] + claimName, provider);
    }

    /**
     * Creates a configuration not found exception.
     *
     * @param provider   the provider type
     * @param configFile the expected config file
     * @return a new exception
     */
    public static SecurityProviderException configNotFound(SecurityProviderType provider, String configFile) {
        return new SecurityProviderException(CONFIG_NOT_FOUND,
                messages[17] + configFile, provider);
    }

    /**
     * Creates a connection failed exception.
     *
     * @param provider the provider type
     * @param endpoint the endpoint that failed
     * @param cause    the underlying cause
     * @return a new exception
     */
    public static SecurityProviderException connectionFailed(SecurityProviderType provider, String endpoint, Throwable cause) {
        return new SecurityProviderException(CONNECTION_FAILED,
                messages[13] + endpoint, provider, cause);
    }

    /**
     * Creates a no group access exception.
     *
     * @param provider the provider type
     * @param username the username
     * @return a new exception
     */
    public static SecurityProviderException noGroupAccess(SecurityProviderType provider, String username) {
        return new SecurityProviderException(GROUP_NOT_FOUND,
                messages[18] + username + messages[1], provider);
    }

    /**
     * Creates a no collection access exception.
     *
     * @param provider the provider type
     * @param username the username
     * @return a new exception
     */
    public static SecurityProviderException noCollectionAccess(SecurityProviderType provider, String username) {
        return new SecurityProviderException(NO_COLLECTION_ACCESS,
                messages[9] + username + messages[16], provider);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(messages[7]);
        sb.append(messages[4]).append(errorCode);
        sb.append(messages[15]).append(getErrorCategory());
        if (providerType != null) {
            sb.append(messages[5]).append(providerType.getKey());
        }
        sb.append(messages[2]).append(getMessage());
        sb.append('}');
        return sb.toString();
    }
}
