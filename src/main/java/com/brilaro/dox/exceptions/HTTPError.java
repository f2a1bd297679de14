package com.brilaro.dox.exceptions;

/**
 * Exception to store information when a HTTP error occurred.
 */
public class HTTPError extends DoxException
{
	public HTTPError()
	{
		super("HTTP error");
	}

    public HTTPError(Throwable cause)
    {
        super("HTTP error", cause);
    }
}
