package com.raldaro.wcf.publicapi.code;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An exception which occurs during function invocation. Inner exceptions may indicate the actual problem.
 */
public class FunctionInvocationException extends Exception
{
    /**
     * Basic constructor which takes a human-readable message
     * @param message human-readable message
     */
    public FunctionInvocationException( @NotNull String message )
    {
        // This is a checked exception, so callers of invokeFunction must catch or declare it.
        super( message );
    }

    /**
     * Basic constructor which takes a human-readable message and another underlying cause error.
     * @param message human-readable message
     * @param cause underlying error
     */
    public FunctionInvocationException( @NotNull String message, @Nullable Throwable cause  )
    {
        // The cause may be null, in which case getCause returns null.
        super( message, cause );
    }
}
