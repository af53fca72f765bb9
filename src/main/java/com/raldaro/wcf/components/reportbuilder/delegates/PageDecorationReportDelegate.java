package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.components.portal.components.PageDecorationReportletEditor;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a page decoration (a header or a footer) in the report builder: its left, centre and right texts, with
 * their tokens, such as the page number, left as they are. Its editor, PageDecorationReportletEditor, is titled after the
 * decoration's function ("configHeader", "configFooter").
 */
public class PageDecorationReportDelegate extends EditableReportDelegate<PageDecoration> {
    private static final String[] PARTS = {PageDecoration.PROPERTY_LEFT, PageDecoration.PROPERTY_CENTRE, PageDecoration.PROPERTY_RIGHT};

    public PageDecorationReportDelegate(@NotNull PageDecoration viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderSummary(@NotNull RenderContext renderContext) throws IOException {
        ConfigDataObject config = viewComponent.getConfiguration();
        Writer out = renderContext.getOut();
        out.append("<table class=\"pageDecoration\" style=\"width: 100%\"><tr>");
        for (String part : PARTS) {
            String text = config != null && config.getType().hasProperty(part) ? getText(renderContext, config.get(part)) : "";
            out.append("<td class=\"").append(part).append("\">").append(StringEscapeUtils.escapeHtml(text)).append("</td>");
        }
        out.append("</tr></table>");
    }

    @Override
    @NotNull
    protected DataPortletEditor createEditor() {
        return new PageDecorationReportletEditor(this, "config" + StringUtils.capitalize(viewComponent.getId()));
    }
}
