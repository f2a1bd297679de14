/*
 * Base of the dox exceptions: subclasses may override getAdditionalInformation, which otherwise
 * returns a fixed fallback text.
 */
package com.brilaro.dox.exceptions;

/**
 * General dox exception
 */
public class DoxException extends Exception {
	public DoxException(final String message) {
		super(message);
	}

	public DoxException(final String message, Throwable cause) {
		super(message, cause);
	}

	public String getAdditionalInformation() {
		return "No additional infos";
	}
}
