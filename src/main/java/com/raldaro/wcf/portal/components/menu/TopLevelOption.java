package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.MenuOption;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A menu option shown at the top level of a menu, whose label is worked out while rendering.
 */
public abstract class TopLevelOption implements MenuOption {

    /** {@inheritDoc} */
    public String getId() {
        return null;
    }

    /**
     * Returns the script run when the option is chosen.
     *
     * @param componentContext The context of the component.
     *
     * @return The script run when the option is chosen.
     */
    protected abstract String getScript(ComponentContext componentContext);

    /**
     * Returns the label shown for the option.
     *
     * @param renderContext The context for rendering.
     *
     * @return The label shown for the option.
     */
    protected abstract String getLabel(RenderContext renderContext);

    /** {@inheritDoc} */
    public void render(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"menuOption topLevel\" onclick=\"");
        StringEscapeUtils.escapeHtml(out, getScript(renderContext));
        out.append("\">");
        StringEscapeUtils.escapeHtml(out, getLabel(renderContext));
        out.append("</div>");
    }
}
