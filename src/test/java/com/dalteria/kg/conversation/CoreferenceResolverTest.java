package com.dalteria.kg.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteria.kg.conversation.model.ConversationState;
import com.dalteria.kg.conversation.model.ResolutionMethod;
import com.dalteria.kg.conversation.model.ResolvedEntity;

import java.util.List;

import org.junit.jupiter.api.Test;

class CoreferenceResolverTest {

    @Test
    void findsCandidateNamesWithoutLeadingQuestionWords() {
        assertEquals(List.of("Acme Corp", "big data"),
                CoreferenceResolver.candidateNames("What does Acme Corp sell to \"big data\" teams?"));
        assertTrue(CoreferenceResolver.candidateNames("how much is it?").isEmpty());
        assertEquals(List.of("Acme Corp"), CoreferenceResolver.candidateNames("They buy from Acme Corp?"));
    }

    @Test
    void pointsReferencesAndBareFollowUpsToTheConversationSubject() {
        ConversationState state = new ConversationState("c1");
        state.addEntityMention("e1", "Acme Corp", "organization", true);
        CoreferenceResolver resolver = new CoreferenceResolver(null, null);

        List<ResolvedEntity> pronoun = resolver.resolve("how much does it cost?", state, List.of(1));
        assertEquals(1, pronoun.size());
        assertEquals("e1", pronoun.get(0).entityId());
        assertEquals(ResolutionMethod.COREFERENCE, pronoun.get(0).method());

        List<ResolvedEntity> followUp = resolver.resolve("and the price?", state, List.of(1));
        assertEquals(ResolutionMethod.CONTEXT_CARRYOVER, followUp.get(0).method());
        assertTrue(resolver.resolve("and the price?", new ConversationState("c2"), List.of(1)).isEmpty());
    }
}
