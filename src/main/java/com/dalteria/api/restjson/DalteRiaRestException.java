/*
 * Turns each DalteRiaException a JAX-RS resource throws into an HTTP 400 response with a
 * CommonResponse body.
 */
package com.dalteria.api.restjson;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class DalteRiaRestException implements ExceptionMapper<DalteRiaException>{
	public Response toResponse(DalteRiaException ex) {
		CommonResponse response=new CommonResponse();
		response.setStatusCode(Response.Status.BAD_REQUEST.getStatusCode());		
		// The body's message is the exception's own message.
		response.setMessage(ex.getMessage());
		return Response
				.status(Response.Status.BAD_REQUEST.getStatusCode())
				.entity(response).build();
	}
}
