/*
 * Exposes a JSON REST API under v1/mcp/external for managing external MCP servers and their tools,
 * and forwards each call unchanged to an ExternalMcpUIService, returning its Response as is.
 * Creating, updating, deleting, connecting, disconnecting and testing servers, and executing
 * tools, need SUPER_ADMIN or ADMIN. Listing one server's tools or all external tools also admits
 * MANAGER. No input is checked or mapped here.
 */
package com.dalteria.api.web.ui.mcp;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

@Path("v1/mcp/external")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ExternalMcpUIServiceV1 {

    /**
     * This resource builds the service itself instead of receiving it by injection, and every
     * endpoint delegates to this one instance.
     */
    private final ExternalMcpUIService service = new ExternalMcpUIService();

    @GET
    @Path("/servers")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response listServers() {
        return service.listServers();
    }

    @POST
    @Path("/servers")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response addServer(Map<String,Object> body) {
        // The JSON request body arrives as an untyped map and is passed on without validation, so
        // any field checks must happen in the service.
        return service.addServer(body);
    }

    @GET
    @Path("/servers/{id}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getServer(@PathParam("id") String serverId) {
        // The {id} path segment is passed on as the server ID, and the same segment feeds update,
        // delete, connect, disconnect, test and tool listing.
        return service.getServer(serverId);
    }

    @PUT
    @Path("/servers/{id}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateServer(@PathParam("id") String serverId, Map<String,Object> body) {
        return service.updateServer(serverId, body);
    }

    @DELETE
    @Path("/servers/{id}")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deleteServer(@PathParam("id") String serverId) {
        return service.deleteServer(serverId);
    }

    @POST
    @Path("/servers/{id}/connect")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response connectServer(@PathParam("id") String serverId) {
        return service.connectServer(serverId);
    }

    @POST
    @Path("/servers/{id}/disconnect")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response disconnectServer(@PathParam("id") String serverId) {
        return service.disconnectServer(serverId);
    }

    @POST
    @Path("/servers/{id}/test")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response testServerConnection(@PathParam("id") String serverId) {
        return service.testServerConnection(serverId);
    }

    /**
     * Get tools for a specific MCP server.
     */
    @GET
    @Path("/servers/{id}/tools")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getServerTools(@PathParam("id") String serverId) {
        return service.getServerTools(serverId);
    }


    /**
     * Get all external tools.
     */
    @GET
    @Path("/tools")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getAllExternalTools() {
        return service.getAllExternalTools();
    }

    /**
     * Execute an external MCP tool.
     */
    @POST
    @Path("/tools/{name}/execute")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response executeExternalTool(
            @PathParam("name") String toolName,
            Map<String, Object> body) {
        // The {name} path segment selects the tool and the body map is handed over with it, and
        // both reach the service unchanged.
        return service.executeExternalTool(toolName, body);
    }
}
