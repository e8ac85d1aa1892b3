/*
 * A JAX-RS resource that reads and writes one generic SAML 2.0 provider configuration and its
 * group mappings. It can also test the identity provider and export service provider metadata.
 * Each write endpoint loads GenericSAMLConfig, changes it, saves it and then calls
 * SecurityProviderFactory.reloadProvider for GENERIC_SAML, so the running provider only sees a
 * change after that reload. Log texts, JSON keys and message texts are looked up by index in a
 * static table that decodeStrings fills once when the class initialises. Failures become JSON
 * bodies with status 400, 404, 409 or 500, and the two read endpoints answer error code 71001 with
 * defaults instead.
 */
package com.dalteria.security.providers.saml;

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

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Service for Generic SAML 2.0 Configuration Management
 * 
 * Endpoints:
 * - POST /v1/security/saml/save - Save SAML configuration
 * - GET /v1/security/saml/get-saml - Get SAML configuration
 * - POST /v1/security/saml/test-connection - Test IdP connection
 * - POST /v1/security/saml/enable - Enable/disable SAML provider
 * - POST /v1/security/saml/add-group - Add group mapping
 * - PUT /v1/security/saml/update-group - Update group mapping
 * - DELETE /v1/security/saml/delete-group/{groupName} - Delete group mapping
 * - GET /v1/security/saml/get-groups - Get all group mappings
 * - GET /v1/security/saml/sp-metadata - Get SP metadata XML for IdP
 * - GET /v1/security/saml/common-attributes - Get common attribute names for
 * mapping
 */
