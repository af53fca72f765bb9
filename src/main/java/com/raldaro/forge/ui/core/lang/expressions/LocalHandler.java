/*
 * Base class for expressions that reach a local-variable frame some number of levels up a chain of
 * nested frames.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class LocalHandler {
    protected final int level;

    protected LocalHandler(final int level) {
        this.level = level;
    }

    /**
     * Follows the parent link in slot 0 of each frame level times. Level 0 is vars itself and
     * level 2 is vars[0][0].
     */
    @NotNull
    protected Object[] getFrame(@NotNull final Object[] vars) {
        Object[] frame = vars;
        for (int i = 0; i < level; ++i) {
            frame = (Object[])frame[0];
        }
        return frame;
    }
}
