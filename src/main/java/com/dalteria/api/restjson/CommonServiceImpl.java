package com.dalteria.api.restjson;

import com.dalteria.api.restjson.collection.CommonResponse;

import jakarta.ws.rs.core.Response;

public class CommonServiceImpl {
	
	/*
	 * @desc: This method returns the message and status code wrapped in a common response.
	 *
	 * @param msg: String message to be returned in response
	 * @param code: status code placed in the response body
	 *
	 */
protected static Response getResponse(String msg, int code){
	CommonResponse response = new CommonResponse();
	response.setMessage(msg);
	response.setStatusCode(code);
	return Response.status(200).entity(response).build();
	}

}
