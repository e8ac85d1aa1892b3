/*
 * Exposes JSON endpoints over the stored OpenID Connect settings. Each call loads the config (a
 * fresh default one when none is saved yet), changes it, saves it whole and asks
 * SecurityProviderFactory to reload the GENERIC_OIDC provider so the change takes effect. Settings
 * and group mappings share one file, so saving settings carries the stored mappings over, and the
 * group endpoints leave the settings as loaded. Failures become a JSON body with success false and
 * a message.
 */
package com.dalteria.security.providers.oidc;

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

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** REST API managing the generic OpenID Connect sign-in settings and security group mappings. */
@Path("/v1/security/oidc")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GenericOIDCSecurityService {

    private static final Logger logger = LoggerFactory.getLogger(GenericOIDCSecurityService.class);

    /**
     * Only the not-found error is turned into defaults; any other SecurityProviderException from
     * loading is rethrown to the caller.
     */
    private static GenericOIDCConfig loadOrNew() {
        try {
            return GenericOIDCConfig.load();
        } catch (SecurityProviderException e) {
            if (e.getErrorCode() == SecurityProviderException.CONFIG_NOT_FOUND) {
                return new GenericOIDCConfig();
            }
            throw e;
        }
    }

    private static Response error(Status status, String message) {
        // String.valueOf keeps a null message from reaching Map.of, which rejects null values;
        // such a message is sent as the text "null".
        return Response.status(status).entity(Map.of("success", false, "message", String.valueOf(message))).build();
    }

    /** Saves the settings; a blank client secret keeps the stored one, the group mappings are kept. */
    @POST
    @Path("/save")
    public Response saveConfiguration(GenericOIDCConfig submitted) {
        try {
            GenericOIDCConfig stored = loadOrNew();
            // getConfiguration never sends the secret out, so a form that posts back what it read
            // has a blank secret. Copying the stored one keeps it from being erased.
            if (submitted.getClientSecret() == null || submitted.getClientSecret().isBlank()) {
                submitted.setClientSecret(stored.getClientSecret());
            }
            // Mappings always come from the stored file, whatever the request held; only add-group
            // and delete-group change them.
            submitted.setSecurityGroups(stored.getSecurityGroups());
            submitted.validate();
            GenericOIDCConfig.save(submitted);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.GENERIC_OIDC);
            return Response.ok(Map.of("success", true)).build();
        } catch (SecurityProviderException e) {
            // Any SecurityProviderException, whether from validate or rethrown by loadOrNew, is
            // answered as a bad request.
            return error(Status.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            logger.error("Saving OpenID Connect settings failed", e);
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /** The settings without the client secret; defaults when none are saved. */
    @GET
    @Path("/get-oidc")
    public Response getConfiguration() {
        try {
            GenericOIDCConfig config = loadOrNew();
            // Cleared only on the loaded copy that is returned; nothing is saved, so the stored
            // secret stays.
            config.setClientSecret(null);
            return Response.ok(config).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @POST
    @Path("/test-connection")
    public Response testConnection() {
        try {
            return Response.ok(Map.of("success", new GenericOIDCAuthentication().testConnection())).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @POST
    @Path("/add-group")
    public Response addSecurityGroup(GenericOIDCConfig.OIDCSecurityGroupMapping mapping) {
        try {
            GenericOIDCConfig config = loadOrNew();
            // A mapping whose group is null never equals an existing name here, so it is added
            // without a conflict.
            if (config.getSecurityGroups().stream().anyMatch(m -> m.getGroup() != null && m.getGroup().equalsIgnoreCase(mapping.getGroup()))) {
                return error(Status.CONFLICT, "Security group exists: " + mapping.getGroup());
            }
            config.getSecurityGroups().add(mapping);
            GenericOIDCConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.GENERIC_OIDC);
            return Response.ok(Map.of("success", true)).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @DELETE
    @Path("/delete-group/{groupName}")
    public Response deleteSecurityGroup(@PathParam("groupName") String groupName) {
        try {
            // Uses load rather than loadOrNew: with no saved file, the exception is caught below
            // and answered with 500, not 404.
            GenericOIDCConfig config = GenericOIDCConfig.load();
            if (!config.removeSecurityGroup(groupName)) {
                return error(Status.NOT_FOUND, "No security group " + groupName);
            }
            GenericOIDCConfig.save(config);
            SecurityProviderFactory.reloadProvider(SecurityProviderType.GENERIC_OIDC);
            return Response.ok(Map.of("success", true)).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @GET
    @Path("/get-groups")
    public Response getSecurityGroups() {
        try {
            return Response.ok(loadOrNew().getSecurityGroups()).build();
        } catch (Exception e) {
            return error(Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
