/*
 * Bridges an EmbeddingProvider into langchain4j's EmbeddingModel contract. Single texts and
 * segments go through provider.embed, while segment lists go through one provider.embedBatch call.
 * Each float array is wrapped in an Embedding inside a Response. The provider's checked
 * EmbeddingException is rethrown as a RuntimeException that keeps the original as its cause and
 * takes its message prefix from the static messages table. The remaining public methods pass
 * straight through to the provider.
 */
package com.dalteria.searchai.search;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that wraps our EmbeddingProvider to implement langchain4j's EmbeddingModel interface.
 */
public class EmbeddingProviderAdapter implements EmbeddingModel {

    /**
     * Supplied once at construction and shared by every call; the adapter holds no other state, so
     * its behaviour under concurrent calls is the provider's.
     */
    private final EmbeddingProvider provider;


    public EmbeddingProviderAdapter(EmbeddingProvider provider) {
        this.provider = provider;
    }

    @Override
    public Response<Embedding> embed(String text) {
        try {
            // The returned array is wrapped as is; its length is not checked against dimension()
            // here.
            float[] vector = provider.embed(text);
            return Response.from(Embedding.from(vector));
        } catch (EmbeddingProvider.EmbeddingException e) {
            // Rethrown unchecked because EmbeddingModel.embed declares no checked exceptions;
            // passing e as cause keeps the provider's stack trace.
            throw new RuntimeException(messages[1] + e.getMessage(), e);
        }
    }

    @Override
    public Response<Embedding> embed(TextSegment textSegment) {
        // Only the segment text is embedded; the segment's metadata plays no part in the result.
        return embed(textSegment.text());
    }

    @Override
    public Response<List<Embedding>> embedAll(List<TextSegment> textSegments) {
        try {
            // Extract texts from segments
            List<String> texts = new ArrayList<>();
            // Texts are collected in segment order, so the i-th text belongs to the i-th segment.
            for (TextSegment segment : textSegments) {
                texts.add(segment.text());
            }

            // Embed all texts in one batch call
            List<float[]> vectors = provider.embedBatch(texts);

            // Convert to langchain4j Embeddings
            List<Embedding> embeddings = new ArrayList<>();
            // Embeddings are built in the order the provider returns them, and their count is not
            // checked against textSegments.size(), so callers that pair them with segments rely on
            // the provider keeping input order and length.
            for (float[] vector : vectors) {
                embeddings.add(Embedding.from(vector));
            }

            return Response.from(embeddings);
        } catch (EmbeddingProvider.EmbeddingException e) {
            // Uses a different message prefix from the single-text path, so the two failures can
            // be told apart in logs.
            throw new RuntimeException(messages[0] + e.getMessage(), e);
        }
    }

    /**
     * Get the embedding dimension
     */
    public int dimension() {
        return provider.getDimension();
    }

    /**
     * Get the underlying provider
     */
    public EmbeddingProvider getProvider() {
        return provider;
    }

    /**
     * Get provider name
     */
    public String getProviderName() {
        return provider.getName();
    }

    /**
     * Get model name
     */
    public String getModelName() {
        return provider.getModel();
    }

    /**
     * Check if provider is available
     */
    public boolean isAvailable() {
        return provider.isAvailable();
    }

    /**
     * Filled once by the static block below and read only as message prefixes in the two catch
     * blocks.
     */
    private static final String[] messages;
    static {
        String[] decoded = new String[2];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        // Each chunk of data is preceded by a char giving its length; this value is the length of
        // the first chunk.
        char chunkLength = '\u0017';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // Each char is XORed with 92 XOR a key picked by its position modulo 7, so the key
                // pattern repeats every seven chars.
                switch (j % 7) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 15;
                        break;
                    case 4:
                        key = 83;
                        break;
                    case 5:
                        key = 57;
                        break;
                    default:
                        key = 13;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (92 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            // When data remains, the char at the new offset is read as the next chunk length, and
            // the offset++ at the loop top then steps past it.
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            break;
        }
        messages = decoded;
    }
}
