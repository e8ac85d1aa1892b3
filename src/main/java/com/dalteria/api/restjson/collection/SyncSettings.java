/*
 * Sync options for a collection: an on/off flag, a strategy name, a polling interval in minutes
 * and a webhook secret, bound to hyphenated JSON keys. Defaults are assigned at construction, so
 * input that omits a key keeps false, the default strategy and 60. webhookSecret alone starts null
 * and is left out of output until set.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class SyncSettings {

    /**
     * Shared default for syncStrategy, computed once by the static block below before any instance
     * is built.
     */
    private static final String defaultSyncStrategy;

    // Decodes the XOR-masked default strategy name.
    static {
        char[] chars = "".toCharArray();
        // Each char is XORed with 17 and with a key chosen by its position modulo 7; position 8
        // takes 8 % 7 = 1, the second key.
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 7) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 58;
                    break;
                case 4:
                    key = 109;
                    break;
                case 5:
                    key = 55;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (17 ^ key));
        }
        // Interned, so every instance's default strategy is the same String object.
        defaultSyncStrategy = new String(chars).intern();
    }

    /**
     * A boxed Boolean, so an explicit JSON null replaces the false default with null.
     */
    @JsonProperty("enabled")
    private Boolean enabled = false;

    @JsonProperty("sync-strategy")
    private String syncStrategy = defaultSyncStrategy;

    /**
     * 60 applies only when the key is absent; an explicit JSON null sets this boxed Integer to
     * null.
     */
    @JsonProperty("poll-interval-minutes")
    private Integer pollIntervalMinutes = 60;

    @JsonProperty("webhook-secret")
    private String webhookSecret;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getSyncStrategy() {
        return syncStrategy;
    }

    public void setSyncStrategy(String syncStrategy) {
        this.syncStrategy = syncStrategy;
    }

    public Integer getPollIntervalMinutes() {
        return pollIntervalMinutes;
    }

    public void setPollIntervalMinutes(Integer pollIntervalMinutes) {
        this.pollIntervalMinutes = pollIntervalMinutes;
    }

    public String getWebhookSecret() {
        return webhookSecret;
    }

    public void setWebhookSecret(String webhookSecret) {
        this.webhookSecret = webhookSecret;
    }

}
