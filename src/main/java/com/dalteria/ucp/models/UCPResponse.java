/*
 * Wraps every UCP endpoint reply. A success carries the data, an error carries a code and a
 * message, and each instance records its creation time as an ISO-8601 UTC string.
 */
package com.dalteria.ucp.models;

import java.time.Instant;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;

/** Envelope of the answers of the UCP (universal commerce protocol) endpoints: the data, or an error. */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UCPResponse<T> {

	private final boolean success;
	private final T data;
	private final Error error;
	/**
	 * Fixed when the response object is created, not when it is written out.
	 */
	private final String timestamp = Instant.now().toString();

	/**
	 * Private, so responses come only from the two factories, which keep success, data and error
	 * consistent.
	 */
	private UCPResponse(boolean success, T data, Error error) {
		this.success = success;
		this.data = data;
		this.error = error;
	}

	public static <T> UCPResponse<T> success(T data) {
		return new UCPResponse<>(true, data, null);
	}

	public static <T> UCPResponse<T> error(String code, String message) {
		return new UCPResponse<>(false, null, new Error(code, message));
	}

	/** Code and message of a failed call. */
	public record Error(String code, String message) {
	}
}
