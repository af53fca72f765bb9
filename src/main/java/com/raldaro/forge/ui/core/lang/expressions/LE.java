/*
 * Comparison test accepting results of zero or below: -1 and 0 yield true, 1 yields false.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class LE extends Comparison {

    public LE(@NotNull Expression lhs, @NotNull Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    protected boolean checkResult(int result) {
        return result <= 0;
    }

}
