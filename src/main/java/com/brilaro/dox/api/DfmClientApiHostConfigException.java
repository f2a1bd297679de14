/*
 * Checked exception thrown at construction when a manual host address is null or its port lies
 * outside 1 to 65535.
 */
package com.brilaro.dox.api;

@SuppressWarnings("serial")
public class DfmClientApiHostConfigException extends Exception {

	public DfmClientApiHostConfigException() {
		super();
	}

	public DfmClientApiHostConfigException(String detailMessage) {
		super(detailMessage);
	}

	public DfmClientApiHostConfigException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DfmClientApiHostConfigException(Throwable throwable) {
		super(throwable);
	}

}
