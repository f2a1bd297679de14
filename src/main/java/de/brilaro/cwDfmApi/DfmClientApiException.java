/*
 * Checked exception DfmClientApi raises for a null context or order list, an unsupported protocol,
 * a failed product fetch, and wrapped library errors.
 */
package de.brilaro.cwDfmApi;

public class DfmClientApiException extends Exception {
	public DfmClientApiException() {
		super();
	}

	public DfmClientApiException(String message) {
		super(message);
	}

	public DfmClientApiException(String message, Throwable cause) {
		super(message, cause);
	}

	public DfmClientApiException(Throwable cause) {
		super(cause);
	}
}
