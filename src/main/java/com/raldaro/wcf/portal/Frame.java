/*
 * Container for one portal frame. A frame belongs to a FrameContainer, has a locale-dependent
 * title and a full path, and holds two FramePanel instances, navigation and page, which
 * createFramePanels sets up from a context. It can also build a help tab as a SectionContainer,
 * prepare itself for rendering, answer an about action and be suspended.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface Frame extends Container {

    /**
     * Each of the two panels gets three names: a state id with the "wcf." prefix, a type name, and
     * a plain panel id.
     */
    public static final String NAVIGATION_PANEL_STATE_ID = "wcf.navigationPanelState";

    public static final String NAVIGATION_PANEL_TYPE = "NavigationPanelState";

    String NAVIGATION_PANEL_ID = "navigationPanel";

    public static final String PAGE_PANEL_STATE_ID = "wcf.pagePanelState";

    public static final String PAGE_PANEL_TYPE = "PagePanelState";

    String PAGE_PANEL_ID = "pagePanel";

    String HELP_TAB_ID = "help";

    @NotNull
    String getTitle(@NotNull Locale locale);

    @NotNull
    String getFullPath();

    @NotNull
    FrameContainer getContainer();

    @NotNull
    FramePanel getNavigationPanel();

    @NotNull
    FramePanel getPagePanel();

    void createFramePanels(ComponentContext context);

    @NotNull
    SectionContainer createHelpTab(@NotNull RenderContext context);

    void prepareForRender(@NotNull RenderContext context);

    String processAbout(ActionContext actionContext);

    void suspend();
}
