/*
 * Exposes the container's current view component, which may be null.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ViewComponent;

import org.jetbrains.annotations.Nullable;

public interface SwitchableContainer {
    @Nullable
    ViewComponent getCurrentComponent();
}
