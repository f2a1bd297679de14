package com.brilaro.dox.exceptions;

/**
 * Exception to store information of a "BAD_REQUEST" answer from a dox server.
 */
public class BadRequest extends DoxException {
	public BadRequest() {
		super("Bad request");
	}
}
