/*
 * REST endpoints list, read, create, replace and delete agent configurations held by the
 * CustomAgentStore singleton, keyed by agent name. Configurations travel as plain maps, converted
 * with AgentConfig.toMap and AgentConfig.fromMap. Every agent written through these endpoints is
 * marked custom. Errors are HTTP 200 responses carrying a CommonResponse code.
 */
package com.dalteria.api.web.ui.agents;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.store.CustomAgentStore;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Admin UI of the custom agents: list, read, create, update and delete their configurations. */
@Path("/v1/agents")
public class AgentUIService {

	@GET
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response list() {
		List<Map<String, Object>> agents = new ArrayList<>();
		// Each stored agent is flattened to its map; an empty store gives an empty JSON array.
		for (AgentConfig agent : CustomAgentStore.getInstance().getAllAgents()) {
			agents.add(agent.toMap());
		}
		return Response.ok(agents).build();
	}

	@GET
	@Path("/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response get(@PathParam("name") String name) {
		AgentConfig agent = CustomAgentStore.getInstance().getAgent(name);
		return agent == null ? notFound() : Response.ok(agent.toMap()).build();
	}

	@POST
	@Path("/create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response create(Map<String, Object> body) {
		AgentConfig agent = AgentConfig.fromMap(body);
		// A null or whitespace-only name is rejected before the store is asked anything.
		if (agent.getName() == null || agent.getName().isBlank()) {
			return Response.ok(new CommonResponse(400, "An agent name is required", false)).build();
		}
		// Create never overwrites: an existing name gets code 409, and update is the path for
		// replacing an agent.
		if (CustomAgentStore.getInstance().agentExists(agent.getName())) {
			return Response.ok(new CommonResponse(409, "An agent of that name exists", false)).build();
		}
		// Agents created here are always flagged custom, whatever the body says.
		agent.setCustom(true);
		CustomAgentStore.getInstance().storeAgent(agent);
		return Response.ok(new CommonResponse(200, "Agent created", true)).build();
	}

	@PUT
	@Path("/{name}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response update(@PathParam("name") String name, Map<String, Object> body) {
		// Update only replaces an agent that already exists; it never creates one.
		if (!CustomAgentStore.getInstance().agentExists(name)) {
			return notFound();
		}
		AgentConfig agent = AgentConfig.fromMap(body);
		// The path name wins over any name in the body, so an update cannot rename an agent or
		// write to a different one.
		agent.setName(name);
		agent.setCustom(true);
		CustomAgentStore.getInstance().storeAgent(agent);
		return Response.ok(new CommonResponse(200, "Agent updated", true)).build();
	}

	@DELETE
	@Path("/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response delete(@PathParam("name") String name) {
		// The boolean from deleteAgent decides the response: false, meaning nothing was removed,
		// gives the 404 answer.
		return CustomAgentStore.getInstance().deleteAgent(name)
				? Response.ok(new CommonResponse(200, "Agent deleted", true)).build() : notFound();
	}

	private static Response notFound() {
		return Response.ok(new CommonResponse(404, "No such agent", false)).build();
	}
}
