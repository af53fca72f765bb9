/*
 * Renders a frame split vertically into a left tree pane and a content pane, with the split
 * position kept across requests. render writes the split-pane script and markup, and calls the
 * subclass's renderTree and then the current window into those two panes.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public abstract class BrowserFrame extends ViewComponentFrame {
    /**
     * Split position sent to the client-side split pane. It starts at 20% and is replaced by each
     * positionChanged action.
     */
    private String position = "20%";

    protected BrowserFrame(final FrameContainer container, final String id, final PortalSession portalSession) {
        super(container, id, portalSession);
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // The position comes from a request parameter, so it is escaped before going into the script.
        renderContext.getScriptOut().append("new VerticalSplitPane('portalContents', '").append(StringEscapeUtils.escapeJavaScript(position)).append("', '").append(path).append("');\n").append("new StretchContentsLayout();\n");

        final Writer out = renderContext.getOut();
        out.write("<div id=\"portalContents\" class=\"center");
        // Print format adds the "maximized" class to the outer container.
        if (renderContext.isPrintFmt()) {
            out.append(" maximized");
        }
        out.append("\"><div style=\"overflow: auto\">");

        renderTree(renderContext);

        // The page contents start hidden.
        out.write("</div><div id=\"pageContents\" style=\"display: none\">");

        renderCurrentWindow(renderContext);

        out.write("</div></div>");
    }

    @ProcessAction("positionChanged")
    public String processPositionChanged(final ActionContext actionContext) throws IOException {
        position = actionContext.getParameter("position");

        return null;
    }

    protected abstract void renderTree(final RenderContext renderContext) throws IOException;
}
