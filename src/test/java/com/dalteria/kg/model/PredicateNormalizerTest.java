package com.dalteria.kg.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PredicateNormalizerTest {

    @Test
    void givesOneFormToEachWayOfWritingAPredicate() {
        assertEquals("works_for", PredicateNormalizer.normalize(" Works For "));
        assertEquals("works_for", PredicateNormalizer.normalize("works-for"));
        assertEquals("works_for", PredicateNormalizer.normalize("worksFor"));
        assertEquals("is_part_of", PredicateNormalizer.normalize("__is part  of!"));
        assertEquals("works for", PredicateNormalizer.toDisplayFormat(PredicateNormalizer.normalize("WorksFor")));
        assertEquals("", PredicateNormalizer.normalize(null));
    }
}
