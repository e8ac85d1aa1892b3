package com.dalteria.security.providers.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SecurityProviderTypeTest {

    @Test
    void resolvesKeysAndNamesAndRejectsUnknownProviders() {
        assertEquals(SecurityProviderType.GENERIC_SAML, SecurityProviderType.fromKeyOrThrow("SAML"));
        assertEquals(SecurityProviderType.COGNITO, SecurityProviderType.fromKeyOrThrow("cognito"));
        assertEquals(SecurityProviderType.GOOGLE_WORKSPACE, SecurityProviderType.fromKeyOrThrow("google_workspace"));
        assertThrows(IllegalArgumentException.class, () -> SecurityProviderType.fromKeyOrThrow("facebook"));
        assertThrows(IllegalArgumentException.class, () -> SecurityProviderType.fromKeyOrThrow(null));
    }
}
