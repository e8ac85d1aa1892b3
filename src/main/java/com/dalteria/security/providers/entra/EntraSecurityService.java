/*
 * Exposes admin-only JSON endpoints that read and change the stored Entra configuration and its
 * list of security-group mappings. Each write endpoint follows the same sequence: it loads the
 * stored EntraConfig, applies the request, saves it, then asks SecurityProviderFactory to reload
 * the ENTRA provider so the running provider sees the change. Replies are either a CommonResponse
 * or plain maps whose keys come from a static string table that is built once when the class
 * loads. Each method catches its own failures and turns them into a status-coded map instead of
 * throwing to the container. testConnection answers 200 even when it fails.
 */
package com.dalteria.security.providers.entra;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderFactory;
import com.dalteria.security.providers.common.SecurityProviderType;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API endpoints for Entra ID configuration management.
 *
 * <p>Endpoints:</p>
 * <ul>
 *   <li>{@code PUT /v1/security/entra/save} - Save Entra configuration</li>
 *   <li>{@code GET /v1/security/entra/get-entra} - Get Entra configuration</li>
 *   <li>{@code PUT /v1/security/entra/test-connection} - Test Entra connectivity</li>
 *   <li>{@code PUT /v1/security/entra/add-group} - Add security group mapping</li>
 *   <li>{@code PUT /v1/security/entra/update-group} - Update security group mapping</li>
 *   <li>{@code DELETE /v1/security/entra/delete-group/{groupName}} - Delete security group mapping</li>
 *   <li>{@code GET /v1/security/entra/get-groups} - Get all security group mappings</li>
 *   <li>{@code GET /v1/security/entra/get-group/{groupName}} - Get specific security group mapping</li>
 * </ul>
 */
@Path("/v1/security/entra")
public class EntraSecurityService {

    /**
     * Assigned last in the static initializer, after the string table exists.
     */
    private static final Logger log;
    /**
     * The response-map keys below are taken from table entries 1, 27 and 45 in the static
     * initializer, so they are only valid once that block has run.
     */
    private static final String successKey;
    private static final String messageKey;
    private static final String payloadKey;

