/*
 * Writes HTML straight to the render context's writer: panel headers made of a title or
 * description plus a separator, spacer lines, images, and the XML envelope of a fragment response.
 * Strings are appended as given, without escaping, so callers pass markup-ready text. Height
 * values are bare numbers that receive a "px" suffix. renderPartStart and renderPartFinish bracket
 * fragment content and are used as a pair.
 */
package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.FragmentContext;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A utility class for rendering panel summaries, descriptions, images,
 * separators and fragment parts.
 */
public class PanelHelper {
    private PanelHelper() {
    }

    public static void renderPanelSummary(@NotNull RenderContext renderContext,
                                          @NotNull String title,
                                          @Nullable String description,
                                          @NotNull String offsetBottom,
                                          boolean useBorderLayout) throws IOException {
        Writer out = renderContext.getOut();

        out.append("<div");
        // The north class is added only when useBorderLayout is true.
        if (useBorderLayout)
            out.append(" class=\"north\"");
        out.append("><div style=\"font-size: 110%; font-weight: bold;\">").
                append(title).append("</div>");

        // A description gets a 4px spacer above it and an 18px indent; without one, the title is
        // followed directly by the separator.
        if (description != null) {
            renderEmptyLine(renderContext, "4");
            out.append("<div style=\"padding-left: 18px\">").
                    append(description).append("</div>");
        }

        // Adds 11px of space, then a separator div whose height is offsetBottom.
        renderHorizontalLine(renderContext, "11", offsetBottom);
        out.append("</div>");
    }

    public static void renderPanelDescription(@NotNull RenderContext renderContext,
                                              @NotNull String description,
                                              @NotNull String offsetBottom,
                                              boolean hasLayout) throws IOException {
        // Same structure as renderPanelSummary, but with no title and a required description.
        Writer out = renderContext.getOut();

        out.append("<div");
        if (hasLayout)
            out.append(" class=\"north\"");
        out.append(">");

        renderEmptyLine(renderContext, "4");
        out.append("<div style=\"padding-left: 18px\">").
                append(description).append("</div>");

        renderHorizontalLine(renderContext, "11", offsetBottom);
        out.append("</div>");
    }

    public static void renderImage(@NotNull RenderContext renderContext,
                                   @NotNull String imageUrl,
                                   @NotNull String imageTitle,
                                   @NotNull String width,
                                   @NotNull String height) throws IOException {
        // All values go into attributes unescaped, and width and height are written without a
        // unit.
        renderContext.getOut().append("<img style=\"padding: 1px 5px\" src=\"").
                append(imageUrl).append("\" width=\"").append(width).
                append("\" height=\"").append(height).append("\" title=\"").
                append(imageTitle).append("\"/>");
    }

    public static void renderEmptyLine(@NotNull RenderContext renderContext,
                                       @NotNull String height) throws IOException {
        Writer out = renderContext.getOut();
        String contextPath = renderContext.getContextPath();

        // A zero-size image from the context path's /images/empty.png sits inside a div of the
        // requested height.
        out.append("<div style=\"height: ").append(height).append("px\"><img src=\"").
                append(contextPath).append("/images/empty.png\" ").
                append(" alt=\"\" height=\"0\" width=\"0\"/></div>");
    }

    public static void renderPartStart(@NotNull FragmentContext fragmentContext) throws IOException {
        Writer out = fragmentContext.getOut();
        // The content type is set before anything is written, and the XML declaration comes first
        // in the output.
        fragmentContext.setContentType("text/xml; charset=UTF-8");
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>");
    }

    public static void renderPartFinish(@NotNull FragmentContext fragmentContext) throws IOException {
        Writer out = fragmentContext.getOut();
        // Pending script output is written inside the fragment before the closing tag, so it is
        // part of the XML document.
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), true);
        out.append("</fragment>");
    }

    private static void renderHorizontalLine(@NotNull RenderContext renderContext,
                                             @NotNull String offsetTop,
                                             @NotNull String offsetBottom) throws IOException {
        Writer out = renderContext.getOut();
        String contextPath = renderContext.getContextPath();

        renderEmptyLine(renderContext, offsetTop);
        // The separator's look comes from the topSeparator class, and its height is offsetBottom
        // pixels.
        out.append("<div class=\"topSeparator\" style=\"height: ").append(offsetBottom).
                append("px\"><img src=\"").append(contextPath).
                append("/images/empty.png\" ").
                append(" alt=\"\" height=\"0\" width=\"0\"/></div>");
    }
}
