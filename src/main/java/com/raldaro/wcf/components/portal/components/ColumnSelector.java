package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringArrayOptionsModel;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The page panel's choice of the number of columns a portal lays its portlets out in; a change
 * sends the portal's "setColumns" action with the new count.
 */
public class ColumnSelector extends AbstractComponent {
    private static final String[][] COLUMNS = {{"1", "1"}, {"2", "2"}, {"3", "3"}, {"4", "4"}};

    private final String portalPath;
    private int selected = 1;

    public ColumnSelector(@NotNull String portalPath) {
        super("columnSelector");
        this.portalPath = portalPath;
    }

    /** The chosen number of columns. */
    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        String[][] attrs = {{"onchange", "Portal.fireAction('" + StringEscapeUtils.escapeJavaScript(portalPath)
                + "', '_action=setColumns&columns=' + this.value, event)"}};
        RenderUtils.renderSelect(renderContext.getOut(), renderContext.getLocale(), "columns", String.valueOf(selected),
                new StringArrayOptionsModel(null, COLUMNS), false, attrs);
    }
}
