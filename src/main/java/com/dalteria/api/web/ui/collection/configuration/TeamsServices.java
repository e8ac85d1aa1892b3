/*
 * Serves REST endpoints under /v1/collection/teams that save and read a collection's connector
 * settings: credentials, indexing options, and a check that the stored identifiers are present.
 * Each handler gets the CollectionManager singleton and checks that the collection id exists. It
 * then works on the collection's scanner-settings Properties. Writes go through
 * updateScannerSettings and then updateConfigFile, and the reply is built by rereading the saved
 * properties. Every property key, JSON field name and message text comes from the static string
 * table filled in the class initializer. The nested Teams bean carries the request's fields and
 * sets its own defaults in its constructor.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.security.AESAlgorithm2;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each handler builds its JSON body by hand with org.json and returns it as a string. The HTTP
 * status and the body's status field do not always match: the two update handlers answer HTTP 200
 * with 40010 in the body for an unknown collection, while the GET and test handlers answer 404.
 */
@Path("/v1/collection/teams")
public class TeamsServices 
{
    private static final Logger logger = LoggerFactory.getLogger(TeamsServices.class);
    /**
     * Holds the 87 strings produced by the static initializer; the handlers index into it
     * directly, so moving an entry changes every key and message that uses its slot.
     */
    private static final String[] strings;
    /**
     * These four fields are aliases for table entries, read once at class load so the handlers can
     * use them by name.
     */
    private static final String notFoundMessage;
    private static final String successKey;
    private static final String statusKey;
    private static final String messageKey;

