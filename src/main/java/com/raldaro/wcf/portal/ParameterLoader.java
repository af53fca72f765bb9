/*
 * Single-method callback that loads parameters using a ComponentContext.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ComponentContext;

public interface ParameterLoader {
    void loadParameters(ComponentContext context);
}
