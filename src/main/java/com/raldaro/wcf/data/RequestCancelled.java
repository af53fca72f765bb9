/*
 * Unchecked Error that signals a cancelled request, with an optional message.
 */
package com.raldaro.wcf.data;

public class RequestCancelled extends Error
{
	public RequestCancelled()
	{
	}

	public RequestCancelled(String message)
	{
		super(message);
	}
}
