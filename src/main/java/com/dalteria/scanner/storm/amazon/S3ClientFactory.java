package com.dalteria.scanner.storm.amazon;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

/**
 * Factory class for creating and managing S3 clients.
 * Supports multiple authentication methods:
 * - Default credentials provider (IAM roles, environment variables)
 * - Explicit access key and secret key
 * - Assume role
 */
public class S3ClientFactory {
    
    // Table of messages and setting keys, decoded once at class load
    private static final String[] strings;
    
    static {
        String[] decoded = new String[40];
        int count = 0;
        String[] blobs = {"", ""};
        char[] firstLengths = {'2', '\u0019'};
        int[] keys = {38, 122};
        for (int part = 0; part < blobs.length; part++) {
            String blob = blobs[part];
            int length = firstLengths[part];
            int pos = -1;
            while (true) {
                pos++;
                decoded[count++] = decode(blob.substring(pos, pos + length), keys[part]);
                if ((pos += length) >= blob.length()) {
                    break;
                }
                // Each following entry is prefixed with its length
                length = blob.charAt(pos);
            }
        }
        strings = decoded;
    }
    
    private static final SBLogger logger = LogManager.getLogger(strings[27]);
    
    // Configuration constants
    private static final int maxRetries = 3;
    private static final Duration apiCallTimeout = Duration.ofMinutes(5);
    private static final Duration apiCallAttemptTimeout = Duration.ofMinutes(2);
    private static final String defaultRegion = strings[18];
    
    // Cache for S3 clients per collection
    private static final ConcurrentHashMap<Integer, S3Client> clientCache = new ConcurrentHashMap<>();
    
    private S3ClientFactory() {
        // Private constructor for utility class
    }
    
