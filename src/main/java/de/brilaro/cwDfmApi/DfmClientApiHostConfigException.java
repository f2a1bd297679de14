/*
 * Thrown in manual setup without DNS-SD info when the host address is null or the port lies
 * outside 1-65535.
 */
package de.brilaro.cwDfmApi;

public class DfmClientApiHostConfigException extends Exception {
	public DfmClientApiHostConfigException() {
		super();
	}

	public DfmClientApiHostConfigException(String message) {
		super(message);
	}

	public DfmClientApiHostConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public DfmClientApiHostConfigException(Throwable cause) {
		super(cause);
	}
}
