/*
 * JAX-RS exception mapper that turns a Jackson mapping failure on a request body into a 400 JSON
 * CommonResponse whose message names the innermost field on the failure path.
 */
package com.dalteria.api.web.ui.error;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.fasterxml.jackson.databind.JsonMappingException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/** Answers a request body that does not map to the expected JSON as a bad request naming the faulty field. */
@Provider
public class JsonMappingExceptionResponse implements ExceptionMapper<JsonMappingException> {

	@Override
	public Response toResponse(JsonMappingException exception) {
		// The last path reference is the innermost step. For example, items -> [0] -> price gives
		// "price". An array-index step has no field name, so field can be null, and the message
		// then leaves the field out.
		String field = exception.getPath().isEmpty() ? null : exception.getPath().get(exception.getPath().size() - 1)
				.getFieldName();
		// getOriginalMessage omits the location details that getMessage appends.
		String message = "Invalid request body" + (field == null ? "" : " at field '" + field + "'") + ": "
				+ exception.getOriginalMessage();
		return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new CommonResponse(Response.Status.BAD_REQUEST.getStatusCode(), message, false)).build();
	}
}
