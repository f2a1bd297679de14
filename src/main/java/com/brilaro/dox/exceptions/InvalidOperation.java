package com.brilaro.dox.exceptions;

/**
 * Exception to store information about an invalid operation.
 */
public class InvalidOperation extends DoxException {
	public InvalidOperation() {
		super("Invalid operation");
	}
}
