/*
 * Renders the inherited value dialog with two extra hidden form fields, "_action" and "row",
 * before the base body, so a submitted form carries the action and row set on this instance. The
 * dialog id is "valueEdit" and its fragment path is "/fragment" plus the parent path. setAction
 * and setRow must be called before rendering.
 */
package com.raldaro.wcf.portal.editors.moduletype;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.editors.ValueDialog;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

class ValueEditDialog extends ValueDialog {
    private String action;
    private String row;

    ValueEditDialog(@NotNull String parentPath) {
        super(parentPath, "valueEdit", "/fragment" + parentPath, (String[][]) null);
    }

    void setAction(String action) {
        this.action = action;
    }

    void setRow(String row) {
        this.row = row;
    }

    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        RenderUtils.renderHidden(out, "_action", action);
        RenderUtils.renderHidden(out, "row", row);
        super.renderBody(renderContext);
    }
}
