/*
 * Reports an unspecified dox server failure under one fixed message, with variable detail: callers
 * pass free text or a numeric code, which getErrorMessage turns into a short label stored as the
 * additional information.
 */
package com.brilaro.dox.exceptions;

/**
 * Exception to store information about an unspecified error of the dox server.
 */
public class DoxError extends DoxException {

	private String additionalInfo;

	@Override
	public String getAdditionalInformation()
	{
		return additionalInfo;
	}

	public void setAdditionalInformation(final String additionalInfo)
	{
		this.additionalInfo = additionalInfo;
	}

	public DoxError(String additionalInfo){
		this();
		this.additionalInfo = additionalInfo;
	}

	public DoxError(int errorCode){
		this();
		setAdditionalInformation(getErrorMessage(errorCode));
	}

	public DoxError() {
		super("Something unexpected happened in the dox-communication");
	}

	public static String getErrorMessage(int errorCode){
		String msg = null;
		switch (errorCode){
			case 1:
				msg = "Wrong Target";
				break;
			case 2:
				msg = "Wrong Method";
				break;
			case 3:
				msg = "Invalid Data";
				break;
			case 4:
				msg = "Invalid Credentials";
				break;
			case 5:
				msg = "Invalid Session";
				break;
			case 6:
				msg = "Bad File";
				break;
			case 7:
				msg = "Bad Order";
				break;
			case 8:
				msg = "Inactive";
				break;
			case 9:
				msg = "Not implemented";
				break;
			case 127:
				msg = "Unknown error";
				break;
		}
		return msg;
	}
}
