package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Asks whether the changes of an editor that is closed while editing are to be discarded;
 * submitting sends the editor's close action with the "discard" answer.
 */
public class ConfirmClose extends Dialog {
    public ConfirmClose(@NotNull String parentPath) {
        super(parentPath, "confirmClose", Constants.I18N, "confirmCloseTitle", null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        RenderUtils.renderHidden(out, "_action", "close");
        RenderUtils.renderHidden(out, "confirm", "discard");
        out.write(Constants.I18N.getHtmlString(renderContext.getLocale(), "confirmCloseMessage"));
    }
}
