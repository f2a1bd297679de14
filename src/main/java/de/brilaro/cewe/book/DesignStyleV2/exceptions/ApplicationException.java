package de.brilaro.cewe.book.DesignStyleV2.exceptions;

/**
 * A design style could not be applied (no matching template, layout or orientation).
 */
public class ApplicationException extends Exception {

	public ApplicationException() {
	}

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
