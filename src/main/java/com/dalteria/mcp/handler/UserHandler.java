package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.api.web.ui.admin.DalteRiaUser;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.mcp.security.McpSecurityContext;
import com.dalteria.util.Helper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Handler for MCP user management tools.
 * Provides tools for listing, creating, and managing DalteRia users.
 *
 * All operations except the password change require ADMIN or SUPER_ADMIN privileges
 * when a security context is present.
 */
public class UserHandler extends BaseToolHandler {

    private static final String EXTRA_TEXT;

    // Password validation pattern
    private static final Pattern PASSWORD_PATTERN;

    private static final String[] STRINGS;

    // Decodes the string table
    static {
        String[] decoded = new String[148];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        char segmentLength = '*';
        int position = -1;
        int key = 24;
        boolean lastBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 5;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 101;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = ""
                    .length();
            segmentLength = '\u0004';
            position = -1;
            key = 78;
            lastBlob = true;
        }
        STRINGS = decoded;
        EXTRA_TEXT = STRINGS[85];
        PASSWORD_PATTERN = Pattern.compile(STRINGS[2]);
    }

    // Field names
    private static final String F_USERNAME = STRINGS[34];
    private static final String F_PASSWORD = STRINGS[68];
    private static final String F_CONFIRM_PASSWORD = STRINGS[65];
    private static final String F_USER_ROLE = STRINGS[46];
    private static final String F_GROUP_NAME = STRINGS[88];
    private static final String F_IS_SENSITIVE = STRINGS[51];
    private static final String F_OLD_PASSWORD = STRINGS[58];
    private static final String F_IS_SEARCH_ONLY = STRINGS[140];
    
    // DalteRiaUser field names
    private static final String F_CREATED_DATE = STRINGS[102];
    private static final String F_EXPIRY_DATE = STRINGS[35];
    private static final String F_GROUP = STRINGS[141];
    /** Page size for pagination */
    private static final int PAGE_SIZE = 10;
    
    public UserHandler() {
        super(STRINGS[89]);
        registerTools();
    }
    
    private void registerTools() {
        // listUsers
        ObjectNode listSchema = mapper.createObjectNode();
        ObjectNode listProps = listSchema.putObject(STRINGS[32]);
        listProps.putObject(STRINGS[77])
            .put(STRINGS[49], STRINGS[99])
            .put(STRINGS[106], STRINGS[109]);
        listProps.putObject(STRINGS[142])
            .put(STRINGS[115], STRINGS[16])
            .put(STRINGS[78], STRINGS[26]);
        listProps.putObject(STRINGS[114])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[67]);
        listProps.putObject(STRINGS[3])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[61]);
        registerTool(STRINGS[98], STRINGS[92], listSchema);
        
        // listGroups
        ObjectNode groupsSchema = mapper.createObjectNode();
        registerTool(STRINGS[18], STRINGS[90], groupsSchema);
        
        // createUser
        ObjectNode createSchema = mapper.createObjectNode();
        createSchema.putArray(STRINGS[76])
            .add(STRINGS[34])
            .add(STRINGS[68])
            .add(STRINGS[65])
            .add(STRINGS[46]);
        ObjectNode createProps = createSchema.putObject(STRINGS[9]);
        createProps.putObject(STRINGS[34])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[8]);
        createProps.putObject(STRINGS[68])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[133]);
        createProps.putObject(STRINGS[65])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[129]);
        createProps.putObject(STRINGS[46])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[122]);
        createProps.putObject(STRINGS[88])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[29]);
        createProps.putObject(STRINGS[51])
            .put(STRINGS[115], STRINGS[38])
            .put(STRINGS[78], STRINGS[7]);
        createProps.putObject(STRINGS[140])
            .put(STRINGS[115], STRINGS[145])
            .put(STRINGS[78], STRINGS[57]);
        registerTool(STRINGS[144], STRINGS[96], createSchema);
        
        // deleteUser
        ObjectNode deleteSchema = mapper.createObjectNode();
        deleteSchema.putArray(STRINGS[64])
            .add(STRINGS[34]);
        deleteSchema.putObject(STRINGS[9])
            .putObject(STRINGS[34])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[22]);
        registerTool(STRINGS[17], STRINGS[71], deleteSchema);
        
        // changePassword
        ObjectNode changePassSchema = mapper.createObjectNode();
        changePassSchema.putArray(STRINGS[64])
            .add(STRINGS[34])
            .add(STRINGS[118])
            .add(STRINGS[68])
            .add(STRINGS[65]);
        ObjectNode changePassProps = changePassSchema.putObject(STRINGS[9]);
        changePassProps.putObject(STRINGS[34])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[134]);
        changePassProps.putObject(STRINGS[58])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[128]);
        changePassProps.putObject(STRINGS[68])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[48]);
        changePassProps.putObject(STRINGS[65])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[42]);
        registerTool(STRINGS[70], STRINGS[86], changePassSchema);
        
        // resetPassword
        ObjectNode resetPassSchema = mapper.createObjectNode();
        resetPassSchema.putArray(STRINGS[64])
            .add(STRINGS[34])
            .add(STRINGS[68])
            .add(STRINGS[65]);
        ObjectNode resetPassProps = resetPassSchema.putObject(STRINGS[9]);
        resetPassProps.putObject(STRINGS[34])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[40]);
        resetPassProps.putObject(STRINGS[68])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[93]);
        resetPassProps.putObject(STRINGS[65])
            .put(STRINGS[115], STRINGS[121])
            .put(STRINGS[78], STRINGS[25]);
        registerTool(STRINGS[138], STRINGS[127], resetPassSchema);
    }

    /**
     * Dispatches a tool call to its handler.
     */
    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        if (toolName.equals(STRINGS[5])) {
            return listUsers(args);
        }
        if (toolName.equals(STRINGS[82])) {
            return listGroups(args);
        }
        if (toolName.equals(STRINGS[101])) {
            return createUser(args);
        }
        if (toolName.equals(STRINGS[81])) {
            return deleteUser(args);
        }
        if (toolName.equals(STRINGS[105])) {
            return changePassword(args);
        }
        if (toolName.equals(STRINGS[120])) {
            return resetPassword(args);
        }
        throw new McpException(-32601, STRINGS[91] + toolName);
    }

    /**
     * Lists all users with pagination support.
     * 
     * @param arguments the arguments
     * @return the json node
     * @throws McpException the mcp exception
     */
    private JsonNode listUsers(JsonNode arguments) throws McpException {
        requireAdmin();
        
        try {
            // Reload config to get latest users
            ConfigFile.reload();
            
            // Extract arguments
            String searchTerm = getString(arguments, STRINGS[100], null);
            int requestedPage = getInt(arguments, STRINGS[30], 1);
            String sortColumn = getString(arguments, STRINGS[124], null);
            String sortDirection = getString(arguments, STRINGS[87], null);
            
            // Validate page number
            if (requestedPage <= 0) {
                return errorResult(STRINGS[74]);
            }
            
            // Get all users from ConfigFile
            ArrayList<HashMap<String, String>> allUsers = ConfigFile.getAvailableUsers();
            
            // Calculate pagination
            int totalUsers = allUsers.size();
            int totalPages = (int) Math.ceil((double) totalUsers / PAGE_SIZE);
            int startIndex = (requestedPage - 1) * PAGE_SIZE;
            int endIndex = Math.min(startIndex + PAGE_SIZE, totalUsers);
            
            // Validate requested page
            if (requestedPage > totalPages && totalPages > 0) {
                return errorResult(STRINGS[119]);
            }
            
            // Build list of DalteRiaUser objects
            List<DalteRiaUser> userList = new ArrayList<>();
            
            // Date formatter for parsing user creation date
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(STRINGS[31]);
            
            // Get user expiry configuration
            int userExpiryDays = CollectionManager.getInstance().getDalteRiaConfig().getUserExpiry();
            
            // Apply search filter if specified
            int filterStartIndex = startIndex;
            int filterEndIndex = endIndex;
            
            if (searchTerm != null && !searchTerm.isEmpty()) {
                // When searching, all users are scanned instead of a single page
                filterStartIndex = 0;
                filterEndIndex = totalUsers;
            }
            
            for (int i = filterStartIndex; i < filterEndIndex; i++) {
                HashMap<String, String> userMap = allUsers.get(i);
                
                String username = userMap.get(F_USERNAME);
                String role = userMap.get(STRINGS[50]);
                String groupName = userMap.get(STRINGS[111]);
                boolean isSensitive = Boolean.parseBoolean(userMap.get(STRINGS[110]));
                boolean isSearchOnly = Boolean.parseBoolean(userMap.get(STRINGS[27]));
                String password = userMap.get(STRINGS[146]);
                String creationDateStr = userMap.get(STRINGS[103]);
                
                // Parse creation date and calculate expiry date
                LocalDate creationDate = LocalDate.parse(creationDateStr, formatter);
                LocalDate expiryDate = creationDate.plusDays(userExpiryDays);
                
                // If a search term is given, keep users whose name or role starts with it (case-insensitive)
                if (searchTerm != null && !searchTerm.isEmpty()) {
                    if (!username.toLowerCase().startsWith(searchTerm.toLowerCase())
                            && !role.toLowerCase().startsWith(searchTerm.toLowerCase())) {
                        continue;
                    }
                }
                
                // Adjust the displayed group name for users of this role whose flag matches
                String displayGroupName = groupName;
                if (role.equalsIgnoreCase(STRINGS[97])) {
                    String flagValue = STRINGS[63];
                    if (flagValue.equals(userMap.get(STRINGS[51]))) {
                        displayGroupName = groupName + STRINGS[52];
                    }
                }
                
                // Create DalteRiaUser object
                DalteRiaUser userObj = new DalteRiaUser(
                    username,
                    DalteRiaUserRoles.fromString(role),
                    displayGroupName,
                    isSearchOnly,
                    isSensitive,
                    password,
                    creationDateStr,
                    expiryDate.toString()
                );

                
                userList.add(userObj);
            }
            
            // Apply sorting if specified
            if (sortColumn != null && sortDirection != null) {
                sortUsers(userList, sortColumn, sortDirection);
            }
            
            // Build result as JSON
            ObjectNode result = createResult();
            result.put(STRINGS[137], true);
            
            // Add users array
            ArrayNode usersArray = result.putArray(STRINGS[72]);
            for (DalteRiaUser user : userList) {
                ObjectNode userNode = usersArray.addObject();
                userNode.put(F_USERNAME, user.getUsername());
                userNode.put(F_USER_ROLE, user.getUserRole() != null ? user.getUserRole().name() : null);
                userNode.put(STRINGS[19], user.getGroupName());
                userNode.put(F_IS_SENSITIVE, user.isSensitive());
                userNode.put(STRINGS[131], user.isSearchOnly());
                userNode.put(F_CREATED_DATE, user.getCreatedDate());
                userNode.put(F_EXPIRY_DATE, user.getExpiryDate());
            }
            
            // Add pagination metadata
            result.put(STRINGS[104], totalUsers);
            result.put(STRINGS[84], requestedPage);
            result.put(STRINGS[79], Math.max(1, totalPages));
            result.put(STRINGS[47], PAGE_SIZE);
            
            return result;
            
        } catch (Exception e) {
            logger.error(STRINGS[113] + e.getMessage(), e);
            return errorResult(STRINGS[108] + e.getMessage());
        }
    }
    
    // Group Operations
    
    /**
     * List all groups.
     * 
     * @param arguments the arguments
     * @return the json node
     * @throws McpException the mcp exception
     */
    private JsonNode listGroups(JsonNode arguments) throws McpException {
        requireAdmin();
        
        try {
            ConfigFile.reload();
            
            // Get all users from ConfigFile
            ArrayList<HashMap<String, String>> allUsers = ConfigFile.getAvailableUsers();
            
            // Collect unique group names
            Set<String> groups = new HashSet<>();
            for (HashMap<String, String> user : allUsers) {
                String groupName = user.get(F_GROUP);
                if (groupName != null && !groupName.isEmpty()) {
                    groups.add(groupName);
                }
            }

            ObjectNode result = createResult();
            result.put(STRINGS[132], true);
            
            ArrayNode groupsArray = result.putArray(STRINGS[33]);
            for (String group : groups) {
                groupsArray.add(group);
            }
            result.put(STRINGS[54], groups.size());
            
            return result;
            
        } catch (Exception e) {
            logger.error(STRINGS[136] + e.getMessage(), e);
            return errorResult(STRINGS[107] + e.getMessage());
        }
    }

    // ========== User Operations ==========
    
    /**
     * Create User
     */
    private JsonNode createUser(JsonNode arguments) throws McpException {
        requireAdmin();

        try {
            ConfigFile.reload();
            String username = getRequiredString(arguments, F_USERNAME);
            String password = getRequiredString(arguments, F_PASSWORD);
            String confirmPassword = getRequiredString(arguments, F_CONFIRM_PASSWORD);
            String roleStr = getRequiredString(arguments, F_USER_ROLE);
            String groupName = getString(arguments, F_GROUP_NAME, "");
            boolean isSensitive = getBoolean(arguments, F_IS_SENSITIVE, false);
            boolean isSearchOnly = getBoolean(arguments, F_IS_SEARCH_ONLY, false);
            
            // This user name cannot be created
            if (username.equalsIgnoreCase(STRINGS[66])) {
                return errorResult(STRINGS[125]);
            }
            
            DalteRiaUserRoles role;
            try {
                role = DalteRiaUserRoles.valueOf(roleStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                return errorResult(STRINGS[112] + roleStr + STRINGS[37]);
            }
            if (role == DalteRiaUserRoles.SUPER_ADMIN) {
                return errorResult(STRINGS[53]);
            }

            // Validate username length (3 to 36 characters)
            if (username.length() < 3 || username.length() > 36) {
                return errorResult(STRINGS[6]);
            }
            if (!username.matches(STRINGS[116])) {
                return errorResult(STRINGS[6]);
            }
            // Check if username already exists
            if (ConfigFile.checkUserExist(username)) {
                return errorResult(STRINGS[117] + username);
            }
            
            // Validate password complexity
            if (!PASSWORD_PATTERN.matcher(password).matches()) {
                return errorResult(STRINGS[147]);
            }
            
            // Validate confirm password
            if (!password.equals(confirmPassword)) {
                return errorResult(STRINGS[0]);
            }
            
            if (role == DalteRiaUserRoles.MANAGER) {
                if (groupName == null || groupName.isEmpty()) {
                    return errorResult(STRINGS[73]);
                }
                if (groupName.length() < 3) {
                    return errorResult(STRINGS[39]);
                }
            }
            
            DalteRiaUser user = new DalteRiaUser();
            user.setUsername(username);
            user.setPassword(password);
            user.setConfirmPassword(confirmPassword);
            user.setUserRole(role);
            user.setGroupName(groupName);
            user.setSensitive(isSensitive);
            user.setSearchOnly(isSearchOnly);
            user.setCreatedDate(LocalDate.now().format(DateTimeFormatter.ofPattern(STRINGS[28])));
            
            ConfigFile.addUser(user);
            
            // Reload to verify
            ConfigFile.reload();
            
            logger.info(STRINGS[56] + username + STRINGS[11] + role);
            ObjectNode result = createResult();
            result.put(STRINGS[132], true);
            result.put(STRINGS[20], STRINGS[59] + username);
            
            ObjectNode userInfo = result.putObject(STRINGS[135]);
            userInfo.put(F_USERNAME, username);
            userInfo.put(F_USER_ROLE, role.name());
            userInfo.put(F_GROUP_NAME, groupName);
            
            return result;
            
        } catch (McpException e) {
            throw e;
        } catch (Exception e) {
            logger.error(STRINGS[69] + e.getMessage(), e);
            return errorResult(STRINGS[13] + e.getMessage());
        }
    }
    
    /**
     * delete user
     */
    private JsonNode deleteUser(JsonNode arguments) throws McpException {
        requireAdmin();
        
        try {
            ConfigFile.reload();
            String username = getRequiredString(arguments, F_USERNAME);
            // Check if user exists
            if (!ConfigFile.checkUserExist(username)) {
                return errorResult(STRINGS[44] + username);
            }
            
            ConfigFile.removeUser(username);
            
            logger.info(STRINGS[80] + username);
            return successResult(STRINGS[60] + username);
            
        } catch (McpException e) {
            throw e;
        } catch (Exception e) {
            logger.error(STRINGS[95] + e.getMessage(), e);
            return errorResult(STRINGS[21] + e.getMessage());
        }
    }

    /**
     * change password
     */
    private JsonNode changePassword(JsonNode arguments) throws McpException {
        try {
            ConfigFile.reload();
            
            String username = getRequiredString(arguments, F_USERNAME);
            String oldPassword = getRequiredString(arguments, F_OLD_PASSWORD);
            String newPassword = getRequiredString(arguments, F_PASSWORD);
            String confirmPassword = getRequiredString(arguments, F_CONFIRM_PASSWORD);
            // Only the user itself or an admin may change the password
            McpSecurityContext ctx = getSecurityContext();
            if (ctx != null) {
                String currentUser = ctx.getUsername();
                DalteRiaUserRoles userRole = ctx.getRole();
                if(!username.equals(currentUser) && (userRole != DalteRiaUserRoles.SUPER_ADMIN)){
                    if(userRole != DalteRiaUserRoles.ADMIN){
                        throw new McpException(-32603, STRINGS[12]);
                    }
                }
            }
            boolean isAdmin = username.equalsIgnoreCase(STRINGS[66]);
            if(!isAdmin) {
                // Check if user exists
                if (!ConfigFile.checkUserExist(username)) {
                    return errorResult(STRINGS[44] + username);
                }
            }
            // Validate old password
            if (!Helper.comparePassword(username, oldPassword)) {
                return errorResult(STRINGS[24]);
            }
            
            // Validate new password differs from old
            if (oldPassword.equals(newPassword)) {
                return errorResult(STRINGS[1]);
            }
            
            // Validate password complexity
            if (!PASSWORD_PATTERN.matcher(newPassword).matches()) {
                return errorResult(STRINGS[147]);
            }

            // Validate new password matches confirm
            if (!newPassword.equals(confirmPassword)) {
                return errorResult(STRINGS[0]);
            }
            if (isAdmin) {
                ConfigFile.setAdminPassword(newPassword, true);
            } else {
                ConfigFile.changeBusinessUserPassword(username, newPassword);
            }

            logger.info(STRINGS[14] + username);
            return successResult(STRINGS[126] + username);
            
        } catch (McpException e) {
            throw e;
        } catch (Exception e) {
            logger.error(STRINGS[55] + e.getMessage(), e);
            return errorResult(STRINGS[15] + e.getMessage());
        }
    }

    /**
     * reset password
     */
    private JsonNode resetPassword(JsonNode arguments) throws McpException {
        requireAdmin();
        
        try {
            ConfigFile.reload();
            String username = getRequiredString(arguments, STRINGS[139]);
            String newPassword = getRequiredString(arguments, STRINGS[4]);
            String confirmPassword = getRequiredString(arguments, STRINGS[45]);

            boolean isAdmin = username.equalsIgnoreCase(STRINGS[43]);
            // Only a super administrator resets the built-in administrator's password
            McpSecurityContext ctx = getSecurityContext();
            if (isAdmin && ctx != null && !ctx.isSuperAdmin()) {
                throw new McpException(-32603, STRINGS[10]);
            }
            if (!isAdmin) {
                // Check if user exists
                if (!ConfigFile.checkUserExist(username)) {
                    return errorResult(STRINGS[130] + username);
                }
            }
            
            // Validate new password complexity
            if (!PASSWORD_PATTERN.matcher(newPassword).matches()) {
                return errorResult(STRINGS[41]);
            }
            
            // Validate new password matches confirm
            if (!newPassword.equals(confirmPassword)) {
                return errorResult(STRINGS[75]);
            }
            
            // Validate new password differs from old
            if (Helper.comparePassword(username, newPassword)) {
                return errorResult(STRINGS[94]);
            }
            
            // Update password
            if (isAdmin) {
                ConfigFile.setAdminPassword(newPassword, true);
            } else {
                ConfigFile.changeBusinessUserPassword(username, newPassword);
            }
            
            logger.info(STRINGS[36] + username);
            return successResult(STRINGS[23] + username);
            
        } catch (McpException e) {
            throw e;
        } catch (Exception e) {
            logger.error(STRINGS[143] + e.getMessage(), e);
            return errorResult(STRINGS[123] + e.getMessage());
        }
    }

    // ========== Helper Methods ==========
    
    /**
     * Require admin. Calls without a security context are allowed.
     * 
     * @throws McpException the mcp exception
     */
    private void requireAdmin() throws McpException {
        McpSecurityContext ctx = getSecurityContext();
        if (ctx == null) {
            return;
        }
        DalteRiaUserRoles role = ctx.getRole();
        if (role != (DalteRiaUserRoles.SUPER_ADMIN) && role != (DalteRiaUserRoles.ADMIN)) {
            throw new McpException(-32603, STRINGS[10]);
        }
    }
    

    /**
     * Sort users by specified column and direction.
     * 
     * @param userList list of DalteRiaUser objects
     * @param sortBy column to sort by
     * @param sortOrderValue sort direction
     */
    private void sortUsers(List<DalteRiaUser> userList, String sortBy, String sortOrderValue) {
        Comparator<DalteRiaUser> comparator;
        
        String sortKey = sortBy.toLowerCase();
        if (sortKey.equals(STRINGS[34])) {
            comparator = Comparator.comparing(DalteRiaUser::getUsername, String.CASE_INSENSITIVE_ORDER);
        } else if (sortKey.equals(STRINGS[46])) {
            comparator = Comparator.comparing(
                    (DalteRiaUser user) -> user.getUserRole() == null ? "" : user.getUserRole().name(),
                    String.CASE_INSENSITIVE_ORDER);
        } else if (sortKey.equals(STRINGS[62])) {
            comparator = Comparator.comparing(DalteRiaUser::getCreatedDate,
                    String.CASE_INSENSITIVE_ORDER);
        } else {
            comparator = Comparator.comparing(DalteRiaUser::getUsername, String.CASE_INSENSITIVE_ORDER);
        }
        
        // Reverse if descending
        if (STRINGS[83].equalsIgnoreCase(sortOrderValue)) {
            comparator = comparator.reversed();
        }
        
        userList.sort(comparator);
    }
}