    /**
     * Save Entra configuration.
     *
     * PUT /v1/security/entra/save
     */
    @PUT
    @Path("/save")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response saveConfiguration(EntraConfigDto configDto) {
        // A SecurityProviderException from load-free steps such as validate or save is reported as
        // 400 with its error code. Anything else, including a null request body failing on the
        // first getter, ends in the 500 branch.
        try {
            log.info(EntraSecurityService.stringTable[50]);

            // A missing or unreadable stored config is not an error here. The request starts from
            // an empty EntraConfig, so the first save creates the stored config.
            EntraConfig config;
            try {
                config = EntraConfig.load();
            } catch (SecurityProviderException e) {
                config = new EntraConfig();
            }

            // Each field is copied only when the client supplied it. Null keeps the stored value,
            // so partial updates work, but no field can be cleared to null through this endpoint.
            if (configDto.getTenantId() != null) {
                config.setTenantId(configDto.getTenantId());
            }
            if (configDto.getClientId() != null) {
                config.setClientId(configDto.getClientId());
            }
            // The secret is skipped when it is absent or equal to a fixed table entry. A client
            // can echo that sentinel back without overwriting the stored secret.
            if (configDto.getClientSecret() != null
                    && !configDto.getClientSecret().equals(EntraSecurityService.stringTable[31])) {
                config.setClientSecret(configDto.getClientSecret());
            }
            if (configDto.getUsernameClaim() != null) {
                config.setUsernameClaim(configDto.getUsernameClaim());
            }
            if (configDto.getEmailClaim() != null) {
                config.setEmailClaim(configDto.getEmailClaim());
            }
            if (configDto.getGroupsClaim() != null) {
                config.setGroupsClaim(configDto.getGroupsClaim());
            }
            if (configDto.getUseGraphApi() != null) {
                config.setUseGraphApi(configDto.getUseGraphApi());
            }
            if (configDto.getHandleGroupsOverflow() != null) {
                config.setHandleGroupsOverflow(configDto.getHandleGroupsOverflow());
            }

            // Validation runs on the merged config before anything is written, so a rejected
            // request leaves the stored config as it was.
            config.validate();
            EntraConfig.save(config);

            // The reload happens only after a successful save, so the live provider picks up
            // exactly what was persisted.
            SecurityProviderFactory.reloadProvider(SecurityProviderType.ENTRA);

            CommonResponse response = new CommonResponse();
            response.setSuccess(true);
            response.setStatusCode(200);
            response.setMessage(EntraSecurityService.stringTable[22]);
            return Response.ok(response).build();

        } catch (SecurityProviderException e) {
            log.error(EntraSecurityService.stringTable[35], e.getMessage());
            // The error code from the exception is returned alongside the message so clients can
            // tell validation failures apart.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(
                            successKey, false,
                            messageKey, e.getMessage(),
                            EntraSecurityService.stringTable[55], e.getErrorCode()
                    ))
                    .build();
        } catch (Exception e) {
            log.error(EntraSecurityService.stringTable[19], e);
            // The exception text is appended to a fixed prefix from the table.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(
                            successKey, false,
                            messageKey, EntraSecurityService.stringTable[53] + e.getMessage()
                    ))
                    .build();
        }
    }

    /**
     * Get Entra configuration if it exists.
     *
     * GET /v1/security/entra/get-entra
     */
    @GET
    @Path("/get-entra")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getConfiguration() {
        try {
            EntraConfig config = EntraConfig.load();
            // The result of toMap is copied into a HashMap so that the extra flag can be added
            // whatever map type toMap returns.
            Map<String, Object> configMap = new HashMap<>(config.toMap());
            // Entry 1 is the same entry as successKey, so a found config is reported with the
            // success flag set to true.
            configMap.put(EntraSecurityService.stringTable[1], true);
            return Response.ok(configMap).build();
        } catch (SecurityProviderException e) {
            // A load failure is treated as "not configured yet". The client gets 200 with a
            // default shape: the success flag true, two fields empty, two fields false and two
            // fixed table values.
            Map<String, Object> response = new HashMap<>();
            response.put(EntraSecurityService.stringTable[1], true);
            response.put(EntraSecurityService.stringTable[32], false);
            response.put(EntraSecurityService.stringTable[8], "");
            response.put(EntraSecurityService.stringTable[4], "");
            response.put(EntraSecurityService.stringTable[2], EntraSecurityService.stringTable[14]);
            response.put(EntraSecurityService.stringTable[59], EntraSecurityService.stringTable[25]);
            response.put(EntraSecurityService.stringTable[13], false);
            return Response.ok(response).build();
        } catch (Exception e) {
            log.error(EntraSecurityService.stringTable[16], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(
                            successKey, false,
                            messageKey, e.getMessage()
                    ))
                    .build();
        }
    }

    /**
     * Test Entra connection with the current active configuration.
     *
     * PUT /v1/security/entra/test-connection
     */
    @PUT
    @Path("/test-connection")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response testConnection(EntraConfigDto configDto) {
        // The request body is accepted but never read. The test uses whatever provider the factory
        // currently holds, which reflects the last saved and reloaded config.
        try {
            log.info(EntraSecurityService.stringTable[24]);

            EntraAuthentication provider;
            try {
                // The cast assumes the ENTRA provider is an EntraAuthentication. Any other type
                // raises ClassCastException, which lands in the outer catch.
                provider = (EntraAuthentication) SecurityProviderFactory.getProvider(SecurityProviderType.ENTRA);
            } catch (SecurityProviderException e) {
                // No available provider is reported as success false with status 200, not as an
                // HTTP error.
                return Response.ok(Map.of(
                        successKey, false,
                        messageKey, EntraSecurityService.stringTable[54]
                )).build();
            }

            boolean connected = provider.testConnection();

            Map<String, Object> result = new HashMap<>();
            result.put(successKey, connected);
            // The message text is chosen from one of two table entries depending on the connection
            // result.
            result.put(messageKey, connected ? EntraSecurityService.stringTable[37] : EntraSecurityService.stringTable[47]);

            // Endpoint details from the provider's config are added only on success. On failure
            // the map holds just the flag and the message.
            if (connected) {
                result.put(EntraSecurityService.stringTable[17], provider.getEntraConfig().getJwksUri());
                result.put(EntraSecurityService.stringTable[12], provider.getEntraConfig().getIssuer());
            }

            return Response.ok(result).build();

        } catch (Exception e) {
            log.error(EntraSecurityService.stringTable[38], e);
            // Unexpected errors also return 200, with the exception text appended to a fixed
            // prefix. Clients must therefore check the success flag rather than the HTTP status.
            return Response.ok(Map.of(
                    successKey, false,
                    messageKey, EntraSecurityService.stringTable[56] + e.getMessage()
            )).build();
        }
    }

    /**
     * Add a security group mapping.
     *
     * PUT /v1/security/entra/add-group
     */
    @PUT
    @Path("/add-group")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response addSecurityGroup(EntraSecurityGroupDto groupDto) {
        try {
            // A null body fails here with NullPointerException and is answered by the 500 branch.
            log.info(EntraSecurityService.stringTable[15], groupDto.getGroup());

            // A null or blank group name is rejected with 400. This reply uses table entries 0 and
            // 36 as its keys instead of successKey and messageKey.
            if (groupDto.getGroup() == null
                    || groupDto.getGroup().isBlank()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(EntraSecurityService.stringTable[0], false,
                                EntraSecurityService.stringTable[36], EntraSecurityService.stringTable[39]))
                        .build();
            }

            // The Entra group ID is required because it is the key that duplicate checks and
            // updates look mappings up by.
            if (groupDto.getEntraGroupId() == null
                    || groupDto.getEntraGroupId().isBlank()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(successKey, false, messageKey, EntraSecurityService.stringTable[30]))
                        .build();
            }

            // Unlike saveConfiguration, a load failure is not recovered here. Without a stored
            // config no group can be added, and the single catch below returns 500.
            EntraConfig config = EntraConfig.load();

            // Duplicates are detected by Entra group ID, not by display name, so two mappings may
            // share a name. An existing ID gives 409 and nothing is saved.
            EntraConfig.EntraSecurityGroupMapping existing = config.findSecurityGroup(groupDto.getEntraGroupId());
            if (existing != null) {
                return Response.status(Response.Status.CONFLICT)
                        .entity(Map.of(successKey, false, messageKey, EntraSecurityService.stringTable[23]))
                        .build();
            }

            EntraConfig.EntraSecurityGroupMapping mapping = new EntraConfig.EntraSecurityGroupMapping();
            mapping.setGroup(groupDto.getGroup());
            mapping.setEntraGroupId(groupDto.getEntraGroupId());
            // Unset optional fields get defaults: empty collections, a fixed role and document
            // filter from the table, priority 1 and dynamic binding false. For example, a body
            // with only group and entraGroupId produces priority 1 and dynamicBinding false.
            mapping.setCollections(groupDto.getCollections() != null ? groupDto.getCollections() : "");
            mapping.setRole(groupDto.getRole() != null ? groupDto.getRole() : EntraSecurityService.stringTable[51]);
            mapping.setPriority(groupDto.getPriority() != null ? groupDto.getPriority() : 1);
            mapping.setDocumentFilter(groupDto.getDocumentFilter() != null ? groupDto.getDocumentFilter() : EntraSecurityService.stringTable[34]);
            // A null Boolean short-circuits to false, so there is no unboxing of null.
            mapping.setDynamicBinding(groupDto.getDynamicBinding() != null && groupDto.getDynamicBinding());

            // The mapping is added, then the config is saved and the provider reloaded, in the
            // same order as saveConfiguration.
            config.addSecurityGroup(mapping);
            EntraConfig.save(config);

            SecurityProviderFactory.reloadProvider(SecurityProviderType.ENTRA);

            return Response.ok(Map.of(
                    successKey, true,
                    messageKey, EntraSecurityService.stringTable[33]
            )).build();

        } catch (Exception e) {
            log.error(EntraSecurityService.stringTable[52], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(
                            successKey, false,
                            messageKey, e.getMessage()
                    ))
                    .build();
        }
    }

    /**
     * Update an existing security group mapping.
     *
     * PUT /v1/security/entra/update-group
     */
    @PUT
    @Path("/update-group")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateSecurityGroup(EntraSecurityGroupDto groupDto) {
        try {
            // As in addSecurityGroup, a null body fails here and goes to the 500 branch.
            log.info(EntraSecurityService.stringTable[48], groupDto.getGroup());

            EntraConfig config = EntraConfig.load();
            // The target is located by entraGroupId. That field therefore identifies the mapping
            // and is never changed by this endpoint.
            EntraConfig.EntraSecurityGroupMapping mapping =
                    config.findSecurityGroup(groupDto.getEntraGroupId());

            // An unknown ID gives 404, and neither the stored config nor the provider is touched.
            if (mapping == null) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(Map.of(successKey, false, messageKey, EntraSecurityService.stringTable[49]))
                        .build();
            }

            // Fields follow the same rule as saveConfiguration: null means "leave as is", so a
            // partial body only changes what it carries.
            if (groupDto.getGroup() != null) {
                mapping.setGroup(groupDto.getGroup());
            }
            if (groupDto.getCollections() != null) {
                mapping.setCollections(groupDto.getCollections());
            }
            if (groupDto.getRole() != null) {
                mapping.setRole(groupDto.getRole());
            }
            if (groupDto.getPriority() != null) {
                mapping.setPriority(groupDto.getPriority());
            }
            if (groupDto.getDocumentFilter() != null) {
                mapping.setDocumentFilter(groupDto.getDocumentFilter());
            }
            if (groupDto.getDynamicBinding() != null) {
                mapping.setDynamicBinding(groupDto.getDynamicBinding());
            }

            // The changes are made on the mapping returned by findSecurityGroup, and then the
            // whole config is saved without re-adding the mapping. After that the provider is
            // reloaded.
            EntraConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.ENTRA);

            return Response.ok(Map.of(
                    successKey, true,
                    messageKey, EntraSecurityService.stringTable[43]
            )).build();

        } catch (Exception e) {
            log.error(EntraSecurityService.stringTable[7], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(
                            successKey, false,
                            messageKey, e.getMessage()
                    ))
                    .build();
        }
    }

    /**
     * Delete a security group mapping by group name.
     *
     * DELETE /v1/security/entra/delete-group/{groupName}
     */
    @DELETE
    @Path("/delete-group/{groupName}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deleteSecurityGroup(@PathParam("groupName") String groupName) {
        try {
            // groupName comes from the URL path, so it is always present for this route.
            log.info(EntraSecurityService.stringTable[21], groupName);

            EntraConfig config = EntraConfig.load();
            // removeSecurityGroup works on the group name, while add and update key on
            // entraGroupId. False means nothing matched, and in that case nothing is saved or
            // reloaded.
            boolean removed = config.removeSecurityGroup(groupName);

            if (!removed) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(Map.of(successKey, false, messageKey, EntraSecurityService.stringTable[41]))
                        .build();
            }

            EntraConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.ENTRA);

            return Response.ok(Map.of(
                    successKey, true,
                    messageKey, EntraSecurityService.stringTable[26]
            )).build();

        } catch (Exception e) {
            log.error(EntraSecurityService.stringTable[44], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(
                            successKey, false,
                            messageKey, e.getMessage()
                    ))
                    .build();
        }
    }

    /**
     * Get all security group mappings.
     *
     * GET /v1/security/entra/get-groups
     */
    @GET
    @Path("/get-groups")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getSecurityGroups() {
        try {
            // Only this load's SecurityProviderException reaches the dedicated catch below, which
            // answers with an empty list.
            EntraConfig config = EntraConfig.load();
            List<Map<String, Object>> groups = new ArrayList<>();

            // A null list from the config yields an empty array rather than an error.
            if (config.getSecurityGroups() != null) {
                for (EntraConfig.EntraSecurityGroupMapping mapping : config.getSecurityGroups()) {
                    // Map.of rejects null keys and values, so a stored mapping with any null field
                    // throws NullPointerException and the request falls to the 500 branch.
                    // Priority is boxed from the getter's value.
                    groups.add(Map.of(
                            EntraSecurityService.stringTable[46], mapping.getGroup(),
                            EntraSecurityService.stringTable[20], mapping.getEntraGroupId(),
                            EntraSecurityService.stringTable[6], mapping.getCollections(),
                            EntraSecurityService.stringTable[10], mapping.getRole(),
                            EntraSecurityService.stringTable[3], mapping.getPriority(),
                            EntraSecurityService.stringTable[61], mapping.getDocumentFilter(),
                            EntraSecurityService.stringTable[29], mapping.isDynamicBinding()
                    ));
                }
            }

            // The list goes under table entry 5.
            return Response.ok(Map.of(
                    successKey, true,
                    EntraSecurityService.stringTable[5], groups
            )).build();

        } catch (SecurityProviderException e) {
            // With no stored config the call still reports success with an empty list. Here the
            // list goes under table entry 25 instead of the entry 5 used above.
            return Response.ok(Map.of(
                    successKey, true,
                    EntraSecurityService.stringTable[25], Collections.emptyList()
            )).build();
        } catch (Exception e) {
            log.error(EntraSecurityService.stringTable[9], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(
                            successKey, false,
                            messageKey, e.getMessage()
                    ))
                    .build();
        }
    }

    /**
     * Get a specific security group mapping by group name.
     *
     * GET /v1/security/entra/get-group/{groupName}
     */
    @GET
    @Path("/get-group/{groupName}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getSecurityGroup(@PathParam("groupName") String groupName) {
        try {
            // This method has a single catch, so a missing stored config ends in 500 here rather
            // than in 404.
            EntraConfig config = EntraConfig.load();

            if (config.getSecurityGroups() != null) {
                for (EntraConfig.EntraSecurityGroupMapping mapping : config.getSecurityGroups()) {
                    // The group name is compared case-insensitively and the first match wins. With
                    // duplicate names, any later mapping of that name is never returned here.
                    if (groupName.equalsIgnoreCase(mapping.getGroup())) {
                        // The key entries differ from those used by getSecurityGroups. As there,
                        // Map.of throws on any null field and the request then falls to the 500
                        // branch.
                        return Response.ok(Map.of(
                                successKey, true,
                                EntraSecurityService.stringTable[42], mapping.getGroup(),
                                EntraSecurityService.stringTable[40], mapping.getEntraGroupId(),
                                EntraSecurityService.stringTable[28], mapping.getCollections(),
                                EntraSecurityService.stringTable[58], mapping.getRole(),
                                EntraSecurityService.stringTable[60], mapping.getPriority(),
                                EntraSecurityService.stringTable[18], mapping.getDocumentFilter(),
                                EntraSecurityService.stringTable[11], mapping.isDynamicBinding()
                        )).build();
                    }
                }
            }

            // Reached when there is no list or no name matched, and it uses the same message entry
            // as the not-found case in deleteSecurityGroup.
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(successKey, false, messageKey, EntraSecurityService.stringTable[41]))
                    .build();

        } catch (Exception e) {
            log.error(EntraSecurityService.stringTable[57], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(
                            successKey, false,
                            messageKey, e.getMessage()
                    ))
                    .build();
        }
    }

    // ========================
    // DTOs
    // ========================

    /**
     * DTO for Entra ID configuration request/response.
     */
    public static class EntraConfigDto {
        /**
         * Every field is nullable. A null means the client left the field out, which
         * saveConfiguration treats as "keep the stored value".
         */
        private String tenantId;
        private String clientId;
        /**
         * A value equal to the fixed sentinel entry is ignored by saveConfiguration, just like
         * null.
         */
        private String clientSecret;
        private String usernameClaim;
        private String emailClaim;
        private String groupsClaim;
        /**
         * These are Boolean rather than boolean so that an absent value can be told apart from an
         * explicit false.
         */
        private Boolean useGraphApi;
        private Boolean handleGroupsOverflow;

        public String getTenantId() { return tenantId; }
        public void setTenantId(String tenantId) { this.tenantId = tenantId; }

        public String getClientId() { return clientId; }
        public void setClientId(String clientId) { this.clientId = clientId; }

        public String getClientSecret() { return clientSecret; }
        public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }

        public String getUsernameClaim() { return usernameClaim; }
        public void setUsernameClaim(String usernameClaim) { this.usernameClaim = usernameClaim; }

        public String getEmailClaim() { return emailClaim; }
        public void setEmailClaim(String emailClaim) { this.emailClaim = emailClaim; }

        public String getGroupsClaim() { return groupsClaim; }
        public void setGroupsClaim(String groupsClaim) { this.groupsClaim = groupsClaim; }

        public Boolean getUseGraphApi() { return useGraphApi; }
        public void setUseGraphApi(Boolean useGraphApi) { this.useGraphApi = useGraphApi; }

        public Boolean getHandleGroupsOverflow() { return handleGroupsOverflow; }
        public void setHandleGroupsOverflow(Boolean handleGroupsOverflow) { this.handleGroupsOverflow = handleGroupsOverflow; }
    }

    /**
     * DTO for security group mapping request/response.
     */
    public static class EntraSecurityGroupDto {
        /**
         * All fields are nullable. Add-group fills in defaults for missing optional ones, while
         * update-group leaves those fields unchanged.
         */
        private String group;
        /**
         * This ID is the lookup key for add-group duplicate checks and for update-group.
         */
        private String entraGroupId;
        private String collections;
        private String role;
        /**
         * This is an Integer so that an absent value can be told apart from 0. Add-group defaults
         * an absent priority to 1.
         */
        private Integer priority;
        private String documentFilter;
        /**
         * When null, add-group stores false and update-group keeps the current value.
         */
        private Boolean dynamicBinding;

        public String getGroup() { return group; }
        public void setGroup(String group) { this.group = group; }

        public String getEntraGroupId() { return entraGroupId; }
        public void setEntraGroupId(String entraGroupId) { this.entraGroupId = entraGroupId; }

        public String getCollections() { return collections; }
        public void setCollections(String collections) { this.collections = collections; }

        public String getRole() { return role; }
        public void setRole(String role) { this.role = role; }

        public Integer getPriority() { return priority; }
        public void setPriority(Integer priority) { this.priority = priority; }

        public String getDocumentFilter() { return documentFilter; }
        public void setDocumentFilter(String documentFilter) { this.documentFilter = documentFilter; }

        public Boolean getDynamicBinding() { return dynamicBinding; }
        public void setDynamicBinding(Boolean dynamicBinding) { this.dynamicBinding = dynamicBinding; }
    }

    /**
     * Filled once by the static initializer and only read afterwards. Endpoints index into it
     * directly for log texts, messages and response keys.
     */
    private static final String[] stringTable;

    // Decodes the packed string table in two blocks, each chunk prefixed by its length.
    static {
        // Holds 62 slots. count advances by one for each decoded chunk, so the chunks must total
        // exactly that many.
        String[] table = new String[62];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 7;
        // Position starts at -1 because each pass increments it before reading. The first chunk
        // therefore covers characters 0 to 6, and after it position is 7, the index of the next
        // length character.
        int position = -1;
        int key = 127;
        boolean lastBlock = false;
        // The loop runs over the first block, then switches once to the second block and stops
        // when that one is used up.
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven constants by the character's index within the
                // chunk and is combined with the block's key.
                switch (index % 7) {
                    case 0 -> mask = 57;
                    case 1 -> mask = 14;
                    case 2 -> mask = 31;
                    case 3 -> mask = 53;
                    case 4 -> mask = 94;
                    case 5 -> mask = 99;
                    default -> mask = 89;
                }
                // XOR with the same value twice restores the input, so this step reverses how each
                // character was packed.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning makes equal entries share one String instance.
            table[count++] = new String(chars).intern();
            position += chunkLength;
            // The character right after a chunk gives the next chunk's length. The next pass's
            // increment skips over that length character.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // The second block has ended, so the table is complete.
            if (lastBlock) {
                break;
            }
            // This switches to the second block, which has its own first chunk length of 8 and a
            // different key.
            packed = "";
            packedLength = packed.length();
            chunkLength = 8;
            position = -1;
            key = 78;
            lastBlock = true;
        }
        // The response keys and the logger are assigned only after the table is built, because the
        // keys are read from it.
        stringTable = table;
        payloadKey = stringTable[45];
        messageKey = stringTable[27];
        successKey = stringTable[1];
        log = LoggerFactory.getLogger(EntraSecurityService.class);
    }
}
