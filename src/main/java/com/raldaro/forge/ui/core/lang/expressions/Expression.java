/*
 * Contract for every node: compute a possibly null value from a variable frame.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Expression
{
    @Nullable
    Object getValue(@NotNull Object... vars) throws EvaluationException;
}
