/*
 * Writes a text block's "text" setting into the builder's summary, HTML-escaped inside a
 * reportText div. The setting goes through the shared getText, so a runtime value is evaluated
 * against the render context before it is shown.
 */
package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a text block in the report builder: it shows the text itself, as the report prints it.
 */
public class TextReportDelegate extends DefaultReportDelegate<ViewComponent> {

    public TextReportDelegate(@NotNull ViewComponent viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderSummary(@NotNull RenderContext renderContext) throws IOException {
        ConfigDataObject config = viewComponent.getConfiguration();
        // A missing configuration, a null setting or a runtime value that fails to evaluate each
        // give an empty text, so the div is still written.
        String text = config == null ? "" : getText(renderContext, config.get("text"));
        renderContext.getOut().append("<div class=\"reportText\">").append(StringEscapeUtils.escapeHtml(text)).append("</div>");
    }
}
