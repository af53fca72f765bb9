/*
 * Exception for runtime value failures; every constructor passes its message through
 * LogUtils.addViewAndUserToMessage before handing it to DataException.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.LogUtils;

public class RuntimeValueException extends DataException
{
	public RuntimeValueException(final String message)
	{
		super(LogUtils.addViewAndUserToMessage(message));
	}

	public RuntimeValueException(final Throwable throwable)
	{
		// A null throwable gives the message "Error"; otherwise its toString() becomes the
		// message.
		super(LogUtils.addViewAndUserToMessage(throwable == null ? "Error" : throwable.toString()), throwable);
	}

	public RuntimeValueException(final String message, final Throwable throwable)
	{
		super(LogUtils.addViewAndUserToMessage(message), throwable);
	}
}
