/*
 * Stores the container's state through the given component context.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ComponentContext;

public interface DataPortletContainer {

    void store(ComponentContext context);
}
