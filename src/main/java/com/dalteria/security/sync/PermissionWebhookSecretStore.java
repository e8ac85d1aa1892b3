/*
 * Keeps one shared secret per collection in a properties file, keyed by the decimal collection id,
 * under the web app's real base path and WEB-INF path from CollectionManager. Every operation
 * reads the whole file with load, changes the in-memory Properties and writes everything back with
 * store. All methods are static synchronized, so they share the class lock, and within this JVM
 * one read-modify-write finishes before the next begins. Read and write failures are logged and
 * become null or false rather than exceptions.
 */
package com.dalteria.security.sync;

import com.dalteria.index.CollectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-collection shared secrets of the permission webhooks, kept in a properties file under the
 * web app's WEB-INF folder.
 */
public final class PermissionWebhookSecretStore {

    private static final Logger log = LoggerFactory.getLogger(PermissionWebhookSecretStore.class);
    /**
     * One shared generator supplies the 32 random bytes of every rotateSecret call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private PermissionWebhookSecretStore() {
    }

    /**
     * The path is resolved on every call, so it follows CollectionManager's current paths.
     */
    private static Path file() {
        return Paths.get(CollectionManager.getRealBasePath(), CollectionManager.getWebInfPath(), "permission-webhook-secrets.properties");
    }

    /**
     * A missing file is not an error: it yields empty Properties, so getSecret returns null and
     * setSecret starts a fresh file.
     */
    private static synchronized Properties load() throws IOException {
        Properties secrets = new Properties();
        if (Files.exists(file())) {
            try (InputStream in = Files.newInputStream(file())) {
                secrets.load(in);
            }
        }
        return secrets;
    }

    /**
     * The folder is created first so the very first secret can be written; the file is then
     * overwritten as a whole with every entry the caller passed.
     */
    private static synchronized void store(Properties secrets) throws IOException {
        Files.createDirectories(file().getParent());
        try (OutputStream out = Files.newOutputStream(file())) {
            secrets.store(out, null);
        }
    }

    /** The collection's secret, or null when none is set. */
    public static synchronized String getSecret(int collectionId) {
        try {
            return load().getProperty(String.valueOf(collectionId));
        } catch (IOException e) {
            log.error("Could not read webhook secrets: {}", e.getMessage());
            return null;
        }
    }

    /** Sets the collection's secret; false when it is empty or cannot be stored. */
    public static synchronized boolean setSecret(int collectionId, String secret) {
        // Null and empty are rejected before the file is touched, so a secret cannot be cleared
        // this way; deleteSecret removes one.
        if (secret == null || secret.isEmpty()) {
            return false;
        }
        try {
            Properties secrets = load();
            secrets.setProperty(String.valueOf(collectionId), secret);
            store(secrets);
            return true;
        } catch (IOException e) {
            log.error("Could not store webhook secret of collection {}: {}", collectionId, e.getMessage());
            return false;
        }
    }

    /** Replaces the collection's secret by a new random one; returns it, or null when it cannot be stored. */
    public static synchronized String rotateSecret(int collectionId) {
        // 32 bytes give a 64-character lowercase hex secret; setSecret's result decides whether
        // the caller gets it or null.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String secret = HexFormat.of().formatHex(bytes);
        return setSecret(collectionId, secret) ? secret : null;
    }

    public static synchronized void deleteSecret(int collectionId) {
        try {
            Properties secrets = load();
            // The file is written only when a key was actually removed, so deleting an unknown
            // collection leaves it untouched.
            if (secrets.remove(String.valueOf(collectionId)) != null) {
                store(secrets);
            }
        } catch (IOException e) {
            log.error("Could not delete webhook secret of collection {}: {}", collectionId, e.getMessage());
        }
    }
}
