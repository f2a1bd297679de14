package com.brilaro.dox.exceptions;

/**
 * Exception to store information about a unknown login.
 */
public class InvalidLogin extends DoxException {
	public InvalidLogin() {
		super("Invalid login-data. Wrong username or password.");
	}
}
