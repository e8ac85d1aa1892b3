package com.dalteria.kg.extraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteria.kg.model.EntityType;

import java.util.List;

import org.junit.jupiter.api.Test;

class KnowledgeGraphEnricherTest {

    @Test
    void keepsCompleteConfidentTriplesFromTheLlmAnswer() {
        String answer = "Here are the facts:\n```json\n{\"triples\":["
                + "{\"subject\":\"Acme\",\"subject_type\":\"Organization\",\"predicate\":\"acquired\",\"object\":\"Widgets Inc\",\"object_type\":\"organization\",\"confidence\":0.9},"
                + "{\"subject\":\"Acme\",\"predicate\":\"maybe owns\",\"object\":\"Mars\",\"confidence\":0.3},"
                + "{\"subject\":\"\",\"predicate\":\"is\",\"object\":\"nothing\"},"
                + "{\"subject\":\"Ann Smith\",\"subject_type\":\"person\",\"predicate\":\"leads\",\"object\":\"Acme\",\"object_type\":\"spaceship\"},"
                + "{\"subject\":\"Bob\",\"predicate\":\"works for\",\"object\":\"Acme\",\"confidence\":0.8}]}\n```";
        List<KnowledgeGraphEnricher.ExtractedTriple> triples = KnowledgeGraphEnricher.parseTriples(answer, 0.7, 2);
        assertEquals(2, triples.size());
        assertEquals(new KnowledgeGraphEnricher.ExtractedTriple("Acme", EntityType.ORGANIZATION, "acquired",
                "Widgets Inc", EntityType.ORGANIZATION, 0.9), triples.get(0));
        assertEquals(EntityType.OTHER, triples.get(1).objectType());
        assertEquals(1.0, triples.get(1).confidence());
        assertTrue(KnowledgeGraphEnricher.parseTriples("no json here", 0.0, 5).isEmpty());
    }
}
