/*
 * Wraps rendered content in a clickable or hover-aware HTML element when a RenderConfig supplies
 * action renderers. Both methods choose the element the same way: an anchor when a click renderer
 * exists, and a span when only a dwell renderer does. Calling them as a pair with the same config
 * therefore gives matching tags. With a null config or no renderers, neither method writes
 * anything.
 */
package com.raldaro.wcf.core.util.component;

import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionRendererUtils {

    private ActionRendererUtils() {
    }

    public static void renderOpenElement(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig)
            throws IOException {
        ActionScriptRenderer selectionRenderer = null;
        ActionScriptRenderer dwellRenderer = null;
        if (renderConfig != null) {
            selectionRenderer = renderConfig.getClickRenderer();
            dwellRenderer = renderConfig.getDwellRenderer();
        }
        if (selectionRenderer != null || dwellRenderer != null) {
            Writer out = renderContext.getOut();
            // For example, a click renderer alone gives <a href="#" onclick="...">, and a dwell
            // renderer alone gives <span onmouseover="...">.
            String element = selectionRenderer != null ? "a" : "span";
            out.append("<").append(element);
            if (selectionRenderer != null) {
                out.append(" href=\"#\" onclick=\"");
                // The renderer writes straight into the double-quoted attribute value.
                selectionRenderer.render(out);
                out.append("\"");
            }
            if (dwellRenderer != null) {
                // The config receives the notooltip rule whenever a dwell handler is written.
                renderConfig.renderTooltip(RenderConfig.RenderTooltipRule.notooltip);
                out.append(" onmouseover=\"");
                dwellRenderer.render(out);
                out.append("\"");
            }
            out.append(">");
        }
    }

    public static void renderCloseElement(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig)
            throws IOException {
        ActionScriptRenderer selectionRenderer = null;
        ActionScriptRenderer dwellRenderer = null;
        if (renderConfig != null) {
            selectionRenderer = renderConfig.getClickRenderer();
            dwellRenderer = renderConfig.getDwellRenderer();
        }
        if (selectionRenderer != null || dwellRenderer != null) {
            // Repeats the open method's choice so that the closing tag matches the opening one.
            String element = selectionRenderer != null ? "a" : "span";
            renderContext.getOut().append("</").append(element).append(">");
        }
    }
}
