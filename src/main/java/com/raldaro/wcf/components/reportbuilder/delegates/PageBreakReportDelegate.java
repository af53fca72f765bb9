package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.pagedecoration.PageBreak;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a page break in the report builder: a marked line where the report starts a new page.
 */
public class PageBreakReportDelegate extends DefaultReportDelegate<PageBreak> {

    public PageBreakReportDelegate(@NotNull PageBreak viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderSummary(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getOut().append("<div class=\"pageBreak\">")
                .append(Constants.I18N.getHtmlString(renderContext.getLocale(), "pageBreak")).append("</div>");
    }
}
