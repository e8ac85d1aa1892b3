package com.dalteria.searchai.chatbot;

/**
 * Provider for multimodal input processing (audio transcription, audio understanding,
 * and video description).
 */
public interface MultimodalInputProvider {

    /**
     * Transcribe an audio buffer to text.
     *
     * @param audioBytes      raw audio bytes
     * @param mimeType        MIME type of the audio
     * @param modelName       provider-specific model id
     * @param maxOutputTokens maximum number of output tokens
     * @return transcribed text
     */
    String transcribeAudio(byte[] audioBytes, String mimeType, String modelName, int maxOutputTokens) throws LLMServiceException;

    /**
     * Understand audio content and return text.
     *
     * @param audioBytes      raw audio bytes
     * @param mimeType        MIME type of the audio
     * @param modelName       provider-specific model id
     * @param maxOutputTokens maximum number of output tokens
     * @return text describing the audio
     */
    String understandAudio(byte[] audioBytes, String mimeType, String modelName, int maxOutputTokens) throws LLMServiceException;

    /**
     * Describe a video clip as text.
     *
     * @param videoBytes      raw video bytes
     * @param mimeType        MIME type of the video
     * @param prompt          user prompt / question about the video
     * @param modelName       provider-specific model id
     * @param maxOutputTokens maximum number of output tokens
     * @return descriptive text
     */
    String describeVideo(byte[] videoBytes, String mimeType, String prompt, String modelName, int maxOutputTokens) throws LLMServiceException;
}