    private static String decode(String encoded, int key) {
        int[] masks = {18, 60, 74, 35, 40, 106, 12};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
        }
        return new String(chars).intern();
    }
    
    /**
     * Gets or creates an S3 client for the given collection.
     * Clients are cached and reused for the same collection.
     *
     * @param collection The collection with S3 scanner settings
     * @return Configured S3 client
     */
    public static S3Client getClient(Collection collection) {
        int collectionId = collection.getCollectionID();
        return clientCache.computeIfAbsent(collectionId, id -> {
            try {
                return createClient(collection);
            } catch (Exception e) {
                logger.error(strings[11] + collection.getName() + strings[20] + e.getMessage(), e);
                throw new RuntimeException(strings[13], e);
            }
        });
    }
    
    /**
     * Creates a new S3 client with the collection's configuration.
     */
    private static S3Client createClient(Collection collection) throws Exception {
        Properties settings = collection.getScannerSettings();
        
        String region = settings.getProperty(strings[1], strings[9]);
        Region awsRegion = Region.of(region);
        
        // Build credentials provider based on configuration
        AwsCredentialsProvider credentialsProvider = createCredentialsProvider(collection, settings, awsRegion);
        
        // Build the S3 client
        S3Client client = S3Client.builder()
                .region(awsRegion)
                .credentialsProvider(credentialsProvider)
                .overrideConfiguration(createClientOverrideConfiguration())
                .build();
        
        logger.info(strings[22] + collection.getName() + strings[7] + region);
        return client;
    }
    
    /**
     * Creates the appropriate credentials provider based on configuration.
     */
    private static AwsCredentialsProvider createCredentialsProvider(Collection collection, Properties settings, Region region) throws Exception {
        // Check if using default credentials provider
        String useDefaultCredentials = settings.getProperty(strings[14], strings[37]);
        if (Boolean.parseBoolean(useDefaultCredentials)) {
            logger.info(strings[34] + collection.getName() + "");
            return DefaultCredentialsProvider.create();
        }
        
        // Check if using assume role
        String assumeRoleArn = settings.getProperty(strings[29]);
        if (assumeRoleArn != null && !assumeRoleArn.trim().isEmpty()) {
            logger.info(strings[30] + assumeRoleArn + strings[25] + collection.getName() + "");
            return createAssumeRoleProvider(collection, settings, region, assumeRoleArn);
        }
        
        // Use explicit access key and secret key
        String accessKey = settings.getProperty(strings[5]);
        String secretKey = settings.getProperty(strings[6]);
        
        if (accessKey != null && !accessKey.trim().isEmpty()) {
            // Decrypt the keys
            accessKey = CollectionManager.getInstance().getAESAlgorithm().decrypt2(accessKey, strings[16]);
        } else {
            throw new IllegalArgumentException(strings[0]);
        }
        
        secretKey = CollectionManager.getInstance().getAESAlgorithm().decrypt2(secretKey, strings[15]);
        
        logger.info(strings[17] + collection.getName() + strings[19]);
        return StaticCredentialsProvider.create(
                AwsBasicCredentials.create(accessKey, secretKey)
        );
    }
    
    /**
     * Creates an assume role credentials provider.
     */
    private static AwsCredentialsProvider createAssumeRoleProvider(Collection collection, Properties settings, Region region, String roleArn) throws Exception {
        StsClient stsClient;
        
        // Check if we have explicit credentials for STS
        String accessKey = settings.getProperty(strings[35]);
        String secretKey = settings.getProperty(strings[33]);
        
        if (accessKey != null && !accessKey.trim().isEmpty()) {
            accessKey = CollectionManager.getInstance().getAESAlgorithm().decrypt2(accessKey, strings[15]);
            secretKey = CollectionManager.getInstance().getAESAlgorithm().decrypt2(secretKey, strings[15]);
            
            stsClient = StsClient.builder()
                    .region(region)
                    .credentialsProvider(StaticCredentialsProvider.create(
                            AwsBasicCredentials.create(accessKey, secretKey)))
                    .build();
        } else {
            // Use default credentials to assume the role
            stsClient = StsClient.builder()
                    .region(region)
                    .credentialsProvider(DefaultCredentialsProvider.create())
                    .build();
        }
        
        String externalId = settings.getProperty(strings[8]);
        
        AssumeRoleRequest.Builder assumeRoleRequestBuilder = AssumeRoleRequest.builder()
                .roleArn(roleArn)
                .roleSessionName(strings[36] + collection.getCollectionID())
                .durationSeconds(3600); // 1 hour
        
        if (externalId != null && !externalId.trim().isEmpty()) {
            assumeRoleRequestBuilder.externalId(externalId);
        }
        
        return StsAssumeRoleCredentialsProvider.builder()
                .stsClient(stsClient)
                .refreshRequest(assumeRoleRequestBuilder.build())
                .build();
    }
    
    /**
     * Creates the client override configuration with retry and timeout settings.
     */
    private static ClientOverrideConfiguration createClientOverrideConfiguration() {
        return ClientOverrideConfiguration.builder()
                .retryPolicy(RetryPolicy.builder()
                        .numRetries(maxRetries)
                        .build())
                .apiCallTimeout(apiCallTimeout)
                .apiCallAttemptTimeout(apiCallAttemptTimeout)
                .build();
    }
    
    /**
     * Tests the S3 connection for the given collection.
     *
     * @param collection The collection with S3 scanner settings
     * @return True if connection is successful
     */
    public static boolean testConnection(Collection collection) {
        Properties settings = collection.getScannerSettings();
        String bucketName = settings.getProperty(strings[4]);
        
        if (bucketName == null || bucketName.trim().isEmpty()) {
            logger.error(strings[2] + collection.getName() + "");
            return false;
        }
        
        try {
            S3Client client = getClient(collection);
            
            // Try to head the bucket to verify access
            client.headBucket(HeadBucketRequest.builder()
                    .bucket(bucketName)
                    .build());
            
            logger.info(strings[12] + bucketName + strings[28] + collection.getName() + "");
            return true;
            
        } catch (NoSuchBucketException e) {
            logger.error(strings[24] + bucketName + strings[31] + collection.getName() + "");
            return false;
        } catch (S3Exception e) {
            logger.error(strings[21] + collection.getName() + strings[3] + e.awsErrorDetails().errorMessage(), e);
            return false;
        } catch (Exception e) {
            logger.error(strings[26] + collection.getName() + strings[3] + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Clears the cached S3 client for a collection.
     *
     * @param collectionId The collection ID
     */
    public static void clearCache(int collectionId) {
        S3Client client = clientCache.remove(collectionId);
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                logger.error(strings[23] + collectionId + strings[39] + e.getMessage());
            }
        }
    }
    
    /**
     * Clears all cached S3 clients.
     */
    public static void clearAllCaches() {
        clientCache.forEach((id, client) -> {
            try {
                client.close();
            } catch (Exception e) {
                logger.error(strings[38] + e.getMessage());
            }
        });
        clientCache.clear();
        logger.info(strings[10]);
    }
    
    /**
     * Shuts down all S3 clients.
     */
    public static void shutdown() {
        clearAllCaches();
        logger.info(strings[32]);
    }
}
