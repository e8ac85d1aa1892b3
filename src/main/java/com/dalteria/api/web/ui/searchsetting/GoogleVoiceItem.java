/*
 * Carries one API key string that the voice-setting endpoint writes into the result settings.
 */
package com.dalteria.api.web.ui.searchsetting;

public class GoogleVoiceItem {
    private String apiKey;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
