/*
 * Assigns the evaluated value to slot index of the frame reached by following level parent links,
 * and returns that same value.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class SetLocal extends LocalHandler implements Expression {
    protected int index;
    private final Expression value;

    public SetLocal(final int level, final int index, @NotNull final Expression value) {
        super(level);
        this.index = index;
        this.value = value;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        return getFrame(vars)[index] = value.getValue(vars);
    }
}
