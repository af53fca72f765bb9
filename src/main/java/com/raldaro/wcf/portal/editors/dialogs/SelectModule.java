/*
 * Holds three settings that the setters fill before the dialog is rendered, and reads them only in
 * renderBody. Rendering walks ModuleManager's modules in the order they are returned and skips a
 * module if it equals the excluded one or if a filter is set and rejects it. Each module that is
 * kept is written with its fully qualified id as the value and its localized display name as the
 * text, both HTML-escaped. The setting given to setSelectionType goes back to the server in the
 * hidden "copyType" field.
 */
package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that picks a module, such as the target of a copy: the modules the filter accepts, but
 * the excluded one, are offered under the "module" parameter; the selection type is posted back
 * with the "confirmCopy" action.
 */
public class SelectModule extends Dialog {
    /**
     * When null, no module is skipped, because a module's equals(null) is false under the equals
     * contract.
     */
    @Nullable
    private Module moduleToExclude;
    /**
     * Passed unchanged to the hidden "copyType" field on each render.
     */
    @Nullable
    private String selectionType;
    /**
     * When null, every module other than the excluded one is accepted.
     */
    @Nullable
    private Filter<Module> filter;

    public SelectModule(@NotNull String parentPath, @NotNull String id, @NotNull I18n i18n, @NotNull String titleKey,
                        @Nullable String helpKey, @Nullable String action, @Nullable String[][] otherAttrs) {
        super(parentPath, id, i18n, titleKey, helpKey, null, action, otherAttrs);
    }

    public void setModuleToExclude(@Nullable Module moduleToExclude) {
        this.moduleToExclude = moduleToExclude;
    }

    public void setSelectionType(@Nullable String selectionType) {
        this.selectionType = selectionType;
    }

    public void setFilter(@Nullable Filter<Module> filter) {
        this.filter = filter;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderHidden(out, "_action", "confirmCopy");
        RenderUtils.renderHidden(out, "copyType", selectionType);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "module", "module");
        out.write(" <select name=\"module\">");
        for (Module module : ModuleManager.getModules()) {
            // Both tests are needed: the exclusion is checked even when there is no filter, and
            // the filter is consulted only when one was set.
            if (module.equals(moduleToExclude) || (filter != null && !filter.accept(module))) {
                continue;
            }
            out.append("<option value=\"").append(StringEscapeUtils.escapeHtml(module.getFullyQualifiedId())).append("\">")
               .append(StringEscapeUtils.escapeHtml(module.getDisplayName(locale))).append("</option>");
        }
        out.write("</select>");
    }
}
