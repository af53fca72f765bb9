package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;

/**
 * The fixed portal's AJAX output: a portal whose portlets stand at the positions of their windows (FixedPortalLayout).
 */
public class AjaxFixedPortal extends AjaxPortal<FixedPortal> {
    public AjaxFixedPortal(FixedPortal viewComponent, Container container) {
        super(viewComponent, container, new FixedPortalLayout());
    }

    /** A window dragged to a new place: the layout reads its x and y into the window's left and top, which are kept. */
    @ProcessAction("updateWindowConfig")
    public String updateWindowConfig(ActionContext actionContext) {
        String componentId = extractComponentId(actionContext.getParameter("portlet"));
        ConfigDataObject config = ((CompositeView) viewComponent.getView()).getWindow(componentId).getConfiguration();
        portalLayout.updateWindowConfig(config, actionContext);
        viewComponent.storeModule(actionContext);
        return null;
    }

    /** Each window stands at its left and top. */
    @Override
    protected void renderComponentWindowStyle(Writer out, ViewComponent childComponent) throws IOException {
        ConfigDataObject config = childComponent.getWindowConfiguration();
        if (config != null && childComponent.getWindow() != null && getMaximizedId() == null) {
            out.append(" position: absolute; left: ").append(String.valueOf(config.getInt("left"))).append("px; top: ")
                    .append(String.valueOf(config.getInt("top"))).append("px;");
        }
    }
}
