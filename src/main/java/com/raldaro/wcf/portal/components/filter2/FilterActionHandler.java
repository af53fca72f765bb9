package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.component.ActionContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The component a {@link FilterForm} filters: told before the filter changes and after it is applied or cleared, and giving the
 * lock the filter changes under.
 */
public interface FilterActionHandler {
    /**
     * Called before the filter changes.
     */
    void preFilterHandling();

    /**
     * Returns the object the filter changes are made under the lock of.
     *
     * @return The lock.
     */
    @NotNull
    Object getLockObject();

    /**
     * Called after the filter was applied.
     *
     * @param actionContext The context of the action.
     *
     * @return The path to render, or <code>null</code>.
     *
     * @throws IOException An error occurred.
     */
    String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException;

    /**
     * Called after the filter was cleared.
     *
     * @param actionContext The context of the action.
     *
     * @return The path to render, or <code>null</code>.
     *
     * @throws IOException An error occurred.
     */
    String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException;
}
