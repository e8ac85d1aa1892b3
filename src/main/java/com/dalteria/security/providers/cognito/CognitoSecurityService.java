package com.dalteria.security.providers.cognito;

import com.dalteria.security.providers.common.ISecurityProvider;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderFactory;
import com.dalteria.security.providers.common.SecurityProviderType;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** REST API managing the Amazon Cognito sign-in settings and security group mappings. */
@Path("/v1/security/cognito")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CognitoSecurityService {

    private static final Logger logger = LoggerFactory.getLogger(CognitoSecurityService.class);

    private static CognitoConfig loadOrNew() {
        try {
            return CognitoConfig.load();
        } catch (SecurityProviderException e) {
            if (e.getErrorCode() == SecurityProviderException.CONFIG_NOT_FOUND) {
                return new CognitoConfig();
            }
            throw e;
        }
    }

    private static Response error(Status status, String message) {
        return Response.status(status).entity(Map.of("success", false, "message", String.valueOf(message))).build();
    }

    @POST
    @Path("/save")
    public Response saveConfiguration(CognitoConfigDto dto) {
        try {
            CognitoConfig config = loadOrNew();
            config.setRegion(dto.region);
            config.setUserPoolId(dto.userPoolId);
            config.setClientId(dto.clientId);
            if (dto.clientSecret != null && !dto.clientSecret.isBlank()) {
                config.setClientSecret(dto.clientSecret);
            }
            config.setIdentityPoolId(dto.identityPoolId);
            config.setDomain(dto.domain);
            config.setUsernameClaim(dto.usernameClaim);
            config.setEmailClaim(dto.emailClaim);
            config.setGroupsClaim(dto.groupsClaim);
            config.setValidateTokenUse(dto.validateTokenUse);
            config.setExpectedTokenUse(dto.expectedTokenUse);
            config.setUseIdentityPool(dto.useIdentityPool);
            config.setAuthenticatedRoleArn(dto.authenticatedRoleArn);
            config.setClockSkewSeconds(dto.clockSkewSeconds);
            config.validate();
            CognitoConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.COGNITO);
            return Response.ok(Map.of("success", true)).build();
        } catch (SecurityProviderException e) {
            return error(Status.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            logger.error("Saving Cognito settings failed", e);
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /** The settings without the client secret; defaults when none are saved. */
    @GET
    @Path("/get-cognito")
    public Response getConfiguration() {
        try {
            CognitoConfig config = loadOrNew();
            CognitoConfigDto dto = new CognitoConfigDto();
            dto.region = config.getRegion();
            dto.userPoolId = config.getUserPoolId();
            dto.clientId = config.getClientId();
            dto.identityPoolId = config.getIdentityPoolId();
            dto.domain = config.getDomain();
            dto.usernameClaim = config.getUsernameClaim();
            dto.emailClaim = config.getEmailClaim();
            dto.groupsClaim = config.getGroupsClaim();
            dto.validateTokenUse = config.isValidateTokenUse();
            dto.expectedTokenUse = config.getExpectedTokenUse();
            dto.useIdentityPool = config.isUseIdentityPool();
            dto.authenticatedRoleArn = config.getAuthenticatedRoleArn();
            dto.clockSkewSeconds = config.getClockSkewSeconds();
            return Response.ok(dto).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @POST
    @Path("/test-connection")
    public Response testConnection() {
        try {
            ISecurityProvider provider = new CognitoAuthentication();
            return Response.ok(Map.of("success", provider.testConnection())).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @POST
    @Path("/add-group")
    public Response addSecurityGroup(CognitoSecurityGroupDto dto) {
        try {
            CognitoConfig config = loadOrNew();
            if (config.getSecurityGroups().stream().anyMatch(m -> m.getGroup() != null && m.getGroup().equalsIgnoreCase(dto.group))) {
                return error(Status.CONFLICT, "Security group exists: " + dto.group);
            }
            CognitoConfig.CognitoSecurityGroupMapping mapping = new CognitoConfig.CognitoSecurityGroupMapping();
            mapping.setGroup(dto.group);
            mapping.setCognitoGroupName(dto.cognitoGroupName);
            mapping.setCollections(dto.collections);
            mapping.setRole(dto.role);
            mapping.setDocumentFilter(dto.documentFilter);
            mapping.setPriority(dto.priority > 0 ? dto.priority : 1);
            mapping.setIamRoleArn(dto.iamRoleArn);
            config.getSecurityGroups().add(mapping);
            CognitoConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.COGNITO);
            return Response.ok(Map.of("success", true)).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @DELETE
    @Path("/delete-group/{groupName}")
    public Response deleteSecurityGroup(@PathParam("groupName") String groupName) {
        try {
            CognitoConfig config = CognitoConfig.load();
            if (!config.removeSecurityGroup(groupName)) {
                return error(Status.NOT_FOUND, "No security group " + groupName);
            }
            CognitoConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.COGNITO);
            return Response.ok(Map.of("success", true)).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @GET
    @Path("/get-groups")
    public Response getSecurityGroups() {
        try {
            List<CognitoSecurityGroupDto> groups = new ArrayList<>();
            for (CognitoConfig.CognitoSecurityGroupMapping mapping : loadOrNew().getSecurityGroups()) {
                CognitoSecurityGroupDto dto = new CognitoSecurityGroupDto();
                dto.group = mapping.getGroup();
                dto.cognitoGroupName = mapping.getCognitoGroupName();
                dto.collections = mapping.getCollections();
                dto.role = mapping.getRole();
                dto.documentFilter = mapping.getDocumentFilter();
                dto.priority = mapping.getPriority();
                dto.iamRoleArn = mapping.getIamRoleArn();
                groups.add(dto);
            }
            return Response.ok(groups).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    public static class CognitoConfigDto {
        public String region;
        public String userPoolId;
        public String clientId;
        public String clientSecret;
        public String identityPoolId;
        public String domain;
        public String usernameClaim;
        public String emailClaim;
        public String groupsClaim;
        public boolean validateTokenUse;
        public String expectedTokenUse;
        public boolean useIdentityPool;
        public String authenticatedRoleArn;
        public int clockSkewSeconds;

        public CognitoConfigDto() {
            this.usernameClaim = STRINGS[2];
            this.emailClaim = STRINGS[0];
            this.groupsClaim = STRINGS[3];
            this.validateTokenUse = true;
            this.expectedTokenUse = STRINGS[1];
            this.useIdentityPool = false;
            this.clockSkewSeconds = 60;
        }

        private static final String[] STRINGS;

        // Decodes the encoded string table used by this class.
        static {
            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0005';
            int pos = -1;
            outer:
            while (true) {
                int key = 89;
                pos++;
                String chunk = data.substring(pos, pos + chunkLength);
                int mode = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int index = 0;
                    while (true) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            switch (mode) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((pos += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(pos);
                                        break;
                                    }
                                    STRINGS = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((pos += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(pos);
                                        continue outer;
                                    }
                                    data = "";
                                    dataLength = "".length();
                                    chunkLength = '\u0010';
                                    pos = -1;
                                    break;
                            }
                            key = 73;
                            pos++;
                            chunk = data.substring(pos, pos + chunkLength);
                            mode = 0;
                            break;
                        }
                        char current = chars[index];
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 102;
                                break;
                            case 1:
                                mask = 40;
                                break;
                            case 2:
                                mask = 98;
                                break;
                            case 3:
                                mask = 20;
                                break;
                            case 4:
                                mask = 121;
                                break;
                            case 5:
                                mask = 58;
                                break;
                            default:
                                mask = 35;
                                break;
                        }
                        chars[index] = (char) (current ^ (key ^ mask));
                        index++;
                    }
                }
            }
        }
    }

    public static class CognitoSecurityGroupDto {
        public String group;
        public String cognitoGroupName;
        public String collections;
        public String role;
        public String documentFilter;
        public int priority;
        public String iamRoleArn;
    }
}
