/*
 * Renders a menu entry as a list item with a move cursor and a localized label. It also emits a
 * client script that wraps the item, by element id, as a draggable option carrying its data type.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.MenuOption;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class DraggableMenuOption implements MenuOption {
    private final String id;
    private final String label;
    private final I18n i18n;
    private final String dataType;

    public DraggableMenuOption(@NotNull String id, @NotNull String label, @NotNull I18n i18n, @NotNull String dataType) {
        // The element id joins the given id and the data type; for example, "p1" and "text" give
        // "p1text", so options of different types under one id get different element ids.
        this.id = id + dataType;
        this.dataType = dataType;
        this.label = label;
        this.i18n = i18n;
    }

    public String getId() {
        return id;
    }

    public void render(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<li id=\"").append(id).append("\" style=\"cursor: move;\">")
                .append(i18n.getHtmlString(renderContext.getLocale(), label)).append("</li>");

        Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("new PortletContainer.DraggableMenuOption('").append(id).append("', '")
                .append(dataType).append("')\n");
    }
}
