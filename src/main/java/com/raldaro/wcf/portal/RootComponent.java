/*
 * Top component of one page view. It is a container with a parent and a timestamp, and it owns a
 * RootViewComponent, a ViewComponent and a non-null AjaxDelegate. It creates popup windows and
 * removes them by id, and it feeds menu sections, the navigation panel and the page panel during
 * updates. Rendering is split into side panel components, changed components and popups.
 * HistoryFrame creates these components from a path, and WindowHistory keeps them as entries.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.settings.CustomSettings;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface RootComponent extends Container, ChildComponent, TimestampProvider {

    public static final String POPUP_REMOVER = "popupRemover";

    CustomSettings getUserSettings();

    RootViewComponent getRootViewComponent();

    ViewComponent getViewComponent();

    @NotNull AjaxDelegate getAjaxDelegate();

    @NotNull Component getContextHelp();

    void removePopup(String id);

    /**
     * Builds a popup for the component at componentPath with the given PopupType and property map;
     * removePopup later takes a string id to drop a popup.
     */
    PopupWindow createPopupWindow(
        ComponentContext context,
        String           componentPath,
        PopupType        type,
        Map<String, Object> properties
    );

    PopupWindow createCustomizerPopup(ViewComponent viewComponent);

    void activate();

    /**
     * Takes a ComponentContext, while the render methods below take a RenderContext and may throw
     * IOException.
     */
    void prepareForRender(
        @NotNull
        ComponentContext context
    );

    void updateMenu(
        ComponentContext context,
        Map<String, MenuSection> sections
    );

    void updateNavigationPanel(
        @NotNull
        ComponentContext context,
        @NotNull FramePanel navigationPanel
    );

    void updatePagePanel(
        @NotNull
        ComponentContext context,
        @NotNull FramePanel pagePanel
    );

    void renderSidePanelComponents(
        @NotNull RenderContext context,
        boolean                fullRender
    ) throws IOException;

    void renderChangedComponents(
        @NotNull RenderContext context,
        boolean                fullRender
    ) throws IOException;

    void renderPopups(RenderContext context) throws IOException;

    void suspend();
}
