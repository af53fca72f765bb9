/*
 * Renders the form body of a dialog whose hidden _action field is set to addText. Below it is a
 * one-column table with the caller's label above a six-row text area named labelText, then a
 * translated backgroundImage label above a text input of that name. The label for the text area
 * comes from the key given to the constructor, and both labels are looked up through the dialog's
 * I18n in the request's locale.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that asks for the text of a new text block, and an optional background image, and
 * posts them to the portal or report as its "addText" action.
 */
public class NewTextBlockDialog extends Dialog {
    /**
     * Key of the label shown above the text area, so each caller can word the prompt its own way.
     */
    private final String labelKey;

    public NewTextBlockDialog(@NotNull String parentPath, @NotNull String id, @Nullable Module module, @NotNull I18n i18n,
                              @NotNull String labelKey) {
        this(parentPath, id, i18n, labelKey);
    }

    public NewTextBlockDialog(@NotNull String parentPath, @NotNull String id, @NotNull I18n i18n, @NotNull String labelKey) {
        super(parentPath, id, i18n, id, "/fragment" + parentPath, null);
        this.labelKey = labelKey;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // The action name goes with the posted fields, so the form reaches the addText action
        // without a separate URL.
        RenderUtils.renderHidden(out, "_action", "addText");
        out.append("<table><tr><td>");
        RenderUtils.renderLabel(out, i18n, locale, labelKey);
        out.append("</td></tr><tr><td>");
        // The parameter names labelText and backgroundImage are what the form posts, so renaming
        // either changes what the receiving action reads.
        RenderUtils.renderTextArea(out, "labelText", "6", null);
        out.append("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, i18n, locale, "backgroundImage");
        out.append("</td></tr><tr><td>");
        RenderUtils.renderTextInput(out, "backgroundImage", "backgroundImage", "50", null, false, null);
        out.append("</td></tr></table>");
    }
}
