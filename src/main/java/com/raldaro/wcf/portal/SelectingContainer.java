/*
 * Container that can select one of its components; null is an accepted argument.
 */
package com.raldaro.wcf.portal;

import org.jetbrains.annotations.Nullable;

public interface SelectingContainer extends Container {
    void selectComponent(@Nullable Component selected);
}
