/*
 * Exposes a JSON POST endpoint at v2/api/email/send that passes the SB-PKEY header and the raw
 * body text to EmailServiceImpl.sendEmail and returns its response unchanged.
 */
package com.dalteria.api.restjson.email;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("v2/api/email/")
public class EmailService {
	@POST
	@Path("send")
	@Consumes(APPLICATION_JSON)
	@Produces(APPLICATION_JSON)
	public Response sendEmail(@HeaderParam("SB-PKEY") String key,
														String json) {
		return EmailServiceImpl.sendEmail(key,json);
	}
	
}
