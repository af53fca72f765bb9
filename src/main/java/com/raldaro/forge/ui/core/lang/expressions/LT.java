/*
 * Comparison test accepting only negative results: -1 yields true, while 0 and 1 yield false.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class LT extends Comparison {

    public LT(@NotNull Expression lhs, @NotNull Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    protected boolean checkResult(int result) {
        return result < 0;
    }

}
