/*
 * Builds the confirmation dialog shown before a module item is deleted. The caller sets the item
 * type, an HTML message and whether submitting is allowed, and rendering then writes a localized
 * title, the hidden deleteItem action and the message. On submit, the form hands control to the
 * client-side DefinitionsTab script along with the parent path.
 */
package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Asks before a module item is deleted; submitting runs the editor's deleteItem action. Without
 * the submit button it only shows why the item cannot be deleted.
 */
public class ConfirmDelete extends Dialog {
    /**
     * Its name is the key of the localized item type name used in the title. It must be set before
     * rendering, because renderTitle dereferences it without a check.
     */
    private ModuleItemType itemType;
    private String message;
    /**
     * Defaults to true; when set to false, the dialog offers only the cancel button.
     */
    private boolean showSubmitButton = true;

    /**
     * No title key is passed to the base dialog; the title is written by renderTitle below.
     */
    public ConfirmDelete(@NotNull String parentPath) {
        super(parentPath, "confirmDelete", Constants.I18N, null, null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
    }

    public void setItemType(ModuleItemType itemType) {
        this.itemType = itemType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowSubmitButton(boolean showSubmitButton) {
        this.showSubmitButton = showSubmitButton;
    }

    @Override
    protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        renderContext.getOut().write(Constants.I18N.getHtmlString(locale, "confirmDeleteTitle",
                Constants.I18N.getString(locale, itemType.name())));
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        RenderUtils.renderHidden(out, "_action", "deleteItem");
        // The message is written as given, so it must already be HTML.
        out.append(message);
    }

    @Override
    protected void renderButtons(@NotNull RenderContext renderContext) throws IOException {
        if (showSubmitButton) {
            renderSubmitButton(renderContext);
        }
        renderCancelButton(renderContext);
    }
}
