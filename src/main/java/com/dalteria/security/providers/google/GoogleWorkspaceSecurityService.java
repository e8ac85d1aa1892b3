package com.dalteria.security.providers.google;

import com.dalteria.index.ConfigFile;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderFactory;
import com.dalteria.security.providers.common.SecurityProviderType;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API for Google Workspace configuration management.
 * Provides endpoints for CRUD operations on Google Workspace security settings.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>POST /v1/security/google/save - Save full configuration</li>
 *   <li>GET /v1/security/google/get-google - Get current configuration</li>
 *   <li>POST /v1/security/google/test-connection - Test connection to Google APIs</li>
 *   <li>POST /v1/security/google/enable - Enable/disable Google Workspace</li>
 *   <li>POST /v1/security/google/add-group - Add security group mapping</li>
 *   <li>PUT /v1/security/google/update-group - Update security group mapping</li>
 *   <li>DELETE /v1/security/google/delete-group/{groupName} - Delete security group</li>
 *   <li>GET /v1/security/google/get-groups - List all security groups</li>
 *   <li>POST /v1/security/google/clear-cache - Clear group cache</li>
 * </ul>
 */
@Path("/v1/security/google")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GoogleWorkspaceSecurityService {

    private static final Logger logger;
    private static final String[] strings;

    // Decodes the string table used by the endpoints
    static {
        String[] decoded = new String[49];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u001a';
        int offset = -1;
        decode: while (true) {
            int key = 25;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    break;
                                }
                                strings = decoded;
                                logger = LoggerFactory.getLogger(GoogleWorkspaceSecurityService.class);
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    continue decode;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0005';
                                offset = -1;
                                break;
                        }
                        key = 67;
                        offset++;
                        chunk = data.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 119;
                            break;
                        case 1:
                            mask = 73;
                            break;
                        case 2:
                            mask = 21;
                            break;
                        case 3:
                            mask = 37;
                            break;
                        case 4:
                            mask = 46;
                            break;
                        case 5:
                            mask = 127;
                            break;
                        default:
                            mask = 112;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    /**
     * Save full Google Workspace configuration.
     *
     * @param configDto Configuration data
     * @return Success response
     */
    @POST
    @Path("/save")
    public Response saveConfiguration(GoogleWorkspaceConfigDto configDto) {
        try {
            logger.info(strings[33]);

            // Load existing config or create new
            GoogleWorkspaceConfig config;
            try {
                config = GoogleWorkspaceConfig.load();
            } catch (SecurityProviderException e) {
                config = new GoogleWorkspaceConfig();
            }

            // Update from DTO
            copyDtoToConfig(config, configDto);

            // Validate
            config.validate();

            // Save
            GoogleWorkspaceConfig.save(config);

            // Reload provider
            SecurityProviderFactory.reloadProvider(SecurityProviderType.GOOGLE_WORKSPACE);

            logger.info(strings[18]);
            return Response.ok(Map.of(
                strings[7], true,
                strings[34], strings[21]
            )).build();

        } catch (SecurityProviderException e) {
            logger.error(strings[44], e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                .entity(Map.of(
                    strings[7], false,
                    strings[17], e.getMessage(),
                    strings[46], e.getErrorCode()
                ))
                .build();
        } catch (Exception e) {
            logger.error(strings[20], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(
                    strings[7], false,
                    strings[17], strings[8] + e.getMessage()
                ))
                .build();
        }
    }

    /**
     * Get current Google Workspace configuration.
     */
    @GET
    @Path("/get-google")
    public Response getConfiguration() {
        try {
            GoogleWorkspaceConfig config = GoogleWorkspaceConfig.load();

            // Convert to DTO (don't expose secrets)
            GoogleWorkspaceConfigDto dto = new GoogleWorkspaceConfigDto();
            dto.clientId = config.getClientId();
            dto.domain = config.getDomain();
            dto.hostedDomain = config.getHostedDomain();
            dto.serviceAccountEmail = config.getServiceAccountEmail();
            dto.serviceAccountKeyFile = config.getServiceAccountKeyFile();
            dto.adminEmail = config.getAdminEmail();
            dto.useServiceAccount = config.isUseServiceAccount();
            dto.validateHostedDomain = config.isValidateHostedDomain();
            dto.cacheGroups = config.isCacheGroups();
            dto.groupCacheTtlSeconds = config.getGroupCacheTtlSeconds();
            dto.clockSkewSeconds = config.getClockSkewSeconds();

            return Response.ok(dto).build();

        } catch (SecurityProviderException e) {
            if (e.getErrorCode() == 71001) {
                return Response.ok(new GoogleWorkspaceConfigDto()).build();
            }
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[3], e.getMessage()))
                .build();
        } catch (Exception e) {
            logger.error(strings[11], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[17], e.getMessage()))
                .build();
        }
    }

    /**
     * Test connection to Google APIs.
     */
    @POST
    @Path("/test-connection")
    public Response testConnection() {
        try {
            logger.info(strings[32]);

            GoogleWorkspaceAuthentication auth = new GoogleWorkspaceAuthentication();
            boolean success = auth.testConnection();

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(strings[7], success);
            response.put(strings[35], auth.getGoogleConfig().getJwksUri());
            response.put(strings[16], auth.getGoogleConfig().isUseServiceAccount());

            if (success) {
                response.put(strings[34], strings[45]);
            } else {
                response.put(strings[34], strings[12]);
            }

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(strings[26], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(
                    strings[7], false,
                    strings[17], e.getMessage()
                ))
                .build();
        }
    }

    /**
     * Enable or disable Google Workspace security.
     */
    @POST
    @Path("/enable")
    public Response setEnabled(@QueryParam("enabled") boolean enabled) {
        try {
            Properties configMap = ConfigFile.getResultSettings();
            configMap.setProperty(strings[2], String.valueOf(enabled));
            ConfigFile.setResultSettings(configMap);

            if (enabled) {
                SecurityProviderFactory.setActiveProviderType(SecurityProviderType.GOOGLE_WORKSPACE);
            }

            logger.info(strings[27], enabled ? strings[48] : strings[15]);

            return Response.ok(Map.of(
                strings[7], true,
                strings[19], enabled
            )).build();

        } catch (Exception e) {
            logger.error(strings[25], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[17], e.getMessage()))
                .build();
        }
    }

    /**
     * Add a security group mapping.
     */
    @POST
    @Path("/add-group")
    public Response addSecurityGroup(GoogleSecurityGroupDto groupDto) {
        try {
            GoogleWorkspaceConfig config = GoogleWorkspaceConfig.load();

            // Check if group already exists
            GoogleWorkspaceConfig.GoogleSecurityGroupMapping existing =
                config.findSecurityGroup(groupDto.googleGroupEmail);
            if (existing != null) {
                return Response.status(Status.CONFLICT)
                    .entity(Map.of(
                        strings[29], false,
                        strings[17], strings[36] + groupDto.googleGroupEmail + strings[30]
                    ))
                    .build();
            }

            // Create mapping
            GoogleWorkspaceConfig.GoogleSecurityGroupMapping mapping =
                new GoogleWorkspaceConfig.GoogleSecurityGroupMapping();
            mapping.setGroup(groupDto.group);
            mapping.setGoogleGroupEmail(groupDto.googleGroupEmail);
            mapping.setCollections(groupDto.collections);
            mapping.setRole(groupDto.role != null ? groupDto.role : strings[43]);
            mapping.setDocumentFilter(groupDto.documentFilter != null ? groupDto.documentFilter : strings[1]);
            mapping.setPriority(groupDto.priority > 0 ? groupDto.priority : 1);
            mapping.setIncludeNestedGroups(groupDto.includeNestedGroups);

            config.addSecurityGroup(mapping);
            GoogleWorkspaceConfig.save(config);

            SecurityProviderFactory.reloadProvider(SecurityProviderType.GOOGLE_WORKSPACE);

            logger.info(strings[6], groupDto.group);

            return Response.ok(Map.of(
                strings[7], true,
                strings[41], strings[10]
            )).build();

        } catch (Exception e) {
            logger.error(strings[13], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[17], e.getMessage()))
                .build();
        }
    }

    /**
     * Update a security group mapping.
     */
    @PUT
    @Path("/update-group")
    public Response updateSecurityGroup(GoogleSecurityGroupDto groupDto) {
        try {
            GoogleWorkspaceConfig config = GoogleWorkspaceConfig.load();

            // Remove existing mapping
            config.removeSecurityGroup(groupDto.group);

            // Create updated mapping
            GoogleWorkspaceConfig.GoogleSecurityGroupMapping mapping =
                new GoogleWorkspaceConfig.GoogleSecurityGroupMapping();
            mapping.setGroup(groupDto.group);
            mapping.setGoogleGroupEmail(groupDto.googleGroupEmail);
            mapping.setCollections(groupDto.collections);
            mapping.setRole(groupDto.role != null ? groupDto.role : strings[31]);
            mapping.setDocumentFilter(groupDto.documentFilter != null ? groupDto.documentFilter : strings[38]);
            mapping.setPriority(groupDto.priority > 0 ? groupDto.priority : 1);
            mapping.setIncludeNestedGroups(groupDto.includeNestedGroups);

            config.addSecurityGroup(mapping);
            GoogleWorkspaceConfig.save(config);

            SecurityProviderFactory.reloadProvider(SecurityProviderType.GOOGLE_WORKSPACE);

            logger.info(strings[9], groupDto.group);

            return Response.ok(Map.of(
                strings[7], true,
                strings[34], strings[5]
            )).build();

        } catch (Exception e) {
            logger.error(strings[39], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[17], e.getMessage()))
                .build();
        }
    }

    /**
     * Delete a security group mapping.
     */
    @DELETE
    @Path("/delete-group/{groupName}")
    public Response deleteSecurityGroup(@PathParam("groupName") String groupName) {
        try {
            GoogleWorkspaceConfig config = GoogleWorkspaceConfig.load();

            boolean removed = config.removeSecurityGroup(groupName);
            if (!removed) {
                return Response.status(Status.NOT_FOUND)
                    .entity(Map.of(
                        strings[7], false,
                        strings[17], strings[24] + groupName
                    ))
                    .build();
            }

            GoogleWorkspaceConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.GOOGLE_WORKSPACE);

            logger.info(strings[28], groupName);

            return Response.ok(Map.of(
                strings[7], true,
                strings[34], strings[4]
            )).build();

        } catch (Exception e) {
            logger.error(strings[14], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[17], e.getMessage()))
                .build();
        }
    }

    /**
     * Get all security group mappings.
     */
    @GET
    @Path("/get-groups")
    public Response getSecurityGroups() {
        try {
            GoogleWorkspaceConfig config = GoogleWorkspaceConfig.load();

            List<GoogleSecurityGroupDto> groups = config.getSecurityGroups().stream()
                .map(mapping -> {
                    GoogleSecurityGroupDto dto = new GoogleSecurityGroupDto();
                    dto.group = mapping.getGroup();
                    dto.googleGroupEmail = mapping.getGoogleGroupEmail();
                    dto.collections = mapping.getCollections();
                    dto.role = mapping.getRole();
                    dto.documentFilter = mapping.getDocumentFilter();
                    dto.priority = mapping.getPriority();
                    dto.includeNestedGroups = mapping.isIncludeNestedGroups();
                    return dto;
                })
                .collect(Collectors.toList());

            return Response.ok(Map.of(
                strings[22], groups,
                strings[47], groups.size()
            )).build();

        } catch (SecurityProviderException e) {
            if (e.getErrorCode() == 71001) {
                return Response.ok(Map.of(strings[37], Collections.emptyList(), strings[23], 0)).build();
            }
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[17], e.getMessage()))
                .build();
        } catch (Exception e) {
            logger.error(strings[40], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[17], e.getMessage()))
                .build();
        }
    }

    /**
     * Clear group cache.
     */
    @POST
    @Path("/clear-cache")
    public Response clearGroupCache() {
        try {
            GoogleWorkspaceAuthentication auth =
                (GoogleWorkspaceAuthentication) SecurityProviderFactory.getProvider(
                    SecurityProviderType.GOOGLE_WORKSPACE);
            auth.clearGroupCache();

            return Response.ok(Map.of(
                strings[7], true,
                strings[34], strings[42]
            )).build();

        } catch (Exception e) {
            logger.error(strings[0], e);
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[17], e.getMessage()))
                .build();
        }
    }

    // Helper method to copy DTO to config
    private void copyDtoToConfig(GoogleWorkspaceConfig config, GoogleWorkspaceConfigDto dto) {
        if (dto.clientId != null) config.setClientId(dto.clientId);
        if (dto.clientSecret != null && !dto.clientSecret.isBlank()) {
            config.setClientSecret(dto.clientSecret);
        }
        if (dto.domain != null) config.setDomain(dto.domain);
        if (dto.hostedDomain != null) config.setHostedDomain(dto.hostedDomain);
        if (dto.serviceAccountKeyFile != null) config.setServiceAccountKeyFile(dto.serviceAccountKeyFile);
        if (dto.serviceAccountEmail != null) config.setServiceAccountEmail(dto.serviceAccountEmail);
        if (dto.adminEmail != null) config.setAdminEmail(dto.adminEmail);
        config.setUseServiceAccount(dto.useServiceAccount);
        config.setValidateHostedDomain(dto.validateHostedDomain);
        config.setCacheGroups(dto.cacheGroups);
        if (dto.groupCacheTtlSeconds > 0) config.setGroupCacheTtlSeconds(dto.groupCacheTtlSeconds);
        if (dto.clockSkewSeconds > 0) config.setClockSkewSeconds(dto.clockSkewSeconds);
    }

    /**
     * DTO for Google Workspace configuration.
     */
    public static class GoogleWorkspaceConfigDto {
        public String clientId;
        public String clientSecret;
        public String domain;
        public String hostedDomain;
        public String serviceAccountKeyFile;
        public String serviceAccountEmail;
        public String adminEmail;
        public boolean useServiceAccount = true;
        public boolean validateHostedDomain = true;
        public boolean cacheGroups = true;
        public int groupCacheTtlSeconds = 300;
        public int clockSkewSeconds = 60;
    }

    /**
     * DTO for Google security group mapping.
     */
    public static class GoogleSecurityGroupDto {
        public String group;
        public String googleGroupEmail;
        public String collections;
        public String role;
        public String documentFilter;
        public int priority;
        public boolean includeNestedGroups;
    }
}
