/*
 * Catch-all JAX-RS exception mapper for the UI services that always answers with a CommonResponse
 * JSON body carrying the chosen status and the exception's message. Only the unexpected case is
 * logged with its stack trace. Application errors and HTTP errors are returned without logging.
 */
package com.dalteria.api.web.ui.error;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers the errors of the administration UI services as JSON: an application error (DalteRiaException) is a bad
 * request with its message, an HTTP error keeps its status, anything else is an internal error.
 */
@Provider
public class RestUIErrorHandler implements ExceptionMapper<Exception> {

	private static final SBLogger logger = LogManager.getLogger(RestUIErrorHandler.class.getName());

	@Override
	public Response toResponse(Exception exception) {
		int status;
		if (exception instanceof DalteRiaException) {
			status = Response.Status.BAD_REQUEST.getStatusCode();
		} else if (exception instanceof WebApplicationException web && web.getResponse() != null) {
			status = web.getResponse().getStatus();
		} else {
			// A WebApplicationException whose getResponse is null also ends up here, as a logged
			// 500.
			status = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
			logger.error("Unexpected error of a UI service: " + exception.getMessage(), exception);
		}
		// The message is passed as it is and may be null, for example for an exception thrown
		// without a message.
		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new CommonResponse(status, exception.getMessage(), false)).build();
	}
}
