/*
 * Shows a portlet wrapper in the report builder as up to two lines: the name of the wrapper's own
 * view, written by the inherited summary, then the name of the view that the wrapper's nested
 * component shows. The second line is left out when the wrapper has no nested component or that
 * component has no view.
 */
package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.portal.wrapper.PortletWrapper;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a portlet wrapper in the report builder: beside its own view's name, it names the view the wrapper shows.
 */
public class PortletReportDelegate extends DefaultReportDelegate<PortletWrapper> {

    public PortletReportDelegate(@NotNull PortletWrapper viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderSummary(@NotNull RenderContext renderContext) throws IOException {
        // Runs first, so the wrapper's own name comes above the nested view's name.
        super.renderSummary(renderContext);
        ViewComponent nested = viewComponent.getNestedComponent();
        View view = nested == null ? null : nested.getView();
        if (view != null) {
            renderContext.getOut().append("<div class=\"nestedView\">")
                    .append(StringEscapeUtils.escapeHtml(view.getDisplayName(renderContext.getLocale()))).append("</div>");
        }
    }
}