    static {
        // The string table is stored as two packed blocks of length-prefixed, XOR-masked chunks
        final String[] decoded = new String[87];
        // Character i of a chunk is XORed with key ^ mask[i % 7], so the mask repeats every seven
        // characters. For example, the ninth character (i = 8) uses mask[1] = 2, which gives 85 ^
        // 2 = 87 in the first block.
        final int[] mask = { 10, 2, 65, 80, 71, 61, 71 };
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk of each block has a fixed length; every later length is read from
        // the character that follows the previous chunk.
        int chunkLength = 4;
        int key = 85;
        // offset starts at -1 because the loop increments it before slicing. After a chunk, offset
        // lands on the length character, and the next increment steps past it.
        int offset = -1;
        boolean secondBlock = false;
        while (true) {
            ++offset;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
            }
            // Interning makes equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            // While data remains in the block, the character at offset is the next chunk's length
            // and not part of any string.
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // The loop ends only after the second block runs out; reaching the end of the first
            // block starts the second instead.
            if (secondBlock) {
                break;
            }
            // The second block starts with its own fixed first length (14) and key (100), and
            // offset is reset for the new data.
            secondBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 14;
            key = 100;
            offset = -1;
        }
        strings = decoded;
        // These aliases must be assigned after strings is set, because they read from it.
        successKey = strings[49];
        notFoundMessage = strings[63];
        statusKey = strings[68];
        messageKey = strings[45];
    }

    /**
     * Saves credentials by merging over the existing scanner settings. The client and tenant
     * values are always written, and an absent one is written as an empty string. The three
     * secret-like values are written only when non-empty, so sending an empty or missing value
     * keeps whatever the copied settings already held.
     */
    @PUT
    @Path("/update-credentials")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response updateCredentials(final CollectionSettingItem objSetting, @Context final HttpRequest request) {
        final JSONObject response = new JSONObject();
        final CollectionManager collectionManager = CollectionManager.getInstance();
        final int collectionId = objSetting.getId();
        if (collectionManager.isCollectionExist(collectionId)) {
            final Collection collection = collectionManager.getCollection(collectionId);
            final Properties props = collection.getScannerSettings();
            // This works on a copy of the current settings so the values not touched here go back
            // unchanged through updateScannerSettings. If there are no current settings, the copy
            // starts empty.
            final Properties teamsProps = new Properties();
            if (props != null) {
                teamsProps.putAll(props);
            }
            final TeamsServices.Teams teams = objSetting.getTeams();
            String clientId;
            // A null Teams object or a null field becomes an empty string. This lets the isEmpty
            // checks below decide whether a value is stored.
            if (teams != null && teams.getClientId() != null) {
                clientId = teams.getClientId();
            }
            else {
                clientId = "";
            }
            String clientSecret;
            if (teams != null && teams.getClientSecret() != null) {
                clientSecret = teams.getClientSecret();
            }
            else {
                clientSecret = "";
            }
            String teamsTenantId;
            if (teams != null && teams.getTenantId() != null) {
                teamsTenantId = teams.getTenantId();
            }
            else {
                teamsTenantId = "";
            }
            String accessToken;
            if (teams != null && teams.getAccessToken() != null) {
                accessToken = teams.getAccessToken();
            }
            else {
                accessToken = "";
            }
            String refreshToken;
            if (teams != null && teams.getRefreshToken() != null) {
                refreshToken = teams.getRefreshToken();
            }
            else {
                refreshToken = "";
            }
            teamsProps.put(TeamsServices.strings[7], clientId);
            teamsProps.put(TeamsServices.strings[5], teamsTenantId);
            // Each non-empty value is passed to encrypt2 with a second argument taken from the
            // table, and the returned string is stored instead of the raw input. The client secret
            // uses strings[52], and both tokens use strings[72].
            try {
                if (!clientSecret.isEmpty()) {
                    final AESAlgorithm2 aes = collectionManager.getAESAlgorithm();
                    final String encSecret = aes.encrypt2(clientSecret, TeamsServices.strings[52]);
                    teamsProps.put(TeamsServices.strings[56], encSecret);
                }
                if (!accessToken.isEmpty()) {
                    final AESAlgorithm2 aes = collectionManager.getAESAlgorithm();
                    final String encToken = aes.encrypt2(accessToken, TeamsServices.strings[72]);
                    teamsProps.put(TeamsServices.strings[12], encToken);
                }
                if (!refreshToken.isEmpty()) {
                    final AESAlgorithm2 aes = collectionManager.getAESAlgorithm();
                    final String encRefresh = aes.encrypt2(refreshToken, TeamsServices.strings[72]);
                    teamsProps.put(TeamsServices.strings[65], encRefresh);
                }
            }
            catch (Exception e) {
                TeamsServices.logger.error(TeamsServices.strings[2], (Throwable)e);
            }
            // The scanner settings are updated before the config file is written, so the file
            // reflects the new values. The reply is then built by reading the collection's
            // settings again.
            collectionManager.updateScannerSettings(collectionId, teamsProps);
            collectionManager.updateConfigFile(collectionId);
            final Properties savedProps = collection.getScannerSettings();
            final JSONObject settingsJson = new JSONObject();
            settingsJson.put(TeamsServices.strings[73], savedProps.getProperty(TeamsServices.strings[74], ""));
            settingsJson.put(TeamsServices.strings[76], savedProps.getProperty(TeamsServices.strings[38], ""));
            // These three entries report only whether a value is stored, as true or false, never
            // the stored value itself.
            settingsJson.put(TeamsServices.strings[66], !savedProps.getProperty(TeamsServices.strings[35], "").isEmpty());
            settingsJson.put(TeamsServices.strings[86], !savedProps.getProperty(TeamsServices.strings[80], "").isEmpty());
            settingsJson.put(TeamsServices.strings[13], !savedProps.getProperty(TeamsServices.strings[53], "").isEmpty());
            response.put(TeamsServices.strings[41], settingsJson);
            response.put(TeamsServices.strings[57], 200);
            response.put(TeamsServices.strings[60], TeamsServices.strings[33]);
            response.put(TeamsServices.strings[16], true);
        }
        else {
            // An unknown collection still returns HTTP 200. The failure shows only in the body, as
            // status 40010 with success false.
            response.put(TeamsServices.statusKey, 40010);
            response.put(TeamsServices.messageKey, TeamsServices.strings[55]);
            response.put(TeamsServices.successKey, false);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Saves indexing options. General collection settings go through CollectionConfig.settings
     * first. The options here are then rebuilt from the request into a fresh Properties, and the
     * stored credential keys are copied in so they travel with the update.
     */
    @PUT
    @Path("/update-setting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response updateSetting(final CollectionSettingItem objSetting, @Context final HttpRequest request) {
        final JSONObject response = new JSONObject();
        final CollectionManager collectionManager = CollectionManager.getInstance();
        final int collectionId = objSetting.getId();
        if (collectionManager.isCollectionExist(collectionId)) {
            new CollectionConfig().settings(objSetting, request);
            final Collection collection = collectionManager.getCollection(collectionId);
            final TeamsServices.Teams teams = objSetting.getTeams();
            // With no Teams object, every flag becomes false and the history falls back to 365
            // days. These are not the Teams constructor defaults, which set most flags to true.
            final boolean indexMessages = teams != null && teams.isIndexMessages();
            final boolean indexFiles = teams != null && teams.isIndexFiles();
            final boolean indexWiki = teams != null && teams.isIndexWiki();
            final boolean includePrivateChannels = teams != null && teams.isIncludePrivateChannels();
            final boolean includeSharedChannels = teams != null && teams.isIncludeSharedChannels();
            final boolean indexAllTeams = teams != null && teams.isIndexAllTeams();
            final boolean includeReplies = teams != null && teams.isIncludeReplies();
            final boolean includeAttachments = teams != null && teams.isIncludeAttachments();
            final int messageHistoryDays = (teams != null) ? teams.getMessageHistoryDays() : 365;
            final String teamsToIndex = (teams != null && teams.getTeamsToIndex() != null) ? teams.getTeamsToIndex() : "";
            final Properties props = new Properties();
            props.put(TeamsServices.strings[4], String.valueOf(indexMessages));
            props.put(TeamsServices.strings[54], String.valueOf(indexFiles));
            props.put(TeamsServices.strings[31], String.valueOf(indexWiki));
            props.put(TeamsServices.strings[28], String.valueOf(includePrivateChannels));
            props.put(TeamsServices.strings[14], String.valueOf(includeSharedChannels));
            props.put(TeamsServices.strings[36], String.valueOf(indexAllTeams));
            props.put(TeamsServices.strings[6], String.valueOf(includeReplies));
            props.put(TeamsServices.strings[10], String.valueOf(includeAttachments));
            props.put(TeamsServices.strings[67], String.valueOf(messageHistoryDays));
            props.put(TeamsServices.strings[39], teamsToIndex);
            // The four HTML-related flags are written only when that object is present; otherwise
            // those keys are left out of props.
            final CollectionHtmlSettings collectionHTMLSettings = objSetting.getCollectionHTMLSettings();
            if (collectionHTMLSettings != null) {
                props.put(TeamsServices.strings[51], String.valueOf(collectionHTMLSettings.isAutoRelevance()));
                props.put(TeamsServices.strings[18], String.valueOf(collectionHTMLSettings.isGenerateLLMTitle()));
                props.put(TeamsServices.strings[1], String.valueOf(collectionHTMLSettings.isGenerateLLMDescription()));
                props.put(TeamsServices.strings[79], String.valueOf(collectionHTMLSettings.isGenerateLLMTopics()));
            }
            final boolean logging = objSetting.isLogging();
            final String loggingValue = String.valueOf(logging);
            // A change is logged only when the new logging value differs, ignoring case, from the
            // stored one. strings[64] stands in when nothing is stored. For example, request true
            // against stored false differs, so the old and new values go to
            // RestUIUtils.logParameterSetting; true against TRUE does not.
            if (!loggingValue.equalsIgnoreCase(collection.getSettings().getOrDefault(TeamsServices.strings[30], TeamsServices.strings[64]).toString())) {
                RestUIUtils.logParameterSetting(request, TeamsServices.strings[9], collection.getSettings().getOrDefault(TeamsServices.strings[30], TeamsServices.strings[64]).toString(), String.valueOf(logging), collection);
            }
            final Properties collectionSettings = new Properties();
            collectionSettings.setProperty(TeamsServices.strings[30], String.valueOf(logging));
            // Credential keys from the current scanner settings are added to props so this update
            // carries them along, but a key already in props is not replaced.
            this.copyMissingSettings(props, collection.getScannerSettings());
            // Collection settings (the logging flag) are updated before the scanner settings, and
            // the config file is written last so it captures both.
            collectionManager.updateCollectionSettings(collectionId, collectionSettings);
            collectionManager.updateScannerSettings(collectionId, props);
            collectionManager.updateConfigFile(collectionId);
            final Properties savedProps = collection.getScannerSettings();
            final JSONObject settingsJson = new JSONObject();
            settingsJson.put(TeamsServices.strings[15], savedProps.getProperty(TeamsServices.strings[74], ""));
            settingsJson.put(TeamsServices.strings[22], savedProps.getProperty(TeamsServices.strings[38], ""));
            // Boolean.parseBoolean gives true only for a case-insensitive "true"; any other stored
            // text reads as false. The table entry after each key is the fallback used when the
            // key is absent.
            settingsJson.put(TeamsServices.strings[11], Boolean.parseBoolean(savedProps.getProperty(TeamsServices.strings[4], TeamsServices.strings[81])));
            settingsJson.put(TeamsServices.strings[32], Boolean.parseBoolean(savedProps.getProperty(TeamsServices.strings[54], TeamsServices.strings[81])));
            settingsJson.put(TeamsServices.strings[25], Boolean.parseBoolean(savedProps.getProperty(TeamsServices.strings[31], TeamsServices.strings[81])));
            settingsJson.put(TeamsServices.strings[21], Boolean.parseBoolean(savedProps.getProperty(TeamsServices.strings[28], TeamsServices.strings[64])));
            settingsJson.put(TeamsServices.strings[46], Boolean.parseBoolean(savedProps.getProperty(TeamsServices.strings[14], TeamsServices.strings[64])));
            settingsJson.put(TeamsServices.strings[84], Boolean.parseBoolean(savedProps.getProperty(TeamsServices.strings[36], TeamsServices.strings[81])));
            settingsJson.put(TeamsServices.strings[26], Boolean.parseBoolean(savedProps.getProperty(TeamsServices.strings[6], TeamsServices.strings[81])));
            settingsJson.put(TeamsServices.strings[40], Boolean.parseBoolean(savedProps.getProperty(TeamsServices.strings[10], TeamsServices.strings[81])));
            // The history value round-trips as text. A stored value that is not an integer makes
            // Integer.parseInt throw here, after the settings have already been saved.
            settingsJson.put(TeamsServices.strings[23], Integer.parseInt(savedProps.getProperty(TeamsServices.strings[67], String.valueOf(365))));
            settingsJson.put(TeamsServices.strings[50], savedProps.getProperty(TeamsServices.strings[39], ""));
            response.put(TeamsServices.strings[3], settingsJson);
            response.put(TeamsServices.statusKey, 200);
            response.put(TeamsServices.messageKey, TeamsServices.strings[83]);
            response.put(TeamsServices.successKey, true);
        }
        else {
            response.put(TeamsServices.statusKey, 40010);
            response.put(TeamsServices.messageKey, TeamsServices.notFoundMessage);
            response.put(TeamsServices.successKey, false);
        }
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Returns the stored settings for one collection. An unknown id gets HTTP 404 with 40010 in
     * the body; a known id gets 200.
     */
    @GET
    @Path("/settings/{collectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response getSettings(@PathParam("collectionId") final int collectionId, @Context final HttpRequest request) {
        final CollectionManager collectionManager = CollectionManager.getInstance();
        if (!collectionManager.isCollectionExist(collectionId)) {
            final JSONObject response = new JSONObject();
            response.put(TeamsServices.statusKey, 40010);
            response.put(TeamsServices.messageKey, TeamsServices.notFoundMessage);
            response.put(TeamsServices.successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(response.toString()).build();
        }
        final Collection collection = collectionManager.getCollection(collectionId);
        final Properties props = collection.getScannerSettings();
        final JSONObject response = new JSONObject();
        response.put(TeamsServices.successKey, true);
        response.put(TeamsServices.statusKey, 200);
        final JSONObject settings = new JSONObject();
        settings.put(TeamsServices.strings[15], props.getProperty(TeamsServices.strings[74], ""));
        settings.put(TeamsServices.strings[22], props.getProperty(TeamsServices.strings[38], ""));
        // Each boolean field has its own fallback text from the table for when the key is missing,
        // and parseBoolean turns it into true or false as above.
        settings.put(TeamsServices.strings[58], Boolean.parseBoolean(props.getProperty(TeamsServices.strings[29], TeamsServices.strings[0])));
        settings.put(TeamsServices.strings[8], Boolean.parseBoolean(props.getProperty(TeamsServices.strings[82], TeamsServices.strings[81])));
        settings.put(TeamsServices.strings[78], Boolean.parseBoolean(props.getProperty(TeamsServices.strings[59], TeamsServices.strings[81])));
        settings.put(TeamsServices.strings[77], Boolean.parseBoolean(props.getProperty(TeamsServices.strings[47], TeamsServices.strings[62])));
        settings.put(TeamsServices.strings[42], Boolean.parseBoolean(props.getProperty(TeamsServices.strings[19], TeamsServices.strings[64])));
        settings.put(TeamsServices.strings[17], Boolean.parseBoolean(props.getProperty(TeamsServices.strings[75], TeamsServices.strings[81])));
        settings.put(TeamsServices.strings[85], Boolean.parseBoolean(props.getProperty(TeamsServices.strings[37], TeamsServices.strings[81])));
        settings.put(TeamsServices.strings[48], Boolean.parseBoolean(props.getProperty(TeamsServices.strings[69], TeamsServices.strings[81])));
        // A missing history value falls back to "365". A non-integer stored value makes parseInt
        // throw, and nothing in this method catches it.
        settings.put(TeamsServices.strings[44], Integer.parseInt(props.getProperty(TeamsServices.strings[43], String.valueOf(365))));
        settings.put(TeamsServices.strings[20], props.getProperty(TeamsServices.strings[70], ""));
        // The logging value comes from the general collection settings, not the scanner settings,
        // and is sent as stored, without parsing.
        settings.put(TeamsServices.strings[71], collection.getSettings().getOrDefault(TeamsServices.strings[30], TeamsServices.strings[64]));
        response.put(TeamsServices.strings[3], settings);
        return Response.status(Response.Status.OK).entity(response.toString()).build();
    }

    /**
     * Checks only that the two stored identifier values read from strings[74] and strings[38] are
     * both non-empty; no other call is made. Either one empty gives HTTP 400, and an unknown
     * collection gives 404.
     */
    @POST
    @Path("/test-connection/{collectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response testConnection(@PathParam("collectionId") final int collectionId, @Context final HttpRequest request) {
        final CollectionManager collectionManager = CollectionManager.getInstance();
        if (!collectionManager.isCollectionExist(collectionId)) {
            final JSONObject response = new JSONObject();
            response.put(TeamsServices.statusKey, 40010);
            response.put(TeamsServices.messageKey, TeamsServices.notFoundMessage);
            response.put(TeamsServices.successKey, false);
            return Response.status(Response.Status.NOT_FOUND).entity(response.toString()).build();
        }
        final Collection collection = collectionManager.getCollection(collectionId);
        final Properties props = collection.getScannerSettings();
        final JSONObject response = new JSONObject();
        try {
            final String clientId = props.getProperty(TeamsServices.strings[74], "");
            final String tenantId = props.getProperty(TeamsServices.strings[38], "");
            if (clientId.isEmpty() || tenantId.isEmpty()) {
                response.put(TeamsServices.successKey, false);
                response.put(TeamsServices.statusKey, 400);
                response.put(TeamsServices.messageKey, TeamsServices.strings[24]);
                return Response.status(Response.Status.BAD_REQUEST).entity(response.toString()).build();
            }
            response.put(TeamsServices.successKey, true);
            response.put(TeamsServices.statusKey, 200);
            response.put(TeamsServices.messageKey, TeamsServices.strings[61]);
            return Response.status(Response.Status.OK).entity(response.toString()).build();
        }
        catch (Exception e) {
            TeamsServices.logger.error(TeamsServices.strings[27], (Throwable)e);
            response.put(TeamsServices.successKey, false);
            response.put(TeamsServices.statusKey, 500);
            response.put(TeamsServices.messageKey, TeamsServices.strings[34] + e.getMessage());
            return Response.status(Response.Status.OK).entity(response.toString()).build();
        }
    }

    /**
     * Copies each of the five listed keys from source into target only when source has it and
     * target does not, so values already in target win. For example, if target lacks strings[35]
     * and source holds it, it is copied; strings[74] already in target is left alone. A null
     * source throws at containsKey.
     */
    private void copyMissingSettings(final Properties target, final Properties source) {
        final String[] keys = {
            TeamsServices.strings[74],
            TeamsServices.strings[35],
            TeamsServices.strings[38],
            TeamsServices.strings[80],
            TeamsServices.strings[53]
        };
        for (final String key : keys) {
            if (source.containsKey(key) && !target.containsKey(key)) {
                target.put(key, source.getProperty(key));
            }
        }
    }

    /**
     * Request bean for the per-collection options. Fields that are never set after construction
     * keep the defaults below: history 365, private and shared channels off, the other flags on.
     * String fields stay null, and the handlers treat null as an empty string.
     */
    public static class Teams {
        private String clientId;
        private String clientSecret;
        private String tenantId;
        private String accessToken;
        private String refreshToken;
        private boolean indexMessages;
        private boolean indexFiles;
        private boolean indexWiki;
        private boolean includePrivateChannels;
        private boolean includeSharedChannels;
        private boolean indexAllTeams;
        private boolean includeReplies;
        private boolean includeAttachments;
        private int messageHistoryDays;
        private String teamsToIndex;

        public Teams() {
            this.indexMessages = true;
            this.indexFiles = true;
            this.indexWiki = true;
            this.includePrivateChannels = false;
            this.includeSharedChannels = false;
            this.indexAllTeams = true;
            this.includeReplies = true;
            this.includeAttachments = true;
            this.messageHistoryDays = 365;
        }

        public String getClientId() {
            return this.clientId;
        }

        public void setClientId(final String clientId) {
            this.clientId = clientId;
        }

        public String getClientSecret() {
            return this.clientSecret;
        }

        public void setClientSecret(final String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getTenantId() {
            return this.tenantId;
        }

        public void setTenantId(final String tenantId) {
            this.tenantId = tenantId;
        }

        public String getAccessToken() {
            return this.accessToken;
        }

        public void setAccessToken(final String accessToken) {
            this.accessToken = accessToken;
        }

        public String getRefreshToken() {
            return this.refreshToken;
        }

        public void setRefreshToken(final String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public boolean isIndexMessages() {
            return this.indexMessages;
        }

        public void setIndexMessages(final boolean indexMessages) {
            this.indexMessages = indexMessages;
        }

        public boolean isIndexFiles() {
            return this.indexFiles;
        }

        public void setIndexFiles(final boolean indexFiles) {
            this.indexFiles = indexFiles;
        }

        public boolean isIndexWiki() {
            return this.indexWiki;
        }

        public void setIndexWiki(final boolean indexWiki) {
            this.indexWiki = indexWiki;
        }

        public boolean isIncludePrivateChannels() {
            return this.includePrivateChannels;
        }

        public void setIncludePrivateChannels(final boolean includePrivateChannels) {
            this.includePrivateChannels = includePrivateChannels;
        }

        public boolean isIncludeSharedChannels() {
            return this.includeSharedChannels;
        }

        public void setIncludeSharedChannels(final boolean includeSharedChannels) {
            this.includeSharedChannels = includeSharedChannels;
        }

        public boolean isIndexAllTeams() {
            return this.indexAllTeams;
        }

        public void setIndexAllTeams(final boolean indexAllTeams) {
            this.indexAllTeams = indexAllTeams;
        }

        public boolean isIncludeReplies() {
            return this.includeReplies;
        }

        public void setIncludeReplies(final boolean includeReplies) {
            this.includeReplies = includeReplies;
        }

        public boolean isIncludeAttachments() {
            return this.includeAttachments;
        }

        public void setIncludeAttachments(final boolean includeAttachments) {
            this.includeAttachments = includeAttachments;
        }

        public int getMessageHistoryDays() {
            return this.messageHistoryDays;
        }

        public void setMessageHistoryDays(final int messageHistoryDays) {
            this.messageHistoryDays = messageHistoryDays;
        }

        public String getTeamsToIndex() {
            return this.teamsToIndex;
        }

        public void setTeamsToIndex(final String teamsToIndex) {
            this.teamsToIndex = teamsToIndex;
        }
    }
}
