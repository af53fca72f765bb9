package com.raldaro.wcf.portal.config;

/**
 * Exception used to communicate that some resource could not be found.
 */
public class ResourceNotFoundException extends RuntimeException
{
	/**
	 * Public constructor of ResourceNotFoundException.
	 *
	 * @param message The referenced message.
	 */
	public ResourceNotFoundException(final String message)
	{
		// This exception is unchecked, so callers of the create methods need not declare it.
		super(message);
	}
}
