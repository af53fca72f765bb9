package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.MenuOption;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A menu option that runs a script when chosen: subclasses give the label and the script, and may mark the option selected.
 */
public abstract class AbstractMenuOption implements MenuOption {

    /** {@inheritDoc} */
    public String getId() {
        return null;
    }

    /**
     * Returns the label shown for the option.
     *
     * @param componentContext The context of the component.
     *
     * @return The label shown for the option.
     */
    protected abstract String getLabel(ComponentContext componentContext);

    /**
     * Returns the script run when the option is chosen.
     *
     * @param componentContext The context of the component.
     *
     * @return The script run when the option is chosen.
     */
    protected abstract String getScript(ComponentContext componentContext);

    /**
     * Returns whether the option shows as selected.
     *
     * @return <code>true</code> when the option shows as selected.
     */
    protected boolean isSelected() {
        return false;
    }

    /** {@inheritDoc} */
    public void render(RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"menuOption");
        if (isSelected()) {
            out.append(" selected");
        }
        out.append("\" onclick=\"");
        StringEscapeUtils.escapeHtml(out, getScript(renderContext));
        out.append("\">");
        StringEscapeUtils.escapeHtml(out, getLabel(renderContext));
        out.append("</div>");
    }
}
