/*
 * Turns a Base64-encoded SAML 2.0 Response into a map from attribute names to their text values.
 * parse() decodes the XML and unmarshals it with OpenSAML. It then decrypts any encrypted
 * assertions with the first private key in the configured keystore and merges the attribute
 * statements of all assertions. getDecryptedData() returns that map, or an empty map until a parse
 * succeeds. OpenSAML is initialised once per JVM through a shared flag.
 */
package com.dalteria.saml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.w3c.dom.Element;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;

/**
 * Reads the attributes of a Base64 SAML 2.0 response posted by the identity provider (OpenSAML);
 * encrypted assertions are decrypted with the service provider's key from the SAML keystore.
 */
public class SAML2ResponseParser {

    /**
     * Read and written only inside the synchronized initialiser, so OpenSAML is initialised once
     * for all instances.
     */
    private static volatile boolean openSamlReady;

    private final String encodedResponse;
    /**
     * Empty and immutable until parse() completes. The map is replaced as a whole at the end, so a
     * failing parse leaves the previous map in place.
     */
    private Map<String, List<String>> attributes = Collections.emptyMap();

    public SAML2ResponseParser(String encodedResponse) {
        this.encodedResponse = encodedResponse;
    }

    private static synchronized void initOpenSaml() throws Exception {
        if (!openSamlReady) {
            InitializationService.initialize();
            openSamlReady = true;
        }
    }

    /** Parses the response and collects the attributes of all its assertions (by name and friendly name). */
    public void parse() throws Exception {
        // Null or blank input is refused before any OpenSAML work is done.
        if (encodedResponse == null || encodedResponse.isBlank()) {
            throw new IllegalArgumentException("No SAML response");
        }
        initOpenSaml();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the unmarshaller lookup match the root element's qualified
        // name. Refusing doctype declarations means no DTD or entity declaration inside the
        // response is processed.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped Base64 lines still decode.
        byte[] xml = Base64.getMimeDecoder().decode(encodedResponse.trim());
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(root);
        // A root element with no registered unmarshaller gives null, which the type check below
        // rejects as not a response.
        XMLObject object = unmarshaller == null ? null : unmarshaller.unmarshall(root);
        if (!(object instanceof Response response)) {
            throw new IllegalArgumentException("Not a SAML response");
        }
        List<Assertion> assertions = new ArrayList<>(response.getAssertions());
        // The keystore is opened only when there is something to decrypt, and one decrypter serves
        // every encrypted assertion.
        if (!response.getEncryptedAssertions().isEmpty()) {
            Decrypter decrypter = decrypter();
            for (EncryptedAssertion encrypted : response.getEncryptedAssertions()) {
                assertions.add(decrypter.decrypt(encrypted));
            }
        }
        Map<String, List<String>> collected = new LinkedHashMap<>();
        for (Assertion assertion : assertions) {
            for (AttributeStatement statement : assertion.getAttributeStatements()) {
                for (Attribute attribute : statement.getAttributes()) {
                    List<String> values = new ArrayList<>();
                    for (XMLObject value : attribute.getAttributeValues()) {
                        // Values with no DOM or with blank text are skipped. The rest are taken as
                        // their trimmed text content, so a structured value becomes its
                        // concatenated text.
                        if (value.getDOM() != null && !value.getDOM().getTextContent().isBlank()) {
                            values.add(value.getDOM().getTextContent().trim());
                        }
                    }
                    // Values are appended, not replaced: an attribute repeated across assertions
                    // or statements gathers all of its values, duplicates included. Keys keep the
                    // order in which they first appear.
                    collected.computeIfAbsent(attribute.getName(), k -> new ArrayList<>()).addAll(values);
                    if (attribute.getFriendlyName() != null) {
                        // The same values are also filed under the friendly name. An attribute
                        // named 'n1' with the friendly name 'mail' and the value 'x' yields both
                        // 'n1' -> [x] and 'mail' -> [x]. A name that equals another attribute's
                        // friendly name merges their values.
                        collected.computeIfAbsent(attribute.getFriendlyName(), k -> new ArrayList<>()).addAll(values);
                    }
                }
            }
        }
        attributes = collected;
    }

    private static Decrypter decrypter() throws Exception {
        SAMLConfigManager manager = SAMLConfigManager.getInstance();
        SAMLConfigItem item = manager.getSamlConfigItem();
        // The keystore uses the JVM's default type; its path and both passwords come from the SAML
        // configuration.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(manager.getSBXSAMLKeystorePath())) {
            keyStore.load(in, item.getKeystorepassword().toCharArray());
        }
        // The first alias that holds a key entry is used, and entries that hold only a certificate
        // are skipped.
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                PrivateKey key = (PrivateKey) keyStore.getKey(alias, item.getPrivatekeypassword().toCharArray());
                Credential credential = new BasicX509Credential((X509Certificate) keyStore.getCertificate(alias), key);
                // Answers with this one credential whatever the criteria, so every encrypted key
                // is decrypted with this key.
                KeyInfoCredentialResolver resolver = new KeyInfoCredentialResolver() {
                    @Override
                    public Iterable<Credential> resolve(CriteriaSet criteria) {
                        return List.of(credential);
                    }

                    @Override
                    public Credential resolveSingle(CriteriaSet criteria) {
                        return credential;
                    }
                };
                // Encrypted keys are looked up inline in the KeyInfo of each EncryptedData.
                Decrypter decrypter = new Decrypter(null, resolver, new InlineEncryptedKeyResolver());
                // Each decrypted assertion becomes the root of a new DOM document instead of
                // staying inside the response's DOM.
                decrypter.setRootInNewDocument(true);
                return decrypter;
            }
        }
        // Reached only when no alias in the keystore holds a key entry.
        throw new IllegalStateException("SAML keystore holds no private key");
    }

    /** The attributes read by {@link #parse()}: name to values. */
    public Map<String, List<String>> getDecryptedData() {
        return attributes;
    }
}
