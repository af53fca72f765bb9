/*
 * Book that also selects among its components and tracks a current frame, which may be null. It
 * reaches the PortalSession and holds a RootContainer; the getter may return null, but the setter
 * demands a non-null value. It updates menu sections and is notified with the path of each loaded
 * page.
 */
package com.raldaro.wcf.portal;

import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FrameContainer extends Book, SelectingContainer {
    @Nullable
    Frame getCurrentFrame();

    boolean hasSidePanels();

    @NotNull
    com.raldaro.wcf.portal.PortalSession getPortalSession();

    @Nullable
    RootContainer getRootContainer();

    void setRootContainer(@NotNull RootContainer rootContainer);

    void updateMenu(ComponentContext context, Map<String, MenuSection> sections);

    void notifyPageLoad(@NotNull String pagePath);
}
