/*
 * Renders a report layout in the browser as a single-column ColumnLayout script whose row count is
 * the number of visible children. Each visible child is then rendered in the next row, stretched
 * horizontally and aligned to the top. Header and footer children first receive page-number
 * markers, the render timestamp and, when it is missing, the report title in their context.
 */
package com.raldaro.wcf.components.report;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.types.PageNumber;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.pdf.ReportEnums;
import com.raldaro.wcf.portal.util.Attributes;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class AjaxReport extends BaseAjaxContainer<ReportLayout> {

    public AjaxReport(ReportLayout viewComponent, Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        // Only visible children are counted, matching the rows rendered below.
        int count = 0;
        for (AjaxDelegate nestedComponent : this.components.values()) {
            ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
            if (!nestedViewComponent.isHidden())
                count++;
        }
        // For example, a guid "abc" with three visible children emits new
        // ColumnLayout('abc_componentBody', 4, 4, 3);
        renderContext.getScriptOut().append("new ColumnLayout('").append(getGuid()).append("_componentBody").append("', 4, 4, ").
                append(String.valueOf(count)).append(");\n");

        int row = 0;

        // Every header and footer gets the same timestamp from this render.
        Date currentTime = renderContext.getTimestamp().getTime();

        for (AjaxDelegate nestedComponent : this.components.values()) {
            ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
            if (nestedViewComponent.isHidden())
                continue;

            ConfigDataObject config = nestedViewComponent.getWindowConfiguration();
            ReportEnums.Function function = null;
            if (config != null)
                function = (ReportEnums.Function)config.getEnum("function");

            if (function == ReportEnums.Function.header
                    || function == ReportEnums.Function.footer)
            {
                Context nestedContext = nestedViewComponent.getContext();

                // provide page number, page count and time values for header & footer
                nestedContext.put("pageNumber", PageNumber.normal);
                nestedContext.put("pageCount", PageNumber.count);
                nestedContext.put("currentTime", currentTime);

                // A report title already in the child's context is kept.
                if (! nestedContext.containsKey("reportTitle")
                        && viewComponent.titleText != null)
                    nestedContext.put("reportTitle", viewComponent.titleText);
            }

            // All children share column 0; the row index grows only for rendered children, so rows
            // stay contiguous.
            Attributes attrs = new Attributes();
            attrs.add("col", "0");
            attrs.add("hweight", "1");
            attrs.add("halign", "stretch", true);
            attrs.add("valign", "top", true);
            attrs.add("row", Integer.toString(row));

            boolean showCollapse = true;
            if (config != null)
                showCollapse = getConfiguration().getBoolean("allowCollapse");

            this.renderChildDelegate(renderContext, nestedComponent, config != null && config.getBoolean("showBorder"), showCollapse, attrs);
            row++;
        }
    }

    @Override
    protected void renderComponentWindowStyle(Writer out, ViewComponent childComponent) throws IOException {
        // Children are absolutely positioned, with placement left to the ColumnLayout script.
        out.append(" position: absolute;");
    }

}
