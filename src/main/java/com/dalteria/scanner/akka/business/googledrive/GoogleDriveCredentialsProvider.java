package com.dalteria.scanner.akka.business.googledrive;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleDriveCredentialsProvider {

    private static final SBLogger log;
    private static final JsonFactory jsonFactory;
    private static final Collection<String> scopes;
    private static final ConcurrentHashMap<Integer, Drive> driveCache;
    private static final ConcurrentHashMap<Integer, GoogleCredentials> credentialsCache;
    private static int[] guard;
    private static final String[] strings;

    private GoogleDriveCredentialsProvider() {
    }
    public static Drive getDriveService(int colId) {
        return driveCache.computeIfAbsent(colId, id -> {
            try {
                return buildDriveService(id);
            } catch (Exception e) {
                log.error(strings[15] + id + strings[34] + e.getMessage(), e);
                throw new RuntimeException(strings[4], e);
            }
        });
    }

    private static Drive buildDriveService(int colId) throws Exception {
        Properties prop = ConfigFile.getGoogleDriveSettings(colId);
        String applicationName = prop.getProperty(strings[11]);

        GoogleCredentials credentials = getCredentials(colId);

        NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credentials);

        Drive service = new Drive.Builder(httpTransport, jsonFactory, credentialsAdapter)
                .setApplicationName(applicationName)
                .build();

        log.info(strings[29] + colId);
        return service;
    }
    public static GoogleCredentials getCredentials(int colId) throws Exception {
        return credentialsCache.computeIfAbsent(colId, id -> {
            try {
                return loadCredentials(id);
            } catch (Exception e) {
                log.error(strings[24] + id + strings[28] + e.getMessage(), e);
                throw new RuntimeException(strings[10], e);
            }
        });
    }

    private static GoogleCredentials loadCredentials(int colId) throws Exception {
        Properties prop = ConfigFile.getGoogleDriveSettings(colId);
        int[] iArr = guard;
        String serviceAccountEmail = prop.getProperty(strings[25]),
                privateKeyPath = prop.getProperty(strings[6]),
                impersonatedUser = prop.getProperty(strings[5]),
                authByFileUpload = prop.getProperty(strings[21]);

        GoogleCredentials credentials;

        File keyFile = new File(privateKeyPath);

        if (!(strings[37].equalsIgnoreCase(authByFileUpload))) {
            credentials = keyStoreCredentials(keyFile, serviceAccountEmail, impersonatedUser);
        }else {
            credentials = serviceAccountCredentials(keyFile, impersonatedUser);
            if (iArr == null) {
                credentials = keyStoreCredentials(keyFile, serviceAccountEmail, impersonatedUser);
            }
        }

        log.info(strings[7] + colId + strings[36] + authByFileUpload + strings[18]
                + (iArr == null ? impersonatedUser
                : (impersonatedUser == null || impersonatedUser.isEmpty() ? "" : strings[9])));
        return credentials;
    }

    private static GoogleCredentials serviceAccountCredentials(File keyFile, String impersonatedUser) throws Exception {
        int[] iArr = guard;
        try (FileInputStream fis = new FileInputStream(keyFile)) {
            ServiceAccountCredentials.Builder builder = ServiceAccountCredentials.fromStream(fis)
                    .toBuilder()
                    .setScopes(scopes);

            if (iArr == null ? !impersonatedUser.isEmpty()
                    : (impersonatedUser != null && !impersonatedUser.trim().isEmpty())) {
                builder.setServiceAccountUser(impersonatedUser);
            }

            return builder.build();
        }
    }

    private static GoogleCredentials keyStoreCredentials(File keyFile, String serviceAccountEmail, String impersonatedUser) throws Exception {
        int[] iArr = guard;
        log.warn(strings[16]);

        try (FileInputStream fis = new FileInputStream(keyFile)) {
            // Load the KeyStore
            KeyStore keyStore = KeyStore.getInstance(strings[26]);
            keyStore.load(fis, strings[13].toCharArray());

            // Retrieve the private key from the KeyStore
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(strings[12], strings[2].toCharArray());

            // Build the credentials
            ServiceAccountCredentials.Builder builder = ServiceAccountCredentials.newBuilder()
                    .setClientEmail(serviceAccountEmail)
                    .setPrivateKey(privateKey)
                    .setScopes(scopes);

            if (iArr == null ? !impersonatedUser.isEmpty()
                    : (impersonatedUser != null && !impersonatedUser.trim().isEmpty())) {
                builder.setServiceAccountUser(impersonatedUser);
            }

            return builder.build();
        }
    }

    public static void clearCache(int colId) {
        credentialsCache.remove(colId);
        driveCache.remove(colId);
        log.info(strings[22] + colId);
    }

    public static void clearAllCaches() {
        credentialsCache.clear();
        driveCache.clear();
        log.info(strings[30]);
    }

    public static boolean validateAccountId(int colId) throws Exception {
        int[] iArr = guard;
        Properties prop = ConfigFile.getGoogleDriveSettings(colId);
        String serviceAccountEmail = prop.getProperty(strings[19]),
                privateKeyPath = prop.getProperty(strings[20]),
                useFileUploadAuth = prop.getProperty(strings[27]);

        if (iArr == null) {
            return serviceAccountEmail.isEmpty();
        }
        if (serviceAccountEmail == null || serviceAccountEmail.trim().isEmpty()) {
            return false;
        }
        // Only the uploaded key file is checked against the configured account
        if (!strings[0].equalsIgnoreCase(useFileUploadAuth)) {
            return true;
        }

        try (FileInputStream fis = new FileInputStream(new File(privateKeyPath))) {
            ServiceAccountCredentials credentials = ServiceAccountCredentials.fromStream(fis);
            String jsonServiceAccountEmail = credentials.getClientEmail();

            return jsonServiceAccountEmail != null
                    && jsonServiceAccountEmail.trim()
                    .equalsIgnoreCase(serviceAccountEmail.trim());
        }
    }

    public static void verifyConnection(int colId) throws Exception {
        Drive service = getDriveService(colId);
        service.files().list()
                .setPageSize(1)
                .setFields(strings[39])
                .execute();
        log.info(strings[38] + colId);
        if (SBLogger.getStrings() == null) {
            setGuard(new int[1]);
        }
    }

    // Decodes the string table and initializes the static fields
    static {
        String[] decoded = new String[40];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0004';
        int pos = -1;
        setGuard(new int[5]);
        outer:
        while (true) {
            int key = 71;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 40;
                            break;
                        case 1:
                            mask = 93;
                            break;
                        case 2:
                            mask = 27;
                            break;
                        case 3:
                            mask = 58;
                            break;
                        case 4:
                            mask = 80;
                            break;
                        case 5:
                            mask = 11;
                            break;
                        default:
                            mask = 96;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                    } else {
                        strings = decoded;
                        log = LogManager.getLogger(strings[35]);
                        jsonFactory = GsonFactory.getDefaultInstance();
                        scopes = Arrays.asList(strings[31], strings[23], strings[1], strings[17], strings[33],
                                strings[32], strings[14], strings[3], strings[8]);
                        driveCache = new ConcurrentHashMap<>();
                        credentialsCache = new ConcurrentHashMap<>();
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = ""
                            .length();
                    chunkLength = '7';
                    pos = -1;
                }
                key = 93;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

    public static void setGuard(int[] arrn) {
        guard = arrn;
    }

    public static int[] getGuard() {
        return guard;
    }
}
