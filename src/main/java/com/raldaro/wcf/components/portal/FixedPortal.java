/*
 * Portal view component for the fixed layout. It copies a decoration's title, border and opacity
 * settings into a window configuration. It limits selectable views with a PortletFilter keyed by
 * its own view id, and shows a window title only when that window's configuration asks for one.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.components.portal.data.PortletFilter;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

public class FixedPortal extends PortalLayout {
    public FixedPortal(BaseViewComponent.Builder builder) {
        super(builder);
    }

    public void setWindowDecoration(@NotNull ConfigDataObject config, @NotNull ConfigDataObject decoration) {
        config.set("showTitle", decoration.get("showTitle"));
        config.set("showBorder", decoration.get("showBorder"));
        config.set("opaque", decoration.get("opaque"));
    }

    protected Filter<View> createViewFilter(@NotNull Module module) {
        return new PortletFilter(module, getViewId());
    }

    protected boolean hasTitle(Window window) {
        ConfigDataObject config = window.getConfiguration();
        // A window without a configuration gets no title.
        return config != null && config.getBoolean("showTitle");
    }
}