@Path("/v1/security/saml")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GenericSAMLSecurityService {

    private static final Logger logger = LoggerFactory.getLogger(GenericSAMLSecurityService.class);

    /**
     * Table of 102 entries filled by the static block at the end of the class. The log texts,
     * response keys and message texts below are indexes into it, so changing the encoded input or
     * its chunk order shifts what every index means.
     */
    private static final String[] strings;

    /**
     * DTO for SAML configuration request/response
     */
    public static class GenericSAMLConfigDto {
        /**
         * Five entries filled by the nested static block; the constructor reads indexes 0 to 4.
         */
        private static final String[] defaultValues;

        static {
            // The first call starts at slot 0 with a first chunk length of 53 and key 58. The
            // second continues at the slot it returns, with first length 58 and key 60. Together
            // they must not produce more than five chunks, or the array index overflows.
            String[] decoded = new String[5];
            int[] mask = {114, 15, 85, 64, 73, 51, 15};
            int count = decodeStrings(decoded, 0, "", 53, 58, mask);
            decodeStrings(decoded, count, "", 58, 60, mask);
            defaultValues = decoded;
        }

        public String providerName;
        public String providerDescription;

        // IdP Configuration
        public String idpEntityId;
        public String idpSsoUrl;
        public String idpSloUrl;
        public String idpMetadataUrl;
        public String idpCertificate;
        /**
         * Passed to the config when non-null but never copied back by getConfiguration.
         */
        public String idpCertificateFile;
        /**
         * Output only: getConfiguration sets it to report whether a non-blank certificate is
         * stored, and applyDtoToConfig never reads it. The certificate text itself is never
         * returned.
         */
        public boolean idpCertificateConfigured;

        // SP Configuration
        public String spEntityId;
        public String spAcsUrl;
        public String spSloUrl;

        // Attribute Mapping
        public String usernameAttribute;
        public String emailAttribute;
        public String groupsAttribute;
        public String nameIdFormat;

        // Security Options
        public boolean validateSignature = true;
        public boolean validateConditions = true;
        public boolean validateAudience = true;
        public int clockSkewSeconds = 60;

        /**
         * Sets the five attribute defaults from defaultValues in the order 2, 3, 4, 1, 0.
         * getConfiguration returns this untouched object when the stored configuration is missing
         * (code 71001).
         */
        public GenericSAMLConfigDto() {
            providerName = defaultValues[2];
            usernameAttribute = defaultValues[3];
            emailAttribute = defaultValues[4];
            groupsAttribute = defaultValues[1];
            nameIdFormat = defaultValues[0];
        }
    }

    /**
     * DTO for security group mapping
     */
    public static class GenericSAMLSecurityGroupDto {
        public String group;
        public String samlGroupValue;
        public String collections;
        public String role;
        public String documentFilter;
        /**
         * Defaults to 0 when not sent; add and update turn any value of 0 or less into 1.
         */
        public int priority;
    }

    /**
     * Save SAML configuration
     */
    @POST
    @Path("/save")
    public Response saveConfiguration(GenericSAMLConfigDto configDto) {
        try {
            logger.info(strings[17]);

            GenericSAMLConfig config;
            // Any SecurityProviderException while loading, not only a missing configuration,
            // starts from an empty config, so the first save works even when nothing is stored
            // yet.
            try {
                config = GenericSAMLConfig.load();
            } catch (SecurityProviderException e) {
                config = new GenericSAMLConfig();
            }

            // Only non-null request fields replace stored ones, so a partial request keeps the
            // rest of the saved configuration.
            applyDtoToConfig(config, configDto);
            // Validation runs before save, so a configuration that fails validation is never
            // written and the provider is not reloaded.
            config.validate();
            GenericSAMLConfig.save(config);

            // Reloading after the save lets the active provider pick up the stored values rather
            // than keep the ones it loaded earlier.
            SecurityProviderFactory.reloadProvider(SecurityProviderType.GENERIC_SAML);

            logger.info(strings[61]);

            return Response.ok(Map.of(
                    strings[24], true,
                    strings[23], strings[29])).build();

        } catch (SecurityProviderException e) {
            logger.error(strings[22], e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(strings[24], false, strings[57], e.getMessage(), strings[42], e.getErrorCode()))
                    .build();
        } catch (Exception e) {
            logger.error(strings[62], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[24], false, strings[57], strings[71] + e.getMessage())).build();
        }
    }

    /**
     * Get SAML configuration
     */
    @GET
    @Path("/get-saml")
    public Response getConfiguration() {
        try {
            // Unlike saveConfiguration there is no fallback here; a missing configuration is
            // handled by the catch below.
            GenericSAMLConfig config = GenericSAMLConfig.load();

            GenericSAMLConfigDto dto = new GenericSAMLConfigDto();
            dto.providerName = config.getProviderName();
            dto.providerDescription = config.getProviderDescription();
            dto.idpEntityId = config.getIdpEntityId();
            dto.idpSsoUrl = config.getIdpSsoUrl();
            dto.idpSloUrl = config.getIdpSloUrl();
            dto.idpMetadataUrl = config.getIdpMetadataUrl();
            // Only a yes or no flag is sent. Null or blank counts as not configured, for example a
            // certificate of three spaces gives false.
            dto.idpCertificateConfigured = config.getIdpCertificate() != null
                    && !config.getIdpCertificate().isBlank();
            dto.spEntityId = config.getSpEntityId();
            dto.spAcsUrl = config.getSpAcsUrl();
            dto.spSloUrl = config.getSpSloUrl();
            dto.usernameAttribute = config.getUsernameAttribute();
            dto.emailAttribute = config.getEmailAttribute();
            dto.groupsAttribute = config.getGroupsAttribute();
            dto.nameIdFormat = config.getNameIdFormat();
            dto.validateSignature = config.isValidateSignature();
            dto.validateConditions = config.isValidateConditions();
            dto.validateAudience = config.isValidateAudience();
            dto.clockSkewSeconds = config.getClockSkewSeconds();

            return Response.ok(dto).build();

        } catch (SecurityProviderException e) {
            // Code 71001 answers 200 with the default DTO, so a client sees default attribute
            // names instead of an error. Other provider errors return 500 without being logged.
            if (e.getErrorCode() == 71001) {
                return Response.ok(new GenericSAMLConfigDto()).build();
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[67], e.getMessage())).build();
        } catch (Exception e) {
            logger.error(strings[11], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[57], e.getMessage())).build();
        }
    }

    /**
     * Test IdP connection
     */
    @POST
    @Path("/test-connection")
    public Response testConnection() {
        try {
            logger.info(strings[37]);

            // A new authentication object is built on each call, so the test uses whatever
            // configuration it reads at that moment, not the instance held by
            // SecurityProviderFactory.
            GenericSAMLAuthentication provider = new GenericSAMLAuthentication();
            boolean isConnected = provider.testConnection();

            // LinkedHashMap keeps the keys in insertion order in the JSON body, which Map.of would
            // not guarantee.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[24], isConnected);
            result.put(strings[28], provider.getSAMLConfig().getProviderName());
            result.put(strings[95], provider.getIdpEntityId());
            result.put(strings[77], provider.getIdpSsoUrl());
            result.put(strings[74], provider.getSpEntityId());

            // A failed test still returns 200; the outcome is carried by the boolean and the
            // chosen message. Only an exception gives 500.
            if (isConnected) {
                result.put(strings[23], strings[53]);
            } else {
                result.put(strings[23], strings[14]);
            }

            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[73], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[24], false, strings[57], e.getMessage())).build();
        }
    }

    /**
     * Get SP metadata XML for IdP
     */
    @GET
    @Path("/sp-metadata")
    @Produces(MediaType.APPLICATION_XML)
    public Response getSpMetadata() {
        try {
            // The XML is generated fresh on each request and sent with one extra header taken from
            // the string table.
            return Response.ok(new GenericSAMLAuthentication().generateSpMetadata())
                    .header(strings[26], strings[43]).build();
        } catch (Exception e) {
            logger.error(strings[100], e);
            // The error body here is plain text made of a prefix and the exception message, not a
            // JSON map like the other endpoints.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(strings[6] + e.getMessage()).build();
        }
    }

    /**
     * Enable or disable SAML provider
     */
    @POST
    @Path("/enable")
    public Response setEnabled(@QueryParam("enabled") boolean enabled) {
        try {
            // The flag is stored as the text true or false in the result settings Properties and
            // written straight back. If the query parameter is missing, the primitive boolean is
            // false, so that counts as disabling.
            Properties configuration = ConfigFile.getResultSettings();
            configuration.setProperty(strings[55], String.valueOf(enabled));
            ConfigFile.setResultSettings(configuration);

            // Only enabling changes the active provider type. Disabling leaves whatever provider
            // type is currently active.
            if (enabled) {
                SecurityProviderFactory.setActiveProviderType(SecurityProviderType.GENERIC_SAML);
            }

            logger.info(strings[31], enabled ? strings[80] : strings[25]);

            return Response.ok(Map.of(
                    strings[18], true,
                    strings[98], enabled)).build();

        } catch (Exception e) {
            logger.error(strings[63], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[57], e.getMessage())).build();
        }
    }

    /**
     * Get common SAML attribute names for mapping configuration
     */
    @GET
    @Path("/common-attributes")
    public Response getCommonAttributes() {
        // A fixed catalog with four groups, rebuilt on each request. It does not touch the stored
        // configuration, which is why there is no error handling. The groups keep their insertion
        // order, but the order of keys inside each small Map.of entry is unspecified.
        Map<String, Object> attributes = new LinkedHashMap<>();

        // Six entries. The first uses a different key pair (indexes 30 and 72) from the other five
        // (33 and 97).
        attributes.put(strings[58], Arrays.asList(
                Map.of(strings[30], strings[27], strings[72], strings[45]),
                Map.of(strings[33], strings[91], strings[97], strings[64]),
                Map.of(strings[33], strings[41], strings[97], strings[92]),
                Map.of(strings[33], strings[47], strings[97], strings[44]),
                Map.of(strings[33], strings[84], strings[97], strings[68]),
                Map.of(strings[33], strings[93], strings[97], strings[12])));

        // Four entries, all with the key pair at indexes 33 and 97.
        attributes.put(strings[87], Arrays.asList(
                Map.of(strings[33], strings[9], strings[97], strings[3]),
                Map.of(strings[33], strings[2], strings[97], strings[99]),
                Map.of(strings[33], strings[70], strings[97], strings[69]),
                Map.of(strings[33], strings[10], strings[97], strings[15])));

        // Five entries, all with the key pair at indexes 33 and 97.
        attributes.put(strings[1], Arrays.asList(
                Map.of(strings[33], strings[4], strings[97], strings[38]),
                Map.of(strings[33], strings[101], strings[97], strings[34]),
                Map.of(strings[33], strings[5], strings[97], strings[0]),
                Map.of(strings[33], strings[85], strings[97], strings[35]),
                Map.of(strings[33], strings[75], strings[97], strings[65])));

        // Five entries. The first uses key index 39, the other four use index 88, and every entry
        // has index 97 as its second key.
        attributes.put(strings[16], Arrays.asList(
                Map.of(strings[39], strings[48], strings[97], strings[7]),
                Map.of(strings[88], strings[19], strings[97], strings[59]),
                Map.of(strings[88], strings[89], strings[97], strings[76]),
                Map.of(strings[88], strings[52], strings[97], strings[83]),
                Map.of(strings[88], strings[60], strings[97], strings[36])));

        return Response.ok(attributes).build();
    }

    /**
     * Add security group mapping
     */
    @POST
    @Path("/add-group")
    public Response addSecurityGroup(GenericSAMLSecurityGroupDto groupDto) {
        try {
            // No fallback: with no stored configuration the load throws and the request ends with
            // 500.
            GenericSAMLConfig config = GenericSAMLConfig.load();

            // Duplicates are detected by the SAML group value, not by the group name. A match
            // returns 409 and nothing is saved.
            GenericSAMLConfig.SAMLSecurityGroupMapping existing = config.findSecurityGroup(groupDto.samlGroupValue);
            if (existing != null) {
                return Response.status(Response.Status.CONFLICT).entity(Map.of(
                        strings[24], false,
                        strings[57], strings[86] + groupDto.samlGroupValue + strings[13]))
                        .build();
            }

            GenericSAMLConfig.SAMLSecurityGroupMapping group = new GenericSAMLConfig.SAMLSecurityGroupMapping();
            group.setGroup(groupDto.group);
            group.setSamlGroupValue(groupDto.samlGroupValue);
            group.setCollections(groupDto.collections);
            // A null role or filter gets a default from the string table. Priority keeps positive
            // values and turns the rest into 1, for example 0 or -3 become 1 while 5 stays 5.
            group.setRole(groupDto.role != null ? groupDto.role : strings[46]);
            group.setDocumentFilter(groupDto.documentFilter != null ? groupDto.documentFilter : strings[32]);
            group.setPriority(groupDto.priority > 0 ? groupDto.priority : 1);

            // Add, save, then reload, in that order, so the provider reloads from the saved state.
            config.addSecurityGroup(group);
            GenericSAMLConfig.save(config);

            SecurityProviderFactory.reloadProvider(SecurityProviderType.GENERIC_SAML);

            logger.info(strings[56], groupDto.group);

            return Response.ok(Map.of(
                    strings[24], true,
                    strings[23], strings[54])).build();

        } catch (Exception e) {
            logger.error(strings[50], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[57], e.getMessage())).build();
        }
    }

    /**
     * Update security group mapping
     */
    @PUT
    @Path("/update-group")
    public Response updateSecurityGroup(GenericSAMLSecurityGroupDto groupDto) {
        try {
            GenericSAMLConfig config = GenericSAMLConfig.load();

            // The mapping is matched by group name and the result of the removal is ignored. An
            // unknown name therefore works like an insert, and the SAML group value is not checked
            // for duplicates as it is in addSecurityGroup.
            config.removeSecurityGroup(groupDto.group);

            GenericSAMLConfig.SAMLSecurityGroupMapping group = new GenericSAMLConfig.SAMLSecurityGroupMapping();
            group.setGroup(groupDto.group);
            group.setSamlGroupValue(groupDto.samlGroupValue);
            group.setCollections(groupDto.collections);
            // Same defaults rule as addSecurityGroup (null role or filter replaced, priority of 0
            // or less becomes 1), but the default texts come from other table indexes.
            group.setRole(groupDto.role != null ? groupDto.role : strings[90]);
            group.setDocumentFilter(groupDto.documentFilter != null ? groupDto.documentFilter : strings[78]);
            group.setPriority(groupDto.priority > 0 ? groupDto.priority : 1);

            // Replacing the mapping means it goes back in wherever addSecurityGroup places new
            // entries, which may not be its old position.
            config.addSecurityGroup(group);
            GenericSAMLConfig.save(config);

            SecurityProviderFactory.reloadProvider(SecurityProviderType.GENERIC_SAML);

            logger.info(strings[20], groupDto.group);

            return Response.ok(Map.of(
                    strings[24], true,
                    strings[81], strings[21])).build();

        } catch (Exception e) {
            logger.error(strings[51], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[57], e.getMessage())).build();
        }
    }

    /**
     * Delete security group mapping
     */
    @DELETE
    @Path("/delete-group/{groupName}")
    public Response deleteSecurityGroup(@PathParam("groupName") String groupName) {
        try {
            GenericSAMLConfig config = GenericSAMLConfig.load();
            // Removal is matched by the name in the path. If nothing matched, the method returns
            // 404 before saving, so the file is not rewritten and the provider is not reloaded.
            boolean removed = config.removeSecurityGroup(groupName);

            if (!removed) {
                return Response.status(Response.Status.NOT_FOUND).entity(Map.of(strings[24], false, strings[57],
                        strings[79] + groupName)).build();
            }

            // Save comes before reload, as in the other write endpoints.
            GenericSAMLConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.GENERIC_SAML);

            logger.info(strings[94], groupName);

            return Response.ok(Map.of(
                    strings[24], true,
                    strings[23], strings[8])).build();

        } catch (Exception e) {
            logger.error(strings[82], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[57], e.getMessage())).build();
        }
    }

    /**
     * Get all security groups
     */
    @GET
    @Path("/get-groups")
    public Response getSecurityGroups() {
        try {
            GenericSAMLConfig config = GenericSAMLConfig.load();

            // Each stored mapping is copied into a DTO in the order getSecurityGroups returns
            // them.
            List<GenericSAMLSecurityGroupDto> groups = config.getSecurityGroups().stream().map(g -> {
                GenericSAMLSecurityGroupDto dto = new GenericSAMLSecurityGroupDto();
                dto.group = g.getGroup();
                dto.samlGroupValue = g.getSamlGroupValue();
                dto.collections = g.getCollections();
                dto.role = g.getRole();
                dto.documentFilter = g.getDocumentFilter();
                dto.priority = g.getPriority();
                return dto;
            }).collect(Collectors.toList());

            // The count is the size of the same list, so the two always agree.
            return Response.ok(Map.of(
                    strings[49], groups,
                    strings[96], groups.size())).build();

        } catch (SecurityProviderException e) {
            // A missing configuration gives 200 with an empty list and a count of 0, under a
            // different count key index than the success path.
            if (e.getErrorCode() == 71001) {
                return Response.ok(Map.of(
                        strings[49], Collections.emptyList(),
                        strings[66], 0)).build();
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[57], e.getMessage())).build();
        } catch (Exception e) {
            logger.error(strings[40], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[57], e.getMessage())).build();
        }
    }

    /**
     * Apply DTO values to configuration
     */
    private void applyDtoToConfig(GenericSAMLConfig config, GenericSAMLConfigDto dto) {
        // Null means keep the stored value, so a field can be changed but never cleared to null
        // through this method.
        if (dto.providerName != null) {
            config.setProviderName(dto.providerName);
        }
        if (dto.providerDescription != null) {
            config.setProviderDescription(dto.providerDescription);
        }
        if (dto.idpEntityId != null) {
            config.setIdpEntityId(dto.idpEntityId);
        }
        if (dto.idpSsoUrl != null) {
            config.setIdpSsoUrl(dto.idpSsoUrl);
        }
        if (dto.idpSloUrl != null) {
            config.setIdpSloUrl(dto.idpSloUrl);
        }
        if (dto.idpMetadataUrl != null) {
            config.setIdpMetadataUrl(dto.idpMetadataUrl);
        }
        // Blank certificates are skipped as well as null ones. getConfiguration never returns the
        // certificate, so a client that posts back what it read sends none, and this check keeps
        // the stored certificate.
        if (dto.idpCertificate != null && !dto.idpCertificate.isBlank()) {
            config.setIdpCertificate(dto.idpCertificate);
        }
        if (dto.idpCertificateFile != null) {
            config.setIdpCertificateFile(dto.idpCertificateFile);
        }
        if (dto.spEntityId != null) {
            config.setSpEntityId(dto.spEntityId);
        }
        if (dto.spAcsUrl != null) {
            config.setSpAcsUrl(dto.spAcsUrl);
        }
        if (dto.spSloUrl != null) {
            config.setSpSloUrl(dto.spSloUrl);
        }
        if (dto.usernameAttribute != null) {
            config.setUsernameAttribute(dto.usernameAttribute);
        }
        if (dto.emailAttribute != null) {
            config.setEmailAttribute(dto.emailAttribute);
        }
        if (dto.groupsAttribute != null) {
            config.setGroupsAttribute(dto.groupsAttribute);
        }
        if (dto.nameIdFormat != null) {
            config.setNameIdFormat(dto.nameIdFormat);
        }

        // Always copied, so a request that leaves these at their defaults sets all three to true.
        config.setValidateSignature(dto.validateSignature);
        config.setValidateConditions(dto.validateConditions);
        config.setValidateAudience(dto.validateAudience);

        // A value of 0 or less keeps the stored skew, for example -5 changes nothing and 120
        // replaces it.
        if (dto.clockSkewSeconds > 0) {
            config.setClockSkewSeconds(dto.clockSkewSeconds);
        }
    }

    /**
     * Decodes an encoded string made of length-prefixed chunks (the first chunk
     * length is given) into target, XOR-ing each char with key and the mask.
     * Returns the next free index in target.
     */
    private static int decodeStrings(String[] target, int index, String encoded, int firstLength, int key,
            int[] mask) {
        // Only the first chunk length comes from the caller. Each later length is the single char
        // just before that chunk, so the input is length, chunk, length, chunk up to the end.
        int chunkLength = firstLength;
        int position = 0;
        while (true) {
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // The char at offset j is XORed with key ^ mask[j % 7]. The mask cycles every
                // seven chars and restarts with each chunk, so offset 8 uses mask[1].
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            }
            // Interning means equal decoded texts in the table share one String instance.
            target[index++] = new String(chars).intern();
            position += chunkLength;
            // Stops once the chunks cover the whole input and returns the next free slot, which
            // lets a second call carry on from there.
            if (position >= encoded.length()) {
                return index;
            }
            // The length char is read and then skipped before the next chunk is cut.
            chunkLength = encoded.charAt(position);
            position++;
        }
    }

    static {
        // 102 slots for the service's table, filled by two calls that use this mask, which is
        // different from the DTO's. The second call continues at the slot the first returns.
        String[] decoded = new String[102];
        int[] mask = {110, 51, 31, 60, 18, 52, 30};
        int count = decodeStrings(decoded, 0, "", 16, 16, mask);
        decodeStrings(decoded, count, "", 28, 33, mask);
        strings = decoded;
    }
}
