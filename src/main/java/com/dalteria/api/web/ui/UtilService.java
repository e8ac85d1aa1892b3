package com.dalteria.api.web.ui;

import com.dalteria.api.restjson.collection.CommonResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.quartz.CronExpression;

/** Helpers of the admin UI forms: the server time, and checks of regular expressions and schedules. */
@Path("/v1/util")
public class UtilService {

	@GET
	@Path("/server-time")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	public Response serverTime() {
		Map<String, Object> time = new LinkedHashMap<>();
		time.put("time", System.currentTimeMillis());
		time.put("timeZone", ZoneId.systemDefault().getId());
		return Response.ok(time).build();
	}

	/** Whether the body's "value" is a valid regular expression. */
	@POST
	@Path("/validate-regex")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response validateRegex(Map<String, String> body) {
		String error = regexError(body.get("value"));
		return Response.ok(new CommonResponse(error == null ? 200 : 400, error == null ? "Valid" : error, error == null)).build();
	}

	/** Whether the body's "value" is a valid (Quartz) cron expression. */
	@POST
	@Path("/validate-cron")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response validateCron(Map<String, String> body) {
		String value = body.get("value");
		boolean valid = value != null && CronExpression.isValidExpression(value.trim());
		return Response.ok(new CommonResponse(valid ? 200 : 400, valid ? "Valid" : "Not a cron expression", valid)).build();
	}

	/** Why the expression does not compile, or null when it does. */
	static String regexError(String expression) {
		if (expression == null) {
			return "No expression";
		}
		try {
			Pattern.compile(expression);
			return null;
		} catch (PatternSyntaxException e) {
			return e.getDescription();
		}
	}
}
