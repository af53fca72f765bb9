package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog that turns a nested view into a view of its own that other views can use: it asks for
 * the new view's name, the nested view's name by default, and submits the "share" action.
 */
class ShareView extends Dialog {
    private View viewToShare;

    ShareView(@NotNull String parentPath) {
        super(parentPath, "shareView", Constants.I18N, "shareView", null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
    }

    void setViewToShare(@NotNull View viewToShare) {
        this.viewToShare = viewToShare;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderHidden(out, "_action", "share");
        out.write("<table>");
        RenderUtils.renderTextField(out, Constants.I18N, locale, "name", "name", "50",
                viewToShare == null ? null : viewToShare.getDisplayName(), false, true, (String[][]) null);
        out.write("</table>");
    }
}
