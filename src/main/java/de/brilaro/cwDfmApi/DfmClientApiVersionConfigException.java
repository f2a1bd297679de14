/*
 * Thrown in manual setup when the client cannot create a protocol version from the given major and
 * minor numbers or string.
 */
package de.brilaro.cwDfmApi;

public class DfmClientApiVersionConfigException extends Exception {
	public DfmClientApiVersionConfigException() {
		super();
	}

	public DfmClientApiVersionConfigException(String message) {
		super(message);
	}

	public DfmClientApiVersionConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Carries the InvalidArgument raised while parsing a version string.
	 */
	public DfmClientApiVersionConfigException(Throwable cause) {
		super(cause);
	}
}
