/*
 * Keeps one Embedding per thread through static set, get and clear methods. get returns null on a
 * thread that has not set a value, or after clear has been called on it.
 */
package com.dalteria.searchai.chatbot;

import dev.langchain4j.data.embedding.Embedding;

public class ThreadLocalEmbedding {
    private static final ThreadLocal<Embedding> holder = new ThreadLocal<>();

    public static void set(Embedding embedding) {
        holder.set(embedding);
    }

    public static Embedding get() {
        return holder.get();
    }

    public static void clear() {
        holder.remove();
    }
}
