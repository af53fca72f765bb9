package com.raldaro.wcf.data;

/**
 * Thrown when a data source, a query or a path over its data objects fails.
 */
public class DataSourceException extends Exception
{
	public DataSourceException(String message)
	{
		super(message);
	}

	public DataSourceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DataSourceException(Throwable cause)
	{
		super(cause);
	}
}
