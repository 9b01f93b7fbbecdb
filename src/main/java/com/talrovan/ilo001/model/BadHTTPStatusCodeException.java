/*
 * Checked exception that carries an HTTP status code alongside the usual message and cause. Every
 * constructor stores the code, which getStatusCode returns unchanged, and hands the rest to
 * Exception.
 */
package com.talrovan.ilo001.model;

public class BadHTTPStatusCodeException extends Exception
{
	private final int mStatusCode;

	public int getStatusCode() {
		return mStatusCode;
	}
	
	public BadHTTPStatusCodeException(int statusCode)
	{
		super();
		mStatusCode = statusCode;
	}
	
	public BadHTTPStatusCodeException(int statusCode, String message)
	{
		super(message);
		mStatusCode = statusCode;
	}
	
	public BadHTTPStatusCodeException(int statusCode, String message, Throwable cause)
	{
		super(message, cause);
		mStatusCode = statusCode;
	}
	
	public BadHTTPStatusCodeException(int statusCode, Throwable cause)
	{
		super(cause);
		mStatusCode = statusCode;
	}

	private static final long serialVersionUID = 1L;
}
