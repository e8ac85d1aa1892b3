/*
 * pac4j SAML client whose initialisation only copies the callback URL into the configuration and
 * builds the service provider metadata resolver; the rest of the parent's initialisation is
 * skipped.
 */
package com.dalteria.saml;

import org.pac4j.saml.client.SAML2Client;
import org.pac4j.saml.config.SAML2Configuration;

/**
 * SAML 2.0 client that only publishes this service provider's metadata: its initialisation sets up the
 * SP metadata resolver and needs neither the identity provider's metadata nor the signing setup.
 */
public class SAML2SBClient extends SAML2Client {

    public SAML2SBClient(SAML2Configuration configuration) {
        super(configuration);
    }

    @Override
    protected void internalInit(boolean forceReinit) {
        configuration.setCallbackUrl(getCallbackUrl());
        initServiceProviderMetadataResolver();
    }
}
