/*
 * Reports a rejected argument with optional detail text; the no-argument constructor stores null,
 * which getAdditionalInformation then returns as is.
 */
package com.brilaro.dox.exceptions;

/**
 * Exception to store information about a wrong argument.
 */
public class InvalidArgument extends DoxException {

	private String m_AdditionalInfo;

	public InvalidArgument(final String additionalInfo){
		super("Invalid argument");
		m_AdditionalInfo = additionalInfo;
	}

	public InvalidArgument() {
		this(null);
	}

	@Override
	public String getAdditionalInformation() {
		return m_AdditionalInfo;
	}
}
