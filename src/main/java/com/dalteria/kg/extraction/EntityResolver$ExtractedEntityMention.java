package com.dalteria.kg.extraction;

import com.dalteria.kg.model.EntityType;

/**
 * Entity mention as extracted from text (before resolution).
 */
public record EntityResolver$ExtractedEntityMention(String name, EntityType type) {
}
