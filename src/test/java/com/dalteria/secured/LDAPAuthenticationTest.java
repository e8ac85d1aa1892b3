package com.dalteria.secured;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class LDAPAuthenticationTest {

    @Test
    void blankPasswordsNeverSignInAsAnonymousBinds() {
        LDAPAuthentication ldap = new LDAPAuthentication();
        assertFalse(ldap.authenticate("cn=admin,dc=example,dc=com", ""));
        assertFalse(ldap.authenticate(" ", "secret"));
        assertFalse(ldap.authenticateCustom("anna", ""));
    }

    @Test
    void groupTokensAreCommonNamesOfDistinguishedNames() {
        assertEquals("Sales Team", LDAPAuthentication.commonName("CN=Sales Team,OU=Groups,DC=example,DC=com"));
        assertEquals("plain-group", LDAPAuthentication.commonName("plain-group"));
    }
}
