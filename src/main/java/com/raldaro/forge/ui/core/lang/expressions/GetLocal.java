package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

/**
 * An optimized accessor to a local variable, frequently used when evaluating closures.
 */
public class GetLocal extends LocalHandler implements Expression {

    protected int index;

    public GetLocal(int level, int index) {
        super(level);
        this.index = index;
    }

    /**
     * The frame comes from LocalHandler for the stored level. An index outside that frame throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object[] frame = getFrame(variables);
        return frame[index];
    }

}
