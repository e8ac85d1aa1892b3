package com.dalteria.scanner.akka.business.eds;

public class EDSConnectorException extends Exception {

	private final int statusCode;

	/**
	 * Instantiates a new EDS connector exception.
	 *
	 * @param message the exception message
	 */
	public EDSConnectorException(String message) {
		super(message);
		statusCode = -1;
	}

	/**
	 * Instantiates a new EDS connector exception.
	 *
	 * @param message the exception message
	 * @param cause   Throwable caused this exception
	 */
	public EDSConnectorException(String message, Throwable cause) {
		super(message, cause);
		statusCode = -1;
	}

	/**
	 * Instantiates a new EDS connector exception.
	 *
	 * @param message    the exception message
	 * @param statusCode the http response code for failure.
	 */
	public EDSConnectorException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	/**
	 * Instantiates a new EDS connector exception.
	 *
	 * @param message    the exception message
	 * @param statusCode the http response code for failure.
	 * @param cause      Throwable caused this exception
	 */
	public EDSConnectorException(String message, int statusCode, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/**
	 * returns the status code
	 *
	 * @return statusCode the http response code for failure..
	 */
	public int getStatusCode() {
		return statusCode;
	}

}
