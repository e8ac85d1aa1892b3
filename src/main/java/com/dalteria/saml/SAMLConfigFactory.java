package com.dalteria.saml;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;

import org.pac4j.core.authorization.authorizer.IsAnonymousAuthorizer;
import org.pac4j.core.authorization.authorizer.IsAuthenticatedAuthorizer;
import org.pac4j.core.authorization.authorizer.RequireAnyRoleAuthorizer;
import org.pac4j.core.client.Client;
import org.pac4j.core.client.Clients;
import org.pac4j.core.client.direct.AnonymousClient;
import org.pac4j.core.config.Config;
import org.pac4j.core.config.ConfigFactory;
import org.pac4j.core.matching.matcher.PathMatcher;
import org.pac4j.saml.client.SAML2Client;
import org.pac4j.saml.config.SAML2Configuration;

public class SAMLConfigFactory implements ConfigFactory {
    private static final SBLogger logger;
    private static final String[] messages;

    /**
     * Build a complete Config including security clients and authorizations
     */
    @Override
    public Config build(final Object... parameters) {
        Config config = null;
        try {
            final String sbxsamlKeystorePath = SAMLConfigManager.getInstance().getSBXSAMLKeystorePath();
            final String idpMetadataFilePath = SAMLConfigManager.getInstance().getIDPMetadataFilePath();
            if (sbxsamlKeystorePath != null && !sbxsamlKeystorePath.isEmpty()) {
                if (idpMetadataFilePath != null && !idpMetadataFilePath.isEmpty()) {
                    final File keystoreFile = new File(sbxsamlKeystorePath);
                    if (!keystoreFile.exists()) {
                        SAMLConfigFactory.logger.error(SAMLConfigFactory.messages[5] + sbxsamlKeystorePath + SAMLConfigFactory.messages[4]);
                        return buildAnonymousConfig();
                    }
                    final File idpmetadataFile = new File(idpMetadataFilePath);
                    if (!idpmetadataFile.exists()) {
                        SAMLConfigFactory.logger.error(SAMLConfigFactory.messages[16] + idpMetadataFilePath + SAMLConfigFactory.messages[23]);
                        return buildAnonymousConfig();
                    }
                    final String keystorePath = SAMLConfigFactory.messages[9] + sbxsamlKeystorePath;
                    final String keystorepassword = SAMLConfigManager.getInstance().getSamlConfigItem().getKeystorepassword();
                    final String privatekeypassword = SAMLConfigManager.getInstance().getSamlConfigItem().getPrivatekeypassword();
                    final String identityproviderMetadataPath = SAMLConfigFactory.messages[22] + idpMetadataFilePath;
                    final String searchbloxcontext = SAMLConfigManager.getInstance().getSamlConfigItem().getSearchbloxcontext();
                    final String entityid = SAMLConfigManager.getInstance().getSamlConfigItem().getEntityid();
                    final long authLifetime = (SAMLConfigManager.getInstance().getSamlConfigItem().getAuthlifetime() != null) ? SAMLConfigManager.getInstance().getSamlConfigItem().getAuthlifetime() : 3600L;
                    final String spEntityId = (entityid != null && !entityid.isEmpty()) ? entityid : (searchbloxcontext + SAMLConfigFactory.messages[2]);
                    final SAML2Configuration cfg = new SAML2Configuration(keystorePath, keystorepassword, privatekeypassword, identityproviderMetadataPath);
                    cfg.setMaximumAuthenticationLifetime(authLifetime);
                    cfg.setServiceProviderEntityId(spEntityId);
                    cfg.setServiceProviderMetadataPath(new File(SAMLConfigFactory.messages[10]).getAbsolutePath());
                    cfg.setForceAuth(true);
                    final SAML2Client saml2Client = new SAML2Client(cfg);
                    final Clients clients = new Clients(searchbloxcontext + SAMLConfigFactory.messages[13], new Client[] { saml2Client, new AnonymousClient() });
                    (config = new Config(clients)).addAuthorizer(SAMLConfigFactory.messages[7], new RequireAnyRoleAuthorizer(new String[] { SAMLConfigFactory.messages[18] }));
                    config.addAuthorizer(SAMLConfigFactory.messages[15], new CustomAuthorizer());
                    config.addAuthorizer(SAMLConfigFactory.messages[20], new IsAnonymousAuthorizer(SAMLConfigFactory.messages[12]));
                    config.addAuthorizer(SAMLConfigFactory.messages[6], new IsAuthenticatedAuthorizer(SAMLConfigFactory.messages[14]));
                    config.addMatcher(SAMLConfigFactory.messages[3], new PathMatcher().excludeRegex(SAMLConfigFactory.messages[17]));
                    return config;
                }
                else {
                    SAMLConfigFactory.logger.error(SAMLConfigFactory.messages[11]);
                    return buildAnonymousConfig();
                }
            }
            else {
                SAMLConfigFactory.logger.error(SAMLConfigFactory.messages[1]);
                return buildAnonymousConfig();
            }
        }
        catch (Exception e) {
            SAMLConfigFactory.logger.error(SAMLConfigFactory.messages[0] + e.getMessage(), e);
        }
        return config;
    }

    /**
     * Fallback: anonymous-only config.
     */
    private Config buildAnonymousConfig() {
        final Clients clients = new Clients(new Client[] { new AnonymousClient() });
        final Config config = new Config(clients);
        config.addAuthorizer(SAMLConfigFactory.messages[8], new IsAnonymousAuthorizer(SAMLConfigFactory.messages[21]));
        return config;
    }

    static {
        final String[] array = new String[24];
        int n = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u001a';
        int pos = -1;
        decoding:
        while (true) {
            int key = 112;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0: {
                            mask = 58;
                            break;
                        }
                        case 1: {
                            mask = 119;
                            break;
                        }
                        case 2: {
                            mask = 20;
                            break;
                        }
                        case 3: {
                            mask = 69;
                            break;
                        }
                        case 4: {
                            mask = 40;
                            break;
                        }
                        case 5: {
                            mask = 16;
                            break;
                        }
                        default: {
                            mask = 8;
                            break;
                        }
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                final String value = new String(chars).intern();
                if (stage == 0) {
                    array[n++] = value;
                    pos += chunkLength;
                    if (pos >= dataLength) {
                        messages = array;
                        logger = LogManager.getLogger(SAMLConfigFactory.messages[19]);
                        break decoding;
                    }
                    chunkLength = data.charAt(pos);
                }
                else {
                    array[n++] = value;
                    pos += chunkLength;
                    if (pos < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue decoding;
                    }
                    // switch to the second encoded block
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0005';
                    pos = -1;
                }
                key = 66;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
