package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.portal.Container;

/**
 * The fixed portal's AJAX output: a portal whose portlets stand at the positions of their windows (FixedPortalLayout).
 */
public class AjaxFixedPortal extends AjaxPortal<FixedPortal> {
    public AjaxFixedPortal(FixedPortal viewComponent, Container container) {
        super(viewComponent, container, new FixedPortalLayout());
    }
}
