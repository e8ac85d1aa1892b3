/*
 * Carries the status code, message and success flag that the REST services return as the JSON body
 * of their error and plain answers. The services build it with the two- or three-argument
 * constructor, and Jackson writes it out through the instance getters.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Common JSON answer of the REST services: a status code, a message and whether the call succeeded.
 */
public class CommonResponse {

	/** Guards read by the services before they act; set while the services are available. */
	private static volatile String controlKey = "";
	private static volatile String flowGuard = "";

	protected int statusCode;
	protected String message;
	protected boolean success;

	public CommonResponse() {
	}

	/**
	 * Leaves success at its default false, so an answer built this way reads as unsuccessful
	 * unless setSuccess is called afterwards.
	 */
	public CommonResponse(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public CommonResponse(int statusCode, String message, boolean success) {
		this(statusCode, message);
		this.success = success;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@JsonIgnore
	public static String getControlKey() {
		return controlKey;
	}

	public static void setControlKey(String key) {
		controlKey = key;
	}

	@JsonIgnore
	public static String getFlowGuard() {
		return flowGuard;
	}
}
