/*
 * Confirmation dialog for deleting a view. Before rendering, the owner sets the HTML message,
 * whether remove and replace are allowed, and the path of the replace dialog. Submitting posts the
 * hidden _action=deleteItem through DefinitionsTab.submitAndRefresh with the parent path and
 * "view". Buttons follow the two flags: with both, a remove submit and a replace button; remove
 * only, the standard submit; replace only, an ok button that opens replace; neither, no action
 * button. The cancel button is always rendered.
 */
package com.raldaro.wcf.portal.editors.view;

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
 * Dialog asking the user to confirm the delete of a view
 */
public class ConfirmViewDelete extends Dialog {

    private static final String ID = "confirmViewDelete";

    private String replaceDialogPath;
    private String htmlMsg;
    private boolean allowRemove;
    private boolean allowReplace;

    public ConfirmViewDelete(String parentPath) {
        // The onsubmit script is built from the parent path, which the dialog uses both as its
        // parent and as the refresh target.
        super(parentPath, ID, Constants.I18N, null, null, new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "', 'view')"}});
    }

    public void setReplaceDialogPath(String replaceDialogPath) {
        this.replaceDialogPath = replaceDialogPath;
    }

    /**
     * The message is written to the body unescaped, so it must already be HTML.
     */
    public void setHtmlMessage(String htmlMsg, boolean allowRemove, boolean allowReplace) {
        this.htmlMsg = htmlMsg;
        this.allowRemove = allowRemove;
        this.allowReplace = allowReplace;
    }

    @Override
    protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        renderContext.getOut().write(
                Constants.I18N.getHtmlString(locale, "confirmDeleteTitle", Constants.I18N.getString(locale, ModuleItemType.view.name())));
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        RenderUtils.renderHidden(out, "_action", "deleteItem");
        out.append(htmlMsg);
    }

    @Override
    protected void renderButtons(@NotNull RenderContext renderContext) throws IOException {
        if (allowRemove) {
            // offer both remove and replace
            if (allowReplace) {
                Writer out = renderContext.getOut();
                Locale locale = renderContext.getLocale();
                out.append("<input type=\"submit\" value=\"").append(Constants.I18N.getHtmlString(locale, "remove")).append("\"/>");
                // Replace is a plain button, not a submit, so it calls
                // DefinitionsTab.replaceEntity with the replace dialog path instead of posting
                // deleteItem.
                out.append("<input type=\"button\" value=\"").append(Constants.I18N.getHtmlString(locale, "replace")).append("\" onclick=\"DefinitionsTab.replaceEntity(this, '").append(replaceDialogPath).append("')\"/>");
            } else {
                renderSubmitButton(renderContext);
            }
        } else if (allowReplace) {
            // With replace but no remove, the only action button is labeled ok and starts the
            // replace.
            renderContext.getOut().append("<input type=\"button\" name=\"submitBtn\" value=\"").append(Constants.I18N.getHtmlString(renderContext.getLocale(), "ok")).append("\" onclick=\"DefinitionsTab.replaceEntity(this, '").append(replaceDialogPath).append("')\"/>");
        }
        renderCancelButton(renderContext);
    }
}
