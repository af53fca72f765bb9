package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.portal.components.TitlePageReportletEditor;
import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.components.titlepage.TitlePage;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The delegate of the title page in the report builder: the name of the report's module above the titles of the
 * title page's own decorations. Its editor, TitlePageReportletEditor, edits the header, body and footer decorations.
 */
public class TitlePageReportDelegate extends DefaultReportDelegate<TitlePage> implements CustomizablePortlet {
    private final Module module;
    private DataPortletEditor editor;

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
    public Component getComponent(@NotNull String componentId) {
        if (DataPortletEditor.ID.equals(componentId)) {
            if (editor == null) {
                editor = new TitlePageReportletEditor(this, module);
            }
            return editor;
        }
        return super.getComponent(componentId);
    }

    @NotNull
    public Set<OutputType> getSupportedOutputTypes() {
        return EnumSet.noneOf(OutputType.class);
    }

    public boolean canEdit() {
        return true;
    }

    public boolean canPreview() {
        return false;
    }

    public boolean hasFlow() {
        return false;
    }

    public void resetEditor() {
        editor = null;
    }
}
