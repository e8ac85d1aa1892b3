/*
 * Supplies S3 clients and connection checks for a collection, reached through the lazily created
 * singleton from getInstance. The V2 methods hand client creation and testing to S3ClientFactory.
 * The deprecated path builds an SDK v1 client from decrypted credentials and an optional region in
 * the collection's scanner settings, keeps it in the s3Client field, and tests it by asking
 * whether the configured bucket exists. Both test methods report results as ErrorUtils values
 * instead of throwing. Property names, messages and the logger name all come from the
 * lookupStrings table, which the static block fills before creating the logger.
 */
package com.dalteria.scanner.storm.amazon;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.dalteria.api.web.ui.collection.ErrorUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.Properties;

import software.amazon.awssdk.services.s3.S3Client;

public class S3Connection {

    /**
     * Holds the client most recently built by getAmazonS3Connection or testAmazonS3Connection,
     * whichever collection it was for; each call overwrites it.
     */
    AmazonS3 s3Client = null;
    private static S3Connection instance;
    /**
     * Assigned at the end of the static block, because its name is read from lookupStrings.
     */
    private static final SBLogger logger;

    /**
     * Returns the S3 client for a collection from the client factory
     */
    public S3Client getS3ClientV2(Collection collection) {
        return S3ClientFactory.getClient(collection);
    }

    /**
     * Tests the S3 connection of a collection through the client factory
     */
    public ErrorUtils testS3ConnectionV2(Collection collection) {
        ErrorUtils error = new ErrorUtils();

        // Any exception from the factory is turned into a failed result carrying the exception's
        // localized message; a null message shows up as the text "null".
        try {
            boolean success = S3ClientFactory.testConnection(collection);

            if (success) {
                error.setSuccess(true);
                error.setMsg(lookupStrings[8] + collection.getName() + "");
            } else {
                error.setSuccess(false);
				error.setMsg(lookupStrings[10] + collection.getName() + "");
            }
        } catch (Exception e) {
            error.setSuccess(false);
            error.setMsg(lookupStrings[5] + e.getLocalizedMessage());
        }

        return error;
    }

    /**
     * @deprecated Use getS3ClientV2 for AWS SDK v2
     */
    @Deprecated
    public AmazonS3 getAmazonS3Connection(Collection collection) throws Exception {
        // The access key and secret key are stored encrypted in the scanner settings, so decrypt2
        // runs on them here. It runs outside the try block, so a decryption failure propagates to
        // the caller.
        Properties scannerSettings = collection.getScannerSettings();
        // Decrypt credentials before using them
        String accessKeyID = CollectionManager.getInstance().getAESAlgorithm().decrypt2(scannerSettings.getProperty(lookupStrings[1]), lookupStrings[0]);
        String secretKey = CollectionManager.getInstance().getAESAlgorithm().decrypt2(scannerSettings.getProperty(lookupStrings[4]), lookupStrings[6]);
        String region = scannerSettings.getProperty(lookupStrings[12]);
        try {
            BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(accessKeyID, secretKey);

            // Trimming turns a whitespace-only region into an empty string; for example, "  "
            // takes the else branch, while " us-east-1 " becomes "us-east-1".
            if (region != null) {
                region = region.trim();
            }

            if(region != null && !region.isEmpty()) {
                s3Client = AmazonS3ClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(basicAWSCredentials))
                        .withRegion(region)
                        .build();
            } else {
                // With no region configured, this constructor takes only the credentials and sets
                // no region here.
                s3Client = new AmazonS3Client(basicAWSCredentials);
            }
        } catch (Exception e) {
            // A failure while building is only logged. The method then returns whatever s3Client
            // already held, which may be null or the client of an earlier collection.
            logger.error(lookupStrings[13] + collection.getName() + lookupStrings[7] + e.getMessage(), e);
        }
        return s3Client;
    }

    /**
     * @deprecated Use testS3ConnectionV2 for AWS SDK v2
     */
    @Deprecated
    public ErrorUtils testAmazonS3Connection(Collection collection) {
        ErrorUtils error = new ErrorUtils();
        S3Connection connection = S3Connection.getInstance();

        String bName = collection.getScannerSettings().getProperty(lookupStrings[9]);

        try {
            // This sets the singleton's s3Client field and copies the result into this instance's
            // field. If the result is null, the call below throws a NullPointerException that the
            // catch reports as a failure.
            s3Client = connection.getAmazonS3Connection(collection);

            if (s3Client.doesBucketExistV2(bName)) {
                error.setSuccess(true);
                error.setMsg(lookupStrings[3] + collection.getName());
            } else {
                error.setSuccess(false);
                error.setMsg(lookupStrings[2] + collection.getName());
            }
        } catch (Exception e) {
            error.setSuccess(false);
            error.setMsg(lookupStrings[11] + e.getLocalizedMessage());
        }
        return error;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public synchronized static S3Connection getInstance() {
        if (instance == null) {
            instance = new S3Connection();
        }
        return instance;
    }

    /**
     * Clears the client factory's caches
     */
    public static void clearCaches() {
        S3ClientFactory.clearAllCaches();
    }

    /**
     * Fifteen entries, indexed by position throughout the class; the static block must produce no
     * more than fifteen strings.
     */
    private static final String[] lookupStrings;
    static {
        String[] strings = new String[15];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0014';
        int key = 8;
        int position = -1;
        boolean lastPart = false;
        // The strings are stored as length-prefixed segments in two parts, each part XORed with its own key
        while (true) {
            // Position starts at -1, so the first increment lands on 0. Each later increment skips
            // the length character that precedes the next segment.
            position++;
            char[] cArray = encoded.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < cArray.length; j++) {
                int mask;
                // The mask cycles through seven values by index; each character is XORed with key
                // ^ mask, which reverses the same XOR applied when the string was encoded.
                switch (j % 7) {
                    case 0:
                        mask = 59;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                cArray[j] = (char) (cArray[j] ^ (key ^ mask));
            }
            strings[count++] = new String(cArray).intern();
            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            // When the first part runs out, the loop restarts on the second part with its own key
            // and initial length; after the second part it stops.
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '2';
            key = 106;
            position = -1;
            lastPart = true;
        }
        lookupStrings = strings;
        // Created only after lookupStrings is assigned, since entry 14 supplies the logger name.
        logger = LogManager.getLogger(lookupStrings[14]);
    }
}
