package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.portal.components.TitlePageReportletEditor;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.components.titlepage.TitlePage;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The delegate of the title page in the report builder: the name of the report's module above the titles of the
 * title page's own decorations. Its editor, TitlePageReportletEditor, edits the header, body and footer decorations.
 */
public class TitlePageReportDelegate extends EditableReportDelegate<TitlePage> {
    private final Module module;

    public TitlePageReportDelegate(@NotNull TitlePage viewComponent, @NotNull Container container, @NotNull Module module) {
        super(viewComponent, container);
        this.module = module;
    }

    @Override
    protected void renderSummary(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"titlePage\">").append(StringEscapeUtils.escapeHtml(module.getDisplayName(renderContext.getLocale()))).append("</div>");
        for (ViewComponent part : viewComponent.getComponents()) {
            renderContext.pushViewComponent(part);
            out.append("<div>").append(StringEscapeUtils.escapeHtml(part.getTitleText(renderContext))).append("</div>");
            renderContext.popViewComponent();
        }
    }

    @Override
    @NotNull
    protected DataPortletEditor createEditor() {
        return new TitlePageReportletEditor(this, module);
    }
}
