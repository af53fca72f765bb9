package com.raldaro.wcf.components.label;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Ajax renderer for the label: the text of its "label" property, rendered from the properties of
 * its input object that the property viewer wizard put in it, or a text block's "text".
 */
public class AjaxLabel extends SmartUpdateAjaxDelegate<Label> {
    public AjaxLabel(@NotNull Label viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        String property = getConfiguration().getType().hasProperty("text") ? "text" : "label";
        DataPoint label = PropertyAccessor.getDataPoint(renderContext, getConfiguration(), property);
        Writer out = renderContext.getOut();
        out.append("<div class=\"label\">");
        label.renderHTML(renderContext, out);
        out.append("</div>");
    }
}
