/*
 * Checked exception raised when an expression cannot be evaluated; the two-argument form keeps an
 * underlying failure as its cause.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EvaluationException extends Exception
{
    public EvaluationException(@NotNull String message)
    {
        super(message);
    }

    public EvaluationException(@NotNull String message, @Nullable Throwable cause)
    {
        super(message, cause);
    }
}
