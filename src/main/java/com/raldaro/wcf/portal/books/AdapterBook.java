/*
 * Wraps a single view in a book so it can be rendered as a page or as an XML fragment. setViewId
 * builds the one AdapterFrame; its root component takes the inputs and does all rendering. Most
 * book callbacks are no-ops, side panels are reported absent and the title is always null.
 * Fragment rendering writes popups, body content, styles and script into one XML document,
 * addressing separate client targets.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.Frame;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.BridgeUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * There is little special about the Adapter Book. It is primarily an implementation class that relieves View components
 * of needing to implement a Book in order to render their frame to a page.
 */

public class AdapterBook extends BaseBook implements FrameContainer {

    private RootContainer rootContainer;
    private AdapterFrame frame;


    public AdapterBook(@NotNull String id, @NotNull PortalSession portalSession) {
        super(id, portalSession);
    }

    public void setViewId(@NotNull String viewId) {
        // Each call replaces the frame, so inputs and renders go to the most recently set view.
        // setInputs, getComponent and both render methods dereference frame and need this called
        // first.
        this.frame = new AdapterFrame(this, viewId, portalSession);
    }

    public void setInputs(@NotNull Map<String, Object> inputs) {
        BridgeUtils.setViewInputs(portalSession, this, frame.getRootComponent(), inputs);
    }

    public void remove() {
        portalSession.removeBook(id);
    }

    @Nullable
    public Frame getCurrentFrame() {
        return frame;
    }

    @Override
    public boolean hasSidePanels() {
        return false;
    }

    @Override
    public void updateMenu(ComponentContext componentContext, Map<String, MenuSection> sections) {
        // not used
    }

    @Override
    public void notifyPageLoad(@NotNull String path) {
        // not used
    }

    @Override
    public void selectComponent(@Nullable Component component) {
        // not used
    }

    public Component getComponent(@NotNull String componentId) {
        // Only the frame's own id resolves; any other id, including "root", returns null, and the
        // root is then found through the frame.
        return componentId.equals(frame.getId()) ? frame : null;
    }

    public BookType getType() {
        return BookType.adapter;
    }

    @Nullable
    public String getTitle(Locale locale) {
        return null;
    }

    @Override
    public void prepareForRender() {
        // not used
    }

    @Override
    public void suspend() {
        // Handles the case where no view has been set yet, which the render methods do not.
        if (frame != null) {
            frame.suspend();
        }
    }

    @RenderPart("default")
    public void renderAsFragment(FragmentContext portalContext) throws IOException {
        // Prepares the view's components before anything is written, so popups and body render
        // from current state.
        frame.prepareForRender(portalContext);

        portalContext.setContentType("text/xml; charset=UTF-8");
        Writer jsonOut = portalContext.getOut();
        jsonOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        jsonOut.append("<fragment path=\"").append(frame.getFullPath()).append("\" title=\"");
        // getTitle returns null here, and escapeXml writes nothing for a null string, so the title
        // attribute ends up empty.
        StringEscapeUtils.escapeXml(jsonOut, getTitle(portalContext.getLocale()));
        jsonOut.append("\">");

        //POPUP LAYERS
        jsonOut.append("<html target=\"prmPopupContainer\"><![CDATA[");
        frame.getRootComponent().renderPopups(portalContext);
        jsonOut.append("]]></html>");

        // PAGE CONTENTS
        jsonOut.append("<html target=\"adapterBookBody\"><![CDATA[");
        frame.render(portalContext);

        // STYLES
        RenderUtils.renderStyle(jsonOut, portalContext.getStylesOut());
        jsonOut.append("]]></html>");

        // SCRIPT
        RenderUtils.renderScript(jsonOut, portalContext.getScriptOut(), true);

        jsonOut.append("</fragment>");
    }

    protected void renderContents(@NotNull RenderContext renderContext) throws IOException {
        frame.prepareForRender(renderContext);

        Writer scriptWriter = renderContext.getScriptOut();
        // Queues script naming the adapterBookBody div written just below, so the script and the
        // element appear in the same page.
        scriptWriter.append("new SimpleContainerLayout('adapterBookBody');\n");

        Writer out = renderContext.getOut();

        out.append("<div id=\"adapterBookBody\" class=\"maximized\">");
        frame.render(renderContext);
        out.append("</div>");
    }


    public void setRootContainer(@NotNull RootContainer rootContainer) {
        this.rootContainer = rootContainer;
    }

    @Nullable
    public RootContainer getRootContainer() {
        return rootContainer;
    }

    @NotNull
    public PortalSession getPortalSession() {
        return portalSession;
    }
}
