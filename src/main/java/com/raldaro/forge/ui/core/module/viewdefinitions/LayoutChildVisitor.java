package com.raldaro.forge.ui.core.module.viewdefinitions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visitor to layout child instances
 *
 * @param <T> the type of data returned by this visitor
 */
public interface LayoutChildVisitor<T> {
    /**
     * Visit a layout child in a nested layout
     *
     * @param  layout the nested layout
     * @return whatever the visitor wants to return
     */
    @Nullable
    T visit(@NotNull Layout layout);

    /**
     * Visit a child reference
     *
     * @param  ref the child reference
     * @return whatever the visitor wants to return
     */
    @Nullable
    T visit(@NotNull ChildRef ref);

    /**
     * Visit a separator
     *
     * @param  separator any required separator
     * @return whatever the visitor wants to return
     */
    @Nullable
    T visit(@NotNull Separator separator);

    /**
     * Visit a spacer
     *
     * @param  spacer the spacer to visit
     * @return whatever the visitor wants to return
     */
    @Nullable
    T visit(@NotNull Spacer spacer);
}
