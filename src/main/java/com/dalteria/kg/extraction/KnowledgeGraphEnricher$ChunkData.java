package com.dalteria.kg.extraction;

/**
 * Chunk data for processing.
 */
public record KnowledgeGraphEnricher$ChunkData(String chunkId, String text, int chunkIndex) {
}
