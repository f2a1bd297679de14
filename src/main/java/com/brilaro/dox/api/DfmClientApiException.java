/*
 * General checked failure of DfmClientApi, often wrapping a lower-level client or executor
 * exception as its cause.
 */
package com.brilaro.dox.api;

@SuppressWarnings("serial")
public class DfmClientApiException extends Exception {
	
	public DfmClientApiException() {
		super();
	}

	public DfmClientApiException(String detailMessage) {
		super(detailMessage);
	}

	public DfmClientApiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DfmClientApiException(Throwable throwable) {
		super(throwable);
	}

}
