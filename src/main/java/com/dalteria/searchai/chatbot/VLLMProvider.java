package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.OkHttpClient;

/**
 * vLLM Provider Implementation with Multimodal Support,
 * using the OpenAI-compatible multimodal provider.
 */
public class VLLMProvider extends OpenAICompatibleMultimodalProvider {
    private static final String PROVIDER_NAME;

    // Decodes the XOR-encoded provider name
    static {
        char[] chars = "".toCharArray();
        int key = 73;
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 9;
                    break;
                case 4:
                    mask = 34;
                    break;
                case 5:
                    mask = 120;
                    break;
                default:
                    mask = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        PROVIDER_NAME = new String(chars).intern();
    }

    public VLLMProvider(String baseUrl, String apiKey, OkHttpClient httpClient, ObjectMapper objectMapper) {
        super(baseUrl, apiKey, httpClient, objectMapper);
    }

    @Override
    public String getName() {
        return PROVIDER_NAME;
    }
}
