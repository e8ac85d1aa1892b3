/*
 * Serves admin-only REST endpoints under v1/security/ldap that save and test the LDAP connection
 * settings and add, update, delete and read LDAP security groups. The save and group-writing
 * handlers validate the posted SecurityItem, pass its data to ConfigFile or CollectionManager, and
 * answer HTTP 200 with a CommonResponse whose success flag and status code carry the outcome.
 * Messages, property keys and JSON field names come from the strings array, which the static
 * initializer fills once before any handler runs. Several branches depend on whether
 * SecurityServices.getStringTable() returns null; each call reads it fresh.
 */
package com.dalteria.api.web.ui.security;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("v1/security/ldap")
public class LdapSecurityService {

    /**
     * Obtained in the static initializer from a name in the string table; applyLdapConfig uses it
     * to record exceptions it absorbs.
     */
    private static SBLogger logger;
    /**
     * Holds entry 30 of the table, the same entry that save and update-group throw when the search
     * base is missing.
     */
    private static final String lookupKey;
    /**
     * Handlers select every message and key by a fixed index into this array, so reordering
     * entries changes the output of every handler.
     */
    private static final String[] strings;

    // Decodes the packed string table used for keys and messages.
    static {
        // The capacity of 45 makes 44 the highest usable index, which is the largest index the
        // handlers read.
        String[] table = new String[45];
        int stringCount = 0;
        String packed = "";
        int packedLength = "".length();
        int partLength = 4;
        int position = -1;
        int xorKey = 78;
        boolean lastBlock = false;
        // Runs in two passes, first with XOR key 78 and then with 80; lastBlock ends the loop once
        // the second pass has consumed its input.
        while (true) {
            position++;
            // The first block of a pass is 4 characters long; each later block's length is read
            // from the single character just before it, which the increment at the top of the loop
            // skips.
            char[] charArray = packed.substring(position, position + partLength).toCharArray();
            for (int k = 0; k < charArray.length; k++) {
                int maskValue;
                // The mask cycles with period 7 over positions within a block and is combined with
                // the pass key; for example, the first character of a first-pass block is XORed
                // with 78 ^ 2 = 76.
                switch (k % 7) {
                    case 0:
                        maskValue = 2;
                        break;
                    case 1:
                        maskValue = 23;
                        break;
                    case 2:
                        maskValue = 109;
                        break;
                    case 3:
                        maskValue = 117;
                        break;
                    case 4:
                        maskValue = 86;
                        break;
                    case 5:
                        maskValue = 103;
                        break;
                    default:
                        maskValue = 51;
                        break;
                }
                charArray[k] = (char) (charArray[k] ^ (xorKey ^ maskValue));
            }
            // Entries are stored in the order they are produced, so an entry's index is its
            // position across both passes.
            table[stringCount++] = new String(charArray).intern();
            position += partLength;
            // When the position is still inside the input, the character there gives the next
            // block's length; otherwise the current pass is over.
            if (position < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Resets the position and length and switches to key 80 for the second and final pass.
            packed = "";
            packedLength = "".length();
            partLength = 4;
            position = -1;
            xorKey = 80;
            lastBlock = true;
        }
        // The table is assigned to the final field only after both passes; the lookup key and
        // logger are then taken from it.
        strings = table;
        lookupKey = strings[30];
        logger = LogManager.getLogger(strings[29]);
    }

    /**
     * Validates the connection fields, stores them through applyLdapConfig, applies three fixed
     * settings to the collection manager, and reports success; a missing field throws
     * DalteRiaException before anything is stored.
     */
    @PUT
    @Path("/save")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response ldapSave( SecurityItem securityItem,
                              @Context HttpRequest request) throws DalteRiaException {

        String[] table = SecurityServices.getStringTable();
        CommonResponse response = new CommonResponse();
        String value = securityItem.getUserName();
        // The user name, password, URL and search base are checked only when the string table is
        // non-null; each null or empty field throws its own message.
        if (table != null) {
            if (value == null || value.isEmpty()) {
                throw new DalteRiaException(strings[19]);
            }
            value = securityItem.getPassword();
            if (value == null || value.isEmpty()) {
                throw new DalteRiaException(strings[2]);
            }
            value = securityItem.getUrl();
            if (value == null || value.isEmpty()) {
                throw new DalteRiaException(strings[15]);
            }
            value = securityItem.getSearchBase();
            if (value == null) {
                throw new DalteRiaException(strings[30]);
            }
        }
        // With a non-null table this completes the search-base check, since null was already
        // rejected above; with a null table it tests the user name instead.
        if (value.isEmpty()) {
            throw new DalteRiaException(strings[30]);
        }
        // applyLdapConfig logs and absorbs its own exceptions, so this call never stops the
        // handler from reaching the success response.
        applyLdapConfig(securityItem,request);
        Properties properties = new Properties();
        properties.put(strings[20], strings[0]);
        properties.put(strings[16], strings[8]);
        properties.put(strings[36], strings[10]);
        CollectionManager.getInstance().getLdapAuthentication().getConfig();
        // The three key/value pairs taken from the table are applied together as one batch of
        // result settings.
        CollectionManager.getInstance().updateResultSettingsSingle(properties);
        response.setStatusCode(200);
        response.setMessage(strings[21]);
        response.setSuccess(true);
        return Response.status(Response.Status.OK).entity(response).build();
    }

    /**
     * Attempts authentication with the posted user name and password and reports the result
     * without saving anything; the HTTP status is always 200, and the body's success flag carries
     * the outcome.
     */
    @PUT
    @Path("/test-connection")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response testLdap(SecurityItem securityItem ) throws Exception {
        CommonResponse response = new CommonResponse();
        String[] table = SecurityServices.getStringTable();
        String username = securityItem.getUserName();
        // The posted password passes through decrypt2, with a key from the table, before it
        // reaches authenticate.
        String save = CollectionManager.getInstance().getAESAlgorithm().decrypt2(securityItem.getPassword(), strings[7]);
        CollectionManager.getInstance().getLdapAuthentication().getConfig();
        boolean testLdap = CollectionManager.getInstance().getLdapAuthentication().authenticate(username, save);
        // With a null table the response carries only success=false, with no status code or
        // message, even when authentication passed.
        if (table != null && testLdap) {
            response.setStatusCode(200);
            response.setMessage(strings[40]);
            response.setSuccess(true);
        }
        else {
            if (table != null) {
                response.setStatusCode(40036);
                response.setMessage(strings[24]);
            }
            response.setSuccess(false);
        }

        return Response.status(Response.Status.OK).entity(response).build();
    }

    /**
     * Validates the group name, search base and collections, maps collection names to collection
     * IDs, and stores the group through ConfigFile.addSecurityGroup; priority and both flags are
     * passed as strings.
     */
    @PUT
    @Path("/add-group")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response addSecurityGroup(SecurityItem securityItem) throws DalteRiaException {
        CommonResponse response = new CommonResponse();
        String[] table = SecurityServices.getStringTable();
        String value = securityItem.getGroupName();
        if (table != null) {
            if (value == null || value.isEmpty()) {
                throw new DalteRiaException(strings[3]);
            }
            value = securityItem.getSearchBase();
            if (value == null) {
                throw new DalteRiaException(strings[25]);
            }
        }
        if (value.isEmpty()) {
            throw new DalteRiaException(strings[25]);
        }
        // A null collections array is rejected, but an empty one passes and produces an empty ID
        // list.
        if (securityItem.getCollections() == null) {
            throw new DalteRiaException(strings[12]);
        }
        List<String> collectionList = new ArrayList<>();
        String[] collections = securityItem.getCollections();
        int length = collections.length;
        int i = 0;
        // Names without a matching collection are dropped; for example, names [a, b] where only b
        // exists yield just b's ID. A null table stops the loop before any ID is added.
        while (i < length) {
            String collectionName = collections[i];
            Collection collection = CollectionManager.getInstance().getCollection(collectionName);
            if (table == null) {
                break;
            }
            if (collection != null) {
                collectionList.add(String.valueOf(collection.getCollectionID()));
            }
            i++;
        }
        String collectionIdList = String.join("", collectionList);
        boolean addSecurityGroup = ConfigFile.addSecurityGroup(securityItem.getGroupName(), securityItem.getSearchBase(),
                securityItem.getRole(), collectionIdList, String.valueOf(securityItem.getPriority()),
                String.valueOf(securityItem.isDocumentFilter()), String.valueOf(securityItem.isDynamicBinding()));
        // A false result from ConfigFile gives status code 40038 and the failure message, while
        // the HTTP status stays 200.
        if (table != null && addSecurityGroup) {
            response.setStatusCode(200);
            response.setMessage(strings[11]);
            response.setSuccess(true);
        } else {
            if (table != null) {
                response.setStatusCode(40038);
                response.setMessage(strings[18]);
            }
            response.setSuccess(false);
        }
        Response built = Response.status(Response.Status.OK).entity(response).build();
        // After the response is built, if SBLogger.getStrings() returns null, a two-slot array
        // becomes the shared table, so later calls to every handler see a non-null table.
        if (SBLogger.getStrings() == null) {
            SecurityServices.setStringTable(new String[2]);
        }
        return built;
    }
    /**
     * Uses the same validation and name-to-ID mapping as add-group, but calls
     * ConfigFile.updateSecuritygroup and reports failure with status code 40039.
     */
    @PUT
    @Path("/update-group")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateSecurityGroup(SecurityItem securityItem) throws DalteRiaException {
        String[] table = SecurityServices.getStringTable();
        CommonResponse response = new CommonResponse();
        String value = securityItem.getGroupName();
        if (table != null) {
            if (value == null || value.isEmpty()) {
                throw new DalteRiaException(strings[1]);
            }
            value = securityItem.getSearchBase();
            if (value == null) {
                throw new DalteRiaException(strings[30]);
            }
        }
        if (value.isEmpty()) {
            throw new DalteRiaException(strings[30]);
        }
        if (securityItem.getCollections() == null) {
            throw new DalteRiaException(strings[17]);
        }
        List<String> collectionList = new ArrayList<>();
        String[] collections = securityItem.getCollections();
        int length = collections.length;
        int i = 0;
        while (i < length) {
            String collectionName = collections[i];
            Collection collection = CollectionManager.getInstance().getCollection(collectionName);
            if (table == null) {
                break;
            }
            if (collection != null) {
                collectionList.add(String.valueOf(collection.getCollectionID()));
            }
            i++;
        }
        String collectionIdList = String.join("", collectionList);
        boolean addSecurityGroup = ConfigFile.updateSecuritygroup(securityItem.getGroupName(), securityItem.getSearchBase(),
                securityItem.getRole(), collectionIdList, String.valueOf(securityItem.getPriority()),
                String.valueOf(securityItem.isDocumentFilter()), String.valueOf(securityItem.isDynamicBinding()));
        if (table != null && addSecurityGroup) {
            response.setStatusCode(200);
            response.setMessage(strings[34]);
            response.setSuccess(true);
        } else {
            if (table != null) {
                response.setStatusCode(40039);
                response.setMessage(strings[22]);
            }
            response.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(response).build();
    }


    /**
     * Always answers success once deleteSecurityGroup returns; an exception thrown by that call
     * escapes the handler instead.
     */
    @DELETE
    @Path("/delete-group/{groupName}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deleteSecurityGroup(@PathParam("groupName") String groupName) {
        CommonResponse response = new CommonResponse();
        ConfigFile.deleteSecurityGroup(groupName);
        response.setStatusCode(200);
        response.setMessage(strings[38]);
        response.setSuccess(true);
        return Response.status(Response.Status.OK).entity(response).build();
    }
    /**
     * Returns the stored LDAP config map directly as JSON, without a CommonResponse wrapper.
     */
    @GET
    @Path("/get-ldap")
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Map<String, String> getOkta() {
        return ConfigFile.getLdapConfig();
    }
    /**
     * Returns every stored LDAP security group as a list of maps.
     */
    @GET
    @Path("/get-groups")
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public ArrayList<HashMap<String,Object>> getSecurityGroup() {
        return ConfigFile.getLdapSecurityGroups();
    }
    /**
     * Scans all stored groups for one whose name matches groupName, ignoring case, and builds a
     * JSON object of its fields; with no match the object stays empty, and when several groups
     * match, each later match overwrites the earlier fields.
     */
    @GET
    @Path("/get-group/{groupName}")
    @Produces({"application/json"})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getSecurityGroup(@PathParam("groupName") String groupName) {
        String[] table = SecurityServices.getStringTable();
        JSONObject result = new JSONObject();
        ArrayList<HashMap<String,Object>> groupArrayList = ConfigFile.getLdapSecurityGroups();
        Iterator<HashMap<String,Object>> groupArrayIterator = groupArrayList.iterator();
        while (groupArrayIterator.hasNext()) {
            HashMap<String,Object> data = groupArrayIterator.next();
            String group = data.getOrDefault(strings[39],"").toString();
            // With a null table the first group is taken without comparing names, and the check at
            // the end of the loop stops after it.
            if (table == null || group.equalsIgnoreCase(groupName)) {
                String collections = group;
                if (table != null) {
                    collections = data.getOrDefault(strings[33], "").toString();
                }
                JSONArray collection = new JSONArray();
                String[] array = collections.split("");
                int length = array.length;
                int i = 0;
                // Each split piece becomes one element of the collections array; with a null table
                // only the first piece is added.
                while (i < length) {
                    String col = array[i];
                    collection.put(col);
                    i++;
                    if (table == null) {
                        break;
                    }
                }
                // These fields use get(...).toString(), so a stored group lacking one of these
                // keys throws NullPointerException, while role and name fall back to an empty
                // string.
                String setting = data.get(strings[26]).toString();
                String role = data.getOrDefault(strings[6], "").toString();
                String base = data.get(strings[28]).toString();
                String docFilter = data.get(strings[35]).toString();
                String priority = data.get(strings[14]).toString();
                String dynamicGroup = data.get(strings[32]).toString();
                // The response echoes the requested groupName as given, not the stored spelling
                // that matched.
                result.put(strings[9], groupName);
                result.put(strings[44], role);
                result.put(strings[31], collection);
                result.put(strings[23], base);
                result.put(strings[13], dynamicGroup);
                result.put(strings[5], docFilter);
                result.put(strings[27], priority);
                result.put(strings[43], setting);
            }
            if (table == null) {
                break;
            }
        }
        // The JSON is sent as a string entity, unlike the map-returning GET handlers.
        return Response.status(Response.Status.OK).entity(result.toString()).build();
    }

    /**
     * Logs each changed connection field against the current authenticator values through
     * RestUIUtils.logParameter, then writes the URL, user name, password and search base via
     * ConfigFile.addLdapConfig; any exception, including a null field, is logged and absorbed.
     */
    private void applyLdapConfig(SecurityItem securityItem,@Context HttpRequest request) {
        String[] table = SecurityServices.getStringTable();
        try {
            CollectionManager collectionManager = CollectionManager.getInstance();
            String userName = securityItem.getUserName();
            String password = securityItem.getPassword();
            String url = securityItem.getUrl();
            String base = securityItem.getSearchBase();
            // Comparisons ignore case, so a change only in letter case is not logged but is still
            // written.
            boolean same = userName.equalsIgnoreCase(collectionManager.getLdapAuthentication().getUsername());
            // With a null table only the user-name comparison is made, and its result decides
            // whether the search-base change is logged below.
            if (table != null) {
                if (!same) {
                    RestUIUtils.logParameter(request , strings[4], collectionManager.getLdapAuthentication().getUsername(), userName);
                }
                same = url.equalsIgnoreCase(collectionManager.getLdapAuthentication().getURL());
                if (!same) {
                    RestUIUtils.logParameter(request , strings[42], collectionManager.getLdapAuthentication().getURL(), url);
                }
                same = base.equalsIgnoreCase(collectionManager.getLdapAuthentication().getSearchBase());
            }
            if (!same) {
                RestUIUtils.logParameter(request , strings[41], collectionManager.getLdapAuthentication().getSearchBase(), base);
            }
            // The password is written whether or not any field changed; it is never compared or
            // logged.
            ConfigFile.addLdapConfig(url, userName, password,base);
        }
        catch (Exception e) {
            logger.error(strings[37],e);
        }
    }

}
