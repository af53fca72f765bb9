/*
 * Writes the body of the new-view dialog: a hidden "add" action, a label and a select with one
 * option per component info, whose value is the escaped id and whose text is the escaped display
 * name for the request's locale. The public constructor fixes both the dialog id and the title key
 * to "newView". The protected constructor and getComponentInfos let a subclass reuse the same body
 * with another id, title and list of components.
 */
package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog that starts a new view: the view component is chosen under "entityTypeId" and posted with the "add" action
 * to the handler that holds the dialog.
 */
public class NewView extends Dialog {

    public NewView(@NotNull String parentPath) {
        this(parentPath, "newView", "newView");
    }

    protected NewView(@NotNull String parentPath, @NotNull String id, @NotNull String titleKey) {
        // The form is submitted through the page script's DefinitionsTab.submitAndRefresh with the
        // parent path, and no help key is given.
        super(parentPath, id, Constants.I18N, titleKey, null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
    }

    /**
     * By default the view component infos are offered, and the options appear in the order in
     * which this collection iterates.
     */
    protected Collection<ComponentInfo> getComponentInfos() {
        return ComponentManager.getViewComponentInfos();
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderHidden(out, "_action", "add");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "component", "entityTypeId");
        out.write(" <select name=\"entityTypeId\">");
        for (ComponentInfo info : getComponentInfos()) {
            out.append("<option value=\"").append(StringEscapeUtils.escapeHtml(info.getId())).append("\">")
               .append(StringEscapeUtils.escapeHtml(info.getDisplayName(locale))).append("</option>");
        }
        out.write("</select>");
    }
}
