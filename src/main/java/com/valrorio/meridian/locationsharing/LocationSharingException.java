/*
 * Carries an error code next to the message, so callers can branch on codes such as "no_user",
 * "network" or "http_<status>" without parsing text.
 */
package com.valrorio.meridian.locationsharing;

/**
 * A failure of a location-sharing call: the server's error code and message, and the cause.
 */
public class LocationSharingException extends Exception {

	private final String errorCode;
	private final String errorMessage;

	public LocationSharingException(String errorCode, String errorMessage, Throwable cause) {
		super(errorMessage, cause);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the cause when there is one and this exception otherwise, so the result is never
	 * null.
	 */
	public Throwable getThrowable() {
		return getCause() != null ? getCause() : this;
	}
}
