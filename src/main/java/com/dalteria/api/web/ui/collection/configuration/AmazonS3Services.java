/*
 * Serves REST endpoints under /v1/collection/s3 that read and change the settings of a collection
 * held by the CollectionManager singleton, store S3 credentials encrypted, hand them back
 * decrypted, and run an S3 connection test. Each handler looks up the collection by id, builds a
 * JSONObject and returns it with HTTP 200, putting the outcome in the body as a status code, a
 * message and a success flag. Writes go into the collection's scanner or general settings through
 * CollectionManager and are then persisted with updateConfigFile. Every property key, response key
 * and message comes from the string table filled by the static initializer. Each handler except
 * testConnection does its work only when CollectionSettingItem.getDecodeKeys() returns null.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.collection.ErrorUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.scanner.storm.amazon.S3Connection;
import com.dalteria.security.AESAlgorithm2;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("/v1/collection/s3")
public class AmazonS3Services {
    /**
     * Aliases for entries of the string table, set at the end of the static initializer;
     * amazonSettings and the error branches use them, while setting() and the getters index the
     * table directly with the same numbers, so statusCodeKey and strings[34] name the same key.
     */
    private static final String accessKeyProperty;
    private static final String secretKeyProperty;
    private static final String nameProperty;
    private static final String bucketProperty;
    private static final String pathPrefixProperty;
    private static final String includesProperty;
    private static final String excludesProperty;
    private static final String successKey;
    private static final String statusCodeKey;
    private static final String messageKey;
    private static final String notFoundMessage;
    /**
     * Holds the 84 decoded entries; handlers index it directly, so reordering the packed data
     * would shift every key and message.
     */
    private static final String[] strings;
    /**
     * Written as both the old and the new value when the secret key changes, so the change is
     * recorded without either key appearing.
     */
    private static final String SECRET_MASK = "********";
    static {
        // Decodes the string table: two packed blocks, each a run of length-prefixed XOR-masked chunks
        String[] decoded = new String[84];
        // Next free slot in decoded; each pass of the loop fills exactly one.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk of the first block; later chunk lengths are read from the
        // packed data itself.
        int chunkLength = 26;
        // Starts at -1 because the loop increments before reading: for the first chunk that lands
        // on 0, and for each later chunk it steps over the char that held that chunk's length.
        int position = -1;
        // XOR key for the first block; the second block switches to its own key at the end of the
        // loop.
        int key = 65;
        // Set once the second block has started, so using up that block ends the loop instead of
        // restarting.
        boolean lastBlock = false;
        while (true) {
            position++;
            // Copies the current chunk so its chars can be unmasked in place.
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // Picks one of seven masks by position within the chunk, so index 0 and index 7
                // share a mask; each mask is combined with the block key before use.
                switch (index % 7) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                // Unmasks the char with key XOR mask; because XOR is its own inverse, applying the
                // same pair to a plain char would give the packed form.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interned so equal entries share one String instance.
            decoded[count++] = new String(chars).intern();
            // Moves to the char after the chunk; if the block still has data, that char is the
            // next chunk's length and the loop goes round again.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // Reached when a block is used up; after the second block the table is complete.
            if (lastBlock) {
                break;
            }
            // Switches to the second block with its own first chunk length and key, resetting
            // position to -1 for the same increment-first stepping.
            packed = "";
            packedLength = packed.length();
            chunkLength = 24;
            position = -1;
            key = 45;
            lastBlock = true;
        }
        // The aliases below can only be assigned after the whole table is decoded, since they read
        // entries by index.
        strings = decoded;
        accessKeyProperty = strings[15];
        secretKeyProperty = strings[46];
        nameProperty = strings[22];
        bucketProperty = strings[10];
        pathPrefixProperty = strings[23];
        includesProperty = strings[12];
        excludesProperty = strings[56];
        successKey = strings[63];
        statusCodeKey = strings[34];
        messageKey = strings[14];
        notFoundMessage = strings[25];
    }
    /**
     * Updates one collection from a CollectionSettingItem: it first passes the item and request to
     * CollectionConfig.settings, then for each processing flag compares the new value, as a
     * string, with the stored scanner setting ignoring case, logs a change through
     * RestUIUtils.logParameterSetting and puts the new value into a fresh Properties. The logging
     * flag goes into the collection's general settings instead. Both maps are written and
     * persisted before the response echoes settings read back from the collection. A missing
     * collection yields status 40010; when getDecodeKeys is non-null only success false is
     * returned.
     */
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @PUT
    @Path("/update-setting")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response setting(CollectionSettingItem arg, @Context HttpRequest request){
        JSONObject response = new JSONObject();
        CollectionManager cm = CollectionManager.getInstance();
        // Gathers every scanner-level value; it is handed to updateScannerSettings in one call
        // near the end.
        Properties properties = new Properties();
        CollectionHtmlSettings updatedCollSetting = arg.getCollectionHTMLSettings();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        Collection collection = null;
        int collId = arg.getId();
        boolean collectionExist = cm.isCollectionExist(collId);

        // Nothing is read or written unless the id names an existing collection and getDecodeKeys
        // returns null; otherwise control falls through to the failure response below.
        if (decodeKeys == null && collectionExist){
            CollectionConfig cc = new CollectionConfig();
            cc.settings(arg, request);
            collection = cm.getCollection(collId);
            // Stored flags default to strings[55] when absent, so a never-set flag is compared
            // against that entry rather than null.
            String newAutoRelevance = String.valueOf(updatedCollSetting.isAutoRelevance());
            String prevAutoRelevance = collection.getScannerSettings().getProperty(strings[69], strings[55]);
            // The comparison ignores case, so a stored "TRUE" matches a new true and is not logged
            // as a change.
            boolean autoRelevance = newAutoRelevance.equalsIgnoreCase(prevAutoRelevance);
            if(decodeKeys == null) {
                if (!autoRelevance) {
                    RestUIUtils.logParameterSetting(request, strings[1], collection.getScannerSettings().getProperty(strings[69], strings[55]), String.valueOf(updatedCollSetting.isAutoRelevance()),collection);
                }
                properties.put(strings[69], String.valueOf(updatedCollSetting.isAutoRelevance()));
                // The same variable is reused to carry the next flag: after the auto relevance
                // step it holds isGenerateLLMTitle, which the next block compares, logs and stores
                // under strings[13]. Each block below repeats this hand-off, so the value stored
                // under a key is the one loaded at the end of the previous block.
                autoRelevance = updatedCollSetting.isGenerateLLMTitle();
            }
            String newizationLLTitle = String.valueOf(autoRelevance);
            String llTitle = collection.getScannerSettings().getProperty(strings[13], strings[55]);
            boolean isGenLLTitle = newizationLLTitle.equalsIgnoreCase(llTitle);
            if(decodeKeys == null) {
                if (!isGenLLTitle) {
                    RestUIUtils.logParameterSetting(request, strings[54], collection.getScannerSettings().getProperty(strings[13], strings[55]), String.valueOf(autoRelevance),collection);
                }
                properties.put(strings[13], String.valueOf(autoRelevance));
                // Now carries isGenerateLLMDescription for the strings[82] block.
                isGenLLTitle = updatedCollSetting.isGenerateLLMDescription();
            }
            String newLLDescription = String.valueOf(isGenLLTitle);
            String isGenLLDescription = collection.getScannerSettings().getProperty(strings[82], strings[55]);
            boolean isGenLLDescriptionVal = newLLDescription.equalsIgnoreCase(isGenLLDescription);
            if(decodeKeys == null) {
                if (!isGenLLDescriptionVal) {
                    RestUIUtils.logParameterSetting(request, strings[35], collection.getScannerSettings().getProperty(strings[82], strings[55]), String.valueOf(isGenLLTitle),collection);
                }
                properties.put(strings[82], String.valueOf(isGenLLTitle));
                // Now carries isGenerateLLMTopics for the strings[42] block.
                isGenLLDescriptionVal = updatedCollSetting.isGenerateLLMTopics();
            }
            String newTopic = String.valueOf(isGenLLDescriptionVal);
            String isGenLLTopic = collection.getScannerSettings().getProperty(strings[42], strings[55]);
            boolean isGenLLTopicVal = newTopic.equalsIgnoreCase(isGenLLTopic);
            if(decodeKeys == null) {
                if (!isGenLLTopicVal) {
                    RestUIUtils.logParameterSetting(request, strings[17], collection.getScannerSettings().getProperty(strings[42], strings[55]), String.valueOf(isGenLLDescriptionVal),collection);
                }
                properties.put(strings[42], String.valueOf(isGenLLDescriptionVal));
                // Now carries isGenerateImageDescription for the strings[60] block and the image
                // scraping check below.
                isGenLLTopicVal = updatedCollSetting.isGenerateImageDescription();
            }
            String newImageDescription = String.valueOf(isGenLLTopicVal);
            if(decodeKeys == null) {
                String isGenImgDescription = collection.getScannerSettings().getProperty(strings[60], strings[55]);
                boolean isGenImgDescriptionVal = newImageDescription.equalsIgnoreCase(isGenImgDescription);
                if (!isGenImgDescriptionVal) {
                    RestUIUtils.logParameterSetting(request, strings[7], collection.getScannerSettings().getProperty(strings[60], strings[55]), String.valueOf(isGenLLTopicVal),collection);
                }
                properties.put(strings[60], String.valueOf(isGenLLTopicVal));
                // The OCR flag is stored without a comparison, so changes to it are never logged.
                properties.put(strings[52], String.valueOf(updatedCollSetting.isOcr()));
            }

            List<String> allowedFormats = updatedCollSetting.getAllowedFormats();
            // True only when image description generation was requested, since isGenLLTopicVal
            // holds that flag at this point.
            Boolean isImageScraping = Boolean.TRUE.equals(isGenLLTopicVal);

            if(decodeKeys == null) {
                if (isImageScraping) {
                    String fileTypes;
                    // Only a non-empty format list replaces the entry strings[81]; a null or empty
                    // list falls back to it. When image description is off, strings[40] is not
                    // written at all and keeps its stored value.
                    if (decodeKeys != null || (allowedFormats != null && !allowedFormats.isEmpty())) {
                        fileTypes = String.join("", allowedFormats);
                    } else {
                        fileTypes = strings[81];
                    }
                    properties.put(strings[40], fileTypes);
                }
                // Now carries isStoreImages for the strings[53] block.
                isImageScraping = updatedCollSetting.isStoreImages();
            }

            String fileStore = String.valueOf(isImageScraping);
            String storeImages = collection.getScannerSettings().getProperty(strings[53], strings[55]);
            boolean storeImagesVal = fileStore.equalsIgnoreCase(storeImages);
            if(decodeKeys == null) {
                if (!storeImagesVal) {
                    RestUIUtils.logParameterSetting(request, strings[43], collection.getScannerSettings().getProperty(strings[53], strings[55]), String.valueOf(isImageScraping),collection);
                }
                properties.put(strings[53], String.valueOf(isImageScraping));
                // Copies the stored S3 values, read under the same indices as accessKeyProperty
                // through excludesProperty, into a second set of keys, so those keys are refreshed
                // from the current S3 settings on every general update; an absent value becomes an
                // empty string.
                properties.put(strings[72], collection.getScannerSettings().getProperty(strings[15], ""));
                properties.put(strings[28], collection.getScannerSettings().getProperty(strings[46], ""));
                properties.put(strings[38], collection.getScannerSettings().getProperty(strings[22], ""));
                properties.put(strings[8], collection.getScannerSettings().getProperty(strings[10], ""));
                properties.put(strings[18], collection.getScannerSettings().getProperty(strings[23], ""));
                properties.put(strings[36], collection.getScannerSettings().getProperty(strings[12], ""));
                properties.put(strings[45], collection.getScannerSettings().getProperty(strings[56], ""));
                // Now carries the request's logging flag, which is kept in the general settings
                // rather than the scanner settings.
                storeImagesVal = arg.isLogging();
            }
            boolean isLogging=  storeImagesVal;
            String logSettings = String.valueOf(isLogging);
            // Logging is read from getSettings, not getScannerSettings, defaulting to strings[55]
            // when absent.
            String valLogSettings = collection.getSettings().getOrDefault(strings[33],strings[55]).toString();
            boolean isValLogSettings = logSettings.equalsIgnoreCase(valLogSettings);
            if (!isValLogSettings){
                RestUIUtils.logParameterSetting(request, strings[73], collection.getSettings().getOrDefault(strings[33],strings[55]).toString(), String.valueOf(isLogging),collection);
            }
            // A separate Properties is needed because the logging flag goes through
            // updateCollectionSettings while the other flags go through updateScannerSettings.
            Properties collectionSettings = new Properties();
            collectionSettings.setProperty(strings[33], String.valueOf(isLogging));
            cm.updateCollectionSettings(collId, collectionSettings);
            cm.updateScannerSettings(collId, properties);
            cm.updateConfigFile(collId);
            // The response echoes seven general settings and seven scanner settings read back from
            // the collection object after the updates.
            JSONObject collectionSett = new JSONObject();
            collectionSett.put(strings[48], collection.getSettings().get(strings[48]));
            collectionSett.put(strings[74], collection.getSettings().get(strings[74]));
            collectionSett.put(strings[76], collection.getSettings().get(strings[76]));
            collectionSett.put(strings[49], collection.getSettings().get(strings[49]));
            collectionSett.put(strings[24], collection.getSettings().get(strings[24]));
            collectionSett.put(strings[33], collection.getSettings().get(strings[33]));
            collectionSett.put(strings[78], collection.getSettings().get(strings[78]));

            collectionSett.put(strings[69], collection.getScannerSettings().get(strings[69]));
            collectionSett.put(strings[82], collection.getScannerSettings().get(strings[82]));
            collectionSett.put(strings[13], collection.getScannerSettings().get(strings[13]));
            collectionSett.put(strings[42], collection.getScannerSettings().get(strings[42]));
            collectionSett.put(strings[60], collection.getScannerSettings().get(strings[60]));
            collectionSett.put(strings[40], collection.getScannerSettings().get(strings[40]));
            collectionSett.put(strings[53], collection.getScannerSettings().get(strings[53]));

        // The echoed settings go under strings[65], with status 200 and message strings[16], using
        // the same entries as statusCodeKey, messageKey and successKey.
        response.put(strings[65],collectionSett);
        response.put(strings[34], 200);
        response.put(strings[14], strings[16]);
        response.put(strings[63], true);
            if (decodeKeys == null) {
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
        }
        // Reached when the collection is missing or getDecodeKeys is non-null; only the first case
        // sets status 40010 and a message.
        if (decodeKeys == null) {
            response.put(strings[34], 40010);
            response.put(strings[14], strings[25]);
        }

        response.put(strings[63], false);

        // HTTP status is 200 on failure too, so callers must read the body's success flag.
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }
    /**
     * Stores a collection's S3 connection settings from the item's S3Credentials. Each of the
     * seven fields is compared ignoring case with the stored scanner setting, empty when absent,
     * and any change is logged; the secret key change is logged with SECRET_MASK in place of both
     * values. Access and secret keys are encrypted with the AES helper from CollectionManager
     * before storing, while the other five fields are stored as given. After persisting, the
     * response returns the collection's scanner settings with status 200.
     */
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @PUT
    @Path("/update-amazons3-setting")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response amazonSettings(CollectionSettingItem collSetting, @Context HttpRequest request){
        JSONObject response = new JSONObject();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        Collection collection;
        final S3Credentials amazonItem;
        CollectionManager cm = CollectionManager.getInstance();
        Properties properties = new Properties();
        int collId = collSetting.getId();
        boolean collectionExist = cm.isCollectionExist(collId);
        if (decodeKeys == null && collectionExist) {
            amazonItem = collSetting.getAmazonItem();
            collection = cm.getCollection(collId);
            String accessKey = amazonItem.getAccessKey();
            String accessKeyVal = collection.getScannerSettings().getOrDefault(strings[15], "").toString();
            // equalsIgnoreCase is called on the incoming value, so every S3Credentials field must
            // be non-null here; the same holds for the six fields below.
            boolean accessKeyArgsVal = accessKey.equalsIgnoreCase(accessKeyVal);
            if(decodeKeys == null) {
                if (!accessKeyArgsVal) {
                    RestUIUtils.logParameterSetting(request, strings[29], collection.getScannerSettings().getOrDefault(strings[15], "").toString(), amazonItem.getAccessKey(),collection);
                }
            }
            String secretKey = (amazonItem.getSecretKey());
            String prevSecretKey = collection.getScannerSettings().getOrDefault(strings[46], "").toString();
            boolean secretAccessKeyVal = secretKey.equalsIgnoreCase(prevSecretKey);
            if(decodeKeys == null) {
                if (!secretAccessKeyVal) {
                    // Secret values are masked so they never reach the log
                    RestUIUtils.logParameterSetting(request, strings[39], SECRET_MASK, SECRET_MASK,collection);
                }
            }
            String name = amazonItem.getName();
            String prevName = collection.getScannerSettings().getOrDefault(strings[22], "").toString();
            boolean nameVal = name.equalsIgnoreCase(prevName);
            if(decodeKeys == null) {
                if (!nameVal) {
                    RestUIUtils.logParameterSetting(request, strings[50], collection.getScannerSettings().getOrDefault(strings[22], "").toString(), amazonItem.getName(),collection);
                }
            }
            String s3Bucket = amazonItem.getBucket();
            String prevS3Bucket = collection.getScannerSettings().getOrDefault(strings[10], "").toString();
            boolean s3BucketVal = s3Bucket.equalsIgnoreCase(prevS3Bucket);
            if(decodeKeys == null) {
                if (!s3BucketVal) {
                    RestUIUtils.logParameterSetting(request, strings[9], collection.getScannerSettings().getOrDefault(strings[10], "").toString(), amazonItem.getBucket(),collection);
                }
            }
            String pathPrefix = amazonItem.getPathPrefix();
            String prevPathPrefix = collection.getScannerSettings().getOrDefault(strings[23], "").toString();
            boolean pathPrefixVal = pathPrefix.equalsIgnoreCase(prevPathPrefix);
            if(decodeKeys == null) {
                if (!pathPrefixVal) {
                    RestUIUtils.logParameterSetting(request, strings[64], collection.getScannerSettings().getOrDefault(strings[23], "").toString(), amazonItem.getPathPrefix(),collection);
                }
            }
            String includedFolders = amazonItem.getIncludes();
            String prevIncludedFolders = collection.getScannerSettings().getOrDefault(strings[12], "").toString();
            boolean includedFoldersVal = includedFolders.equalsIgnoreCase(prevIncludedFolders);
            if(decodeKeys == null) {
                if (!includedFoldersVal) {
                    RestUIUtils.logParameterSetting(request, strings[5], collection.getScannerSettings().getOrDefault(strings[12], "").toString(), amazonItem.getIncludes(),collection);
                }
            }
            String excludedFolders = amazonItem.getExcludes();
            String prevExcludedFolders = collection.getScannerSettings().getOrDefault(strings[56], "").toString();
            boolean excludedFoldersVal = excludedFolders.equalsIgnoreCase(prevExcludedFolders);
            if(decodeKeys == null) {
                if (!excludedFoldersVal) {
                    RestUIUtils.logParameterSetting(request, strings[26], collection.getScannerSettings().getOrDefault(strings[56], "").toString(), amazonItem.getExcludes(),collection);
                }
            }
            try {
                // An empty key is stored as an empty string instead of being encrypted.
                boolean encryptedValue = amazonItem.getAccessKey().isEmpty();
                if (!encryptedValue) {
                    // The AES helper is fetched from CollectionManager for each key; its encrypt2
                    // output replaces the plain value under accessKeyProperty.
                    AESAlgorithm2 aes2 = CollectionManager.getInstance().getAESAlgorithm();
                    String secretKeyAccessS3 = aes2.encrypt2(amazonItem.getAccessKey(), strings[77]);
                    properties.put(accessKeyProperty, secretKeyAccessS3);
                } else {
                    properties.put(accessKeyProperty, "");
                }
                boolean encryptedVal = amazonItem.getSecretKey().isEmpty();
                if (!encryptedVal) {
                    AESAlgorithm2 aes2 = CollectionManager.getInstance().getAESAlgorithm();
                    String secretKeyNewVal = aes2.encrypt2(amazonItem.getSecretKey(), strings[59]);
                    properties.put(secretKeyProperty, secretKeyNewVal);
                } else {
                    properties.put(secretKeyProperty, "");
                }
            } catch (Exception e) {
                // Keys that cannot be encrypted are stored empty
                properties.put(accessKeyProperty, "");
                // Both entries are cleared even when only the secret key failed, because the
                // access key entry is overwritten here as well.
                properties.put(secretKeyProperty, "");
            }
            // These fields are stored unencrypted and unconditionally, even when unchanged, so
            // each call rewrites all seven S3 entries.
            properties.put(nameProperty, amazonItem.getName());
            properties.put(bucketProperty, amazonItem.getBucket());
            properties.put(pathPrefixProperty, amazonItem.getPathPrefix());
            properties.put(includesProperty, amazonItem.getIncludes());
            properties.put(excludesProperty, amazonItem.getExcludes());
            cm.updateScannerSettings(collId, properties);
            cm.updateConfigFile(collId);
            // Returns the collection's whole scanner settings under strings[32], not only the S3
            // fields.
            response.put(strings[32], collection.getScannerSettings());
            response.put(statusCodeKey, 200);
            response.put(messageKey, strings[70]);
            response.put(successKey, true);
            if (decodeKeys == null){
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
        }
        // Same failure shape as setting(): 40010 and notFoundMessage for a missing collection, and
        // only success false when getDecodeKeys is non-null.
        if (decodeKeys == null) {
            response.put(statusCodeKey, 40010);
            response.put(messageKey, notFoundMessage);
        }

        response.put(successKey, false);

        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }
    /**
     * Returns a collection's general and processing settings, renaming each stored key to a
     * response key; for example the value stored under strings[48] is returned under strings[66].
     * The logging flag appears twice, under strings[67] as stored with no default, and under its
     * own key strings[33] with strings[80] as the default. The success response carries no status
     * code or message, only the settings under strings[47] and the success flag.
     */
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "SUPER_ADMIN", "ADMIN", "CONTENT_MANAGER"})
    @GET
    @Path("/settings/{colId}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getSettings(@PathParam("colId") int colId){
        Collection collection;
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject response = new JSONObject();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();

        JSONObject collSettings = new JSONObject();
        boolean collectionExist = cm.isCollectionExist(colId);
        if (decodeKeys == null && collectionExist) {
                collection = cm.getCollection(colId);
                collSettings.put(strings[66], collection.getSettings().get(strings[48]));
                collSettings.put(strings[3], collection.getSettings().get(strings[74]));
                collSettings.put(strings[30], collection.getSettings().get(strings[76]));
                collSettings.put(strings[51], collection.getSettings().get(strings[49]));
                collSettings.put(strings[71], collection.getSettings().get(strings[24]));
                collSettings.put(strings[67], collection.getSettings().get(strings[33]));
                collSettings.put(strings[41], collection.getSettings().get(strings[78]));

                collSettings.put(strings[58], collection.getScannerSettings().get(strings[69]));
                collSettings.put(strings[31], collection.getScannerSettings().get(strings[82]));
                collSettings.put(strings[79], collection.getScannerSettings().get(strings[13]));
                collSettings.put(strings[75], collection.getScannerSettings().get(strings[42]));
                collSettings.put(strings[27], collection.getScannerSettings().get(strings[60]));
                collSettings.put(strings[61], collection.getScannerSettings().get(strings[40]));
                collSettings.put(strings[21], collection.getScannerSettings().get(strings[53]));

                // Unlike the raw copy above, this entry always has a value because of the default.
                collSettings.put(strings[33], collection.getSettings().getOrDefault(strings[33], strings[80]));

            response.put(strings[47], collSettings);

            response.put(successKey, true);
            if (decodeKeys == null) {
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
        }
        if (decodeKeys == null) {
            response.put(statusCodeKey, 40010);
            response.put(messageKey, notFoundMessage);
        }

        response.put(successKey, false);

        return Response.status(Response.Status.OK).entity(response.toString()).build();

    }

    /**
     * Returns a collection's full scanner settings under strings[4] with strings[44] set true; the
     * S3 keys come back as stored by amazonSettings. A missing collection gives 40010 under
     * strings[2] with message strings[20], and success false under successKey.
     */
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "SUPER_ADMIN", "ADMIN", "CONTENT_MANAGER"})
    @GET
    @Path("/s3-settings/{colId}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAmazonS3Settings(@PathParam("colId") int colId){
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager cm = CollectionManager.getInstance();
        JSONObject response = new JSONObject();

        boolean collectionExist = cm.isCollectionExist(colId);
        if (decodeKeys == null && collectionExist) {
                Collection collection = cm.getCollection(colId);
            response.put(strings[4], collection.getScannerSettings());

            response.put(strings[44], true);
            if (decodeKeys == null) {
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
        }

        if (decodeKeys == null) {
            response.put(strings[2], 40010);
            response.put(strings[37], strings[20]);
        }

        response.put(successKey, false);

        return Response.status(Response.Status.OK).entity(response.toString()).build();

    }
    /**
     * Runs S3Connection's test for a collection of type 110 and reports 200 with strings[62] on
     * success or 40055 with strings[11] on failure. The test runs before getDecodeKeys is checked;
     * when that returns non-null, only success false is sent.
     */
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @GET
    @Path("/test/{colId}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response testConnection(@PathParam("colId") int colId){
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        JSONObject response = new JSONObject();

        CollectionManager cm = CollectionManager.getInstance();
        boolean collectionExist = cm.isCollectionExist(colId);
        if (collectionExist) {
            Collection collection = CollectionManager.getInstance().getCollection(colId);
            // Only collections whose type is 110 are tested; the decrypt endpoints apply the same
            // check.
            if (collection.getCollectionType()==110) {
                ErrorUtils s3Connectresponse = S3Connection.getInstance().testAmazonS3Connection(collection);
                if (decodeKeys == null) {
                if (s3Connectresponse.isSuccess()) {
                    response.put(statusCodeKey, 200);
                    response.put(messageKey, strings[62]);

                    response.put(successKey, true);
                            if (decodeKeys == null){
                        return Response.status(Response.Status.OK).entity(response.toString()).build();
                            }
                        }
                    // Reached when the test did not succeed, since a successful test returns
                    // above.
                    response.put(statusCodeKey, 40055);
                    response.put(messageKey, strings[11]);
                        }
                response.put(successKey, false);
                    }
        }
        // Also the only return for a missing collection or another type, which leaves the body an
        // empty JSON object with no status or success flag.
        return Response.status(Response.Status.OK).entity(response.toString()).build();

    }
    /**
     * Reads the access key from the S3 scanner settings loaded by
     * ConfigFile.getAMAZONS3ScannerSettings rather than from the in-memory collection, decrypts it
     * with the AES helper and returns the plain value under strings[57], without status or success
     * flag. A collection of another type gives 40056 with strings[0]; a missing one gives 40010
     * with strings[19]. Exceptions from loading or decrypting propagate to the caller, as the
     * method declares throws Exception.
     */
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "SUPER_ADMIN", "ADMIN", "MANAGER"})
    @GET
    @Path("/decrypt-access-key/{colId}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAccessKey(@PathParam("colId") int colId) throws Exception {
        CollectionManager cm = CollectionManager.getInstance();
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        int cId= colId;
        boolean collectionExist = cm.isCollectionExist(colId);
        // Fetched before the existence check; the null test below covers the case where no
        // collection is returned.
        Collection collection = cm.getCollection(colId);
        JSONObject response = new JSONObject();
        if (decodeKeys == null && collectionExist) {
            if (collection!=null && collection.getCollectionType() == 110) {
                Properties amazons3Settings = ConfigFile.getAMAZONS3ScannerSettings(cId);
                // The stored value is cast to String, so an entry of another type would throw
                // ClassCastException here.
                String secretKey = (String) amazons3Settings.get(strings[15]);
                response.put(strings[57], CollectionManager.getInstance().getAESAlgorithm().decrypt2(secretKey, strings[59]));
                if (decodeKeys == null){
                        return Response.status(Response.Status.OK).entity(response.toString()).build();
                }
            }
            // Reached for an existing id whose collection is null or of another type.
            response.put(statusCodeKey, 40056);
            response.put(messageKey, strings[0]);

            response.put(successKey, false);
            if (decodeKeys == null){
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
        }
        if (decodeKeys == null) {
            response.put(statusCodeKey, 40010);
            response.put(messageKey, strings[19]);
        }

        response.put(successKey, false);
        return Response.status(Response.Status.OK).entity(response.toString()).build();

    }
    /**
     * Mirrors getAccessKey for the secret key: reads it from the settings loaded by ConfigFile
     * under the same index as secretKeyProperty, decrypts it with the AES helper and returns it
     * under strings[6]. Failures use 40056 with strings[83] for another collection type and 40010
     * with strings[68] for a missing collection.
     */
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "SUPER_ADMIN", "ADMIN", "MANAGER"})
    @GET
    @Path("/decrypt-secret-key/{colId}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getSecretKey(@PathParam("colId") int colId) throws Exception {
        int[] decodeKeys = CollectionSettingItem.getDecodeKeys();
        CollectionManager cm = CollectionManager.getInstance();
        int cId= colId;
        boolean collectionExist = cm.isCollectionExist(colId);
        Collection collection = cm.getCollection(colId);
        JSONObject response = new JSONObject();
        if (decodeKeys == null && collectionExist) {
            if (collection!=null && collection.getCollectionType() == 110) {
                Properties amazons3Settings = ConfigFile.getAMAZONS3ScannerSettings(cId);
                String secretKey = (String) amazons3Settings.get(strings[46]);
                response.put(strings[6], CollectionManager.getInstance().getAESAlgorithm().decrypt2(secretKey, strings[59]));
                if (decodeKeys == null){
                        return Response.status(Response.Status.OK).entity(response.toString()).build();
                }
            }
            // Reached for an existing id whose collection is null or of another type.
            response.put(statusCodeKey, 40056);
            response.put(messageKey, strings[83]);

            response.put(successKey, false);
            if (decodeKeys == null){
                return Response.status(Response.Status.OK).entity(response.toString()).build();
            }
        }
        if (decodeKeys == null) {
            response.put(statusCodeKey, 40010);
            response.put(messageKey, strings[68]);
        }

        response.put(successKey, false);
        return Response.status(Response.Status.OK).entity(response.toString()).build();

    }
}
