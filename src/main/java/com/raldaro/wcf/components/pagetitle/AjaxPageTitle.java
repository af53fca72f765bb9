/*
 * Renders a page title as HTML: a full-width one-row table with an optional icon cell and a text
 * cell holding a heading div. The icon and text come from the configuration's "icon" and "text"
 * data points. The text is wrapped in a link or span only when a selection or dwell action is
 * defined, or when the text reports an exception.
 */
package com.raldaro.wcf.components.pagetitle;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class AjaxPageTitle extends SmartUpdateAjaxDelegate<AtomicViewComponent> {
    public AjaxPageTitle(AtomicViewComponent viewComponent, Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        ConfigDataObject config = getConfiguration();

        DataPoint icon = PropertyAccessor.getDataPoint(renderContext, config, "icon");

        boolean hasSelectedAction = viewComponent.isActionDefined("selection");
        boolean hasDwellAction = viewComponent.isActionDefined("dwell");

        // A null icon data point drops both the narrow first column and the icon cell, so the text
        // cell stands alone.
        boolean hasIcon = !icon.isNull();

        Writer out = renderContext.getOut();
        out.append("<table style=\"width: 100%\">");
        if (hasIcon) {
            out.append("<col width=\"1px\"/><col/>");
        }
        out.append("<tr>");
        if (hasIcon) {
            out.append("<td>");
            icon.renderHTML(renderContext, renderContext.getOut());
            out.append("</td>");
        }
        out.append("<td>");

        DataPoint text = PropertyAccessor.getDataPoint(renderContext, config, "text");

        out.append("<div class=\"heading1 pageTitle\">");
        String element = null;
        // With no actions and no text exception, the text goes straight into the div with no
        // wrapper; element stays null, so no closing tag is written below.
        if (hasSelectedAction || hasDwellAction || text.getException() != null) {
            // Selection takes precedence: with both actions defined the wrapper is an anchor
            // carrying both onclick and onmouseover, while dwell alone gives a span with only
            // onmouseover.
            element = hasSelectedAction ? "a" : "span";
            out.append("<").append(element);

            if (hasSelectedAction) {
                out.append(" href=\"#\" onclick=\"");
                // The handler script is written between the double quotes of the onclick
                // attribute.
                ActionScriptHandler scriptHandler = getActionScriptHandler(ActionScriptHandler.Type.normal, "selection");
                scriptHandler.render(out);
                out.append("\"");
            }
            if (hasDwellAction) {
                out.append(" onmouseover=\"");
                ActionScriptHandler scriptHandler = getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell");
                scriptHandler.render(out);
                out.append("\"");
            }
            out.append(">");
        }
        text.renderHTML(renderContext, out);
        if (element != null) {
            out.append("</").append(element).append(">");
        }
        out.append("</div>");

        out.append("</td>");
        out.append("</tr>");
        out.append("</table>");
    }
}
