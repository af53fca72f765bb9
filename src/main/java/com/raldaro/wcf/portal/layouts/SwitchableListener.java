package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ViewComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Told when a switchable container shows another component or follows an object of another type.
 */
public interface SwitchableListener {
    /**
     * Called when the type of the current object changed.
     */
    void typeChanged();

    /**
     * Called when the container shows another component.
     *
     * @param newViewComponent The component shown now, or <code>null</code> for none.
     */
    void componentChanged(@Nullable ViewComponent newViewComponent);
}
