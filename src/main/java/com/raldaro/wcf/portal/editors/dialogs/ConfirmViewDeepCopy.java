package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Confirms the copy of a view: it shows why the copy is allowed or refused, and submitting runs the
 * chosen copy action, normal or deep, with the target module of a normal copy.
 */
public class ConfirmViewDeepCopy extends Dialog {
    private String action;
    @Nullable
    private Module targetModule;
    private String message;
    private boolean showSubmitButton = true;

    public ConfirmViewDeepCopy(@NotNull String parentPath) {
        super(parentPath, "confirmCopy", Constants.I18N, "copy", null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTargetModule(@Nullable Module targetModule) {
        this.targetModule = targetModule;
    }

    /** The message is written as given, so it must already be HTML. */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowSubmitButton(boolean showSubmitButton) {
        this.showSubmitButton = showSubmitButton;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        if (action != null) {
            RenderUtils.renderHidden(out, "_action", action);
        }
        if (targetModule != null) {
            RenderUtils.renderHidden(out, "targetModule", targetModule.getFullyQualifiedId());
        }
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
