/*
 * A frame holding one view's root component, named "root", whose path is the container's path plus
 * the view id. It serves full-page rendering into a pageContents div and fragment rendering. In a
 * fragment, only changed components are sent unless the request forces a full render. Frame
 * features tied to panels, titles, help tabs and about actions throw
 * UnsupportedOperationException.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.Frame;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.FramePanel;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.SectionContainer;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.portalcomponents.ViewRootComponent;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdapterFrame extends AbstractComponent implements Frame {

    private static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);

    private final FrameContainer container;
    private final String path;
    private final ViewRootComponent rootComponent;

    public AdapterFrame(@NotNull FrameContainer container, @NotNull String viewId, @NotNull PortalSession portalSession) {
        super(viewId);
        this.container = container;
        // For example, a container path "/book1" and view id "sales" give "/book1/sales". This
        // value is separate from getFullPath, which reports the root component's path.
        this.path = container.getPath() + '/' + id;
        // Built in the constructor with this frame as parent, so the frame has exactly one child,
        // reachable through getComponent("root").
        this.rootComponent = new ViewRootComponent("root", this, viewId, portalSession);
    }

    @NotNull
    public ViewRootComponent getRootComponent() {
        return rootComponent;
    }

    @NotNull
    public String getTitle(@NotNull Locale locale) {
        throw new UnsupportedOperationException("Not supported");
    }

    @NotNull
    public String getFullPath() {
        // Fragment paths use the root component's path, not this frame's own path.
        return rootComponent.getPath();
    }

    @NotNull
    public FrameContainer getContainer() {
        return container;
    }


    @NotNull
    public FramePanel getNavigationPanel() {
        throw new UnsupportedOperationException("Not supported");
    }

    @NotNull
    public FramePanel getPagePanel() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void createFramePanels(ComponentContext componentContext) {
        throw new UnsupportedOperationException("Not supported");
    }

    @NotNull
    public SectionContainer createHelpTab(@NotNull RenderContext renderContext) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void prepareForRender(@NotNull RenderContext renderContext) {
        rootComponent.prepareForRender(renderContext);
    }

    public String processAbout(ActionContext actionContext) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void suspend() {
        rootComponent.suspend();
    }

    @NotNull
    public String getPath() {
        return path;
    }

    @Nullable
    public Component getComponent(@NotNull String componentId) {
        return "root".equals(componentId) ? rootComponent : null;
    }

    public void render(@NotNull RenderContext context) throws IOException {
        Writer scriptWriter = context.getScriptOut();
        // Queues script naming the pageContents div that wraps the root component's markup below.
        scriptWriter.append("new SimpleContainerLayout('pageContents');\n");

        Writer out = context.getOut();

        out.write("<div id=\"pageContents\" class=\"maximized\">");
        rootComponent.render(context);
        out.write("</div>");
    }

    @RenderPart("default")
    public void renderDefaultPart(@NotNull FragmentContext portalContext) throws IOException {
        portalContext.setContentType("text/xml; charset=UTF-8");
        Writer jsonOut = portalContext.getOut();
        jsonOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n");

        // Prepared once, before the branch is chosen, so both the partial and the full render see
        // prepared components.
        rootComponent.prepareForRender(portalContext);

        // unless a full render is forced, only render the changed components
        if (portalContext.getAttribute("wcf.forceFullRender") != Boolean.TRUE) {
            // This branch writes no popup, page-contents or style block here; it shares only the
            // script and closing tag that follow.
            rootComponent.renderChangedComponents(portalContext, PERFORMANCE_SERVICE.maximizeBrowserPerformance());
        } else {
            // render side panel components
            rootComponent.renderSidePanelComponents(portalContext, false);

            //POPUP LAYER
            jsonOut.append("<html target=\"prmPopupContainer\"><![CDATA[");
            rootComponent.renderPopups(portalContext);
            jsonOut.append("]]></html>\n");

            // PAGE CONTENTS
            jsonOut.write("<html target=\"pageContents\"><![CDATA[");
            rootComponent.render(portalContext);

            // STYLES
            RenderUtils.renderStyle(jsonOut, portalContext.getStylesOut());

            jsonOut.write("]]></html>\n");
        }

        // SCRIPT
        RenderUtils.renderScript(jsonOut, portalContext.getScriptOut(), true);

        jsonOut.write("</fragment>\n");
    }
}
