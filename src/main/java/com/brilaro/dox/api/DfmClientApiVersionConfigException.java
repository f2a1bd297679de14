/*
 * Checked exception thrown at construction when a configured protocol version cannot be created,
 * wrapping the parse failure when there is one.
 */
package com.brilaro.dox.api;

@SuppressWarnings("serial")
public class DfmClientApiVersionConfigException extends Exception {
	
	public DfmClientApiVersionConfigException() {
		super();
	}

	public DfmClientApiVersionConfigException(String detailMessage) {
		super(detailMessage);
	}

	public DfmClientApiVersionConfigException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DfmClientApiVersionConfigException(Throwable throwable) {
		super(throwable);
	}

}
