package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.portalcomponents.ViewRootComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The root of the navigator pane of a browser dashboard: the navigator's view, whose selected object the dashboard shows.
 */
public class NavigatorRootComponent extends ViewRootComponent {

    /**
     * Constructs the root of the navigator's view.
     *
     * @param id The identifier of the pane.
     * @param container The dashboard frame.
     * @param viewId The navigator's view.
     * @param portalSession The session of the user.
     */
    public NavigatorRootComponent(@NotNull String id, @NotNull Container container, @NotNull String viewId, @NotNull PortalSession portalSession) {
        super(id, container, viewId, portalSession);
    }
}
