/*
 * Column portal: a portal using a ColumnPortalLayout with its column selector shown, which lets
 * the layout add that selector to the page panel after the base class has filled the panel.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FramePanel;

import org.jetbrains.annotations.NotNull;

public class AjaxColumnPortal extends AjaxPortal<PortalLayout> {
    public AjaxColumnPortal(PortalLayout viewComponent, Container container) {
        super(viewComponent, container, new ColumnPortalLayout());
    }

    public void updatePagePanel(@NotNull ComponentContext componentContext, @NotNull FramePanel pagePanel) {
        super.updatePagePanel(componentContext, pagePanel);
        portalLayout.updatePagePanel(componentContext, pagePanel);
    }
}
