/*
 * Exposes REST endpoints for the admin, manager and super admin roles to list, read, create,
 * update and delete chat actions through ChatActionsDAO. Every outcome, errors included, is sent
 * with HTTP 200, and the real status and message travel in the body as a CommonResponse. Create
 * and update run validate first and only then touch the store.
 */
package com.dalteria.searchai.chatbot.chatactions;

import com.dalteria.api.restjson.collection.CommonResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Admin UI of the chat actions (buttons the chatbot offers when a question matches their keywords). */
@Path("/v1/chatbot/actions")
public class ChatActionsService {

	/**
	 * The page size is fixed; a client cannot choose how many actions a page holds.
	 */
	static final int PAGE_SIZE = 10;
	/**
	 * These are the fields the keyword search looks in; without them the DAO would search the
	 * index's default fields.
	 */
	private static final String[] SEARCH_FIELDS = { "name", "keywords", "description" };

	@GET
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	@SuppressWarnings("rawtypes")
	public Response list(@DefaultValue("1") @QueryParam("page") int page, @QueryParam("chatbot") String chatbot,
			@QueryParam("q") String query, @DefaultValue("name") @QueryParam("sort") String sort,
			@DefaultValue("asc") @QueryParam("order") String order) {
		// The search text is split on runs of whitespace into separate keywords, any one of which
		// matches. For example, "reset  password" gives ["reset", "password"].
		String[] keywords = query == null || query.isBlank() ? null : query.trim().split("\\s+");
		// Pages are numbered from 1 and turned into an offset. For example, page 3 starts at 20,
		// and page 0 or a negative page is treated as page 1.
		List<HashMap> actions = ChatActionsDAO.getInstance().getChatActionsList((Math.max(1, page) - 1) * PAGE_SIZE,
				PAGE_SIZE, sort, order, chatbot, SEARCH_FIELDS, keywords);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("actions", actions);
		result.put("currentPage", Math.max(1, page));
		result.put("success", true);
		return Response.ok(result).build();
	}

	@GET
	@Path("/{uid}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response get(@PathParam("uid") String uid) {
		HashMap<String, Object> action = ChatActionsDAO.getInstance().getChatAction(uid);
		// An unknown uid gives an empty map from the DAO, which becomes a 404 CommonResponse
		// inside an HTTP 200 reply.
		return action.isEmpty() ? Response.ok(new CommonResponse(404, "No such chat action", false)).build()
				: Response.ok(action).build();
	}

	@POST
	@Path("/create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response create(Action action) {
		String invalid = validate(action);
		if (invalid != null) {
			return Response.ok(new CommonResponse(400, invalid, false)).build();
		}
		// load also tries the name as a document id first, but either way an existing action
		// blocks a second one with that name.
		if (ChatActionsDAO.getInstance().load(action.getName()) != null) {
			return Response.ok(new CommonResponse(409, "A chat action of that name exists", false)).build();
		}
		// The server always assigns a fresh random uid, replacing any uid sent in the body.
		action.setUid(UUID.randomUUID().toString());
		return saved(ChatActionsDAO.getInstance().upsertChatAction(action));
	}

	@PUT
	@Path("/{uid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response update(@PathParam("uid") String uid, Action action) {
		String invalid = validate(action);
		if (invalid != null) {
			return Response.ok(new CommonResponse(400, invalid, false)).build();
		}
		if (ChatActionsDAO.getInstance().load(uid) == null) {
			return Response.ok(new CommonResponse(404, "No such chat action", false)).build();
		}
		// The uid from the path replaces the body's uid. Unlike create, this path does not check
		// the name against other actions.
		action.setUid(uid);
		return saved(ChatActionsDAO.getInstance().upsertChatAction(action));
	}

	@DELETE
	@Path("/{uid}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response delete(@PathParam("uid") String uid) {
		return ChatActionsDAO.getInstance().deleteChatAction(uid)
				? Response.ok(new CommonResponse(200, "Chat action deleted", true)).build()
				: Response.ok(new CommonResponse(404, "No such chat action", false)).build();
	}

	/** Why the action cannot be stored, or null when it can. */
	static String validate(Action action) {
		if (action == null || action.getName() == null || action.getName().isBlank()) {
			return "A name is required";
		}
		// An expiry date of 0 or less means no expiry, and the check only applies when dates are
		// in use. For example, start 100 with expiry 50 is rejected, while expiry 0 is accepted.
		if (action.isUseDates() && action.getExpiryDate() > 0 && action.getExpiryDate() < action.getStartDate()) {
			return "The expiry date lies before the start date";
		}
		return null;
	}

	private static Response saved(boolean done) {
		// A failed write still returns HTTP 200, with 500 and success false in the body.
		return Response.ok(done ? new CommonResponse(200, "Chat action saved", true)
				: new CommonResponse(500, "The chat action could not be saved", false)).build();
	}
}
