/*
 * Shows one type editor inside a dialog form. The editor is set after construction; the dialog
 * then resolves it as its only child by id, renders it as the body after an optional error box,
 * and asks it whether to show the submit button. A title text, when set, replaces the dialog's
 * default title and is HTML-escaped. With no editor set, the body holds at most the error box and
 * the submit button is shown.
 */
package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that hosts a type editor: its body is the editor's form, its title the given text, and
 * the editor is reached below the dialog's path.
 */
public class ValueDialog extends Dialog implements Container {
    private TypeEditor editor;
    private String titleText;
    private String errorBoxId;

    public ValueDialog(@NotNull String parentPath) {
        this(parentPath, "TypeEditorForm");
    }

    public ValueDialog(@NotNull String parentPath, @NotNull String id) {
        // The form action defaults to the fragment path of the parent, e.g. a parent path "/a/b"
        // gives the action "/fragment/a/b".
        this(parentPath, id, "/fragment" + parentPath, null);
    }

    protected ValueDialog(@NotNull String parentPath, @NotNull String id, @Nullable String action, @Nullable String[][] otherAttrs) {
        super(parentPath, id, Constants.I18N, null, action, otherAttrs);
    }

    public TypeEditor getEditor() {
        return editor;
    }

    public void setEditor(TypeEditor editor) {
        this.editor = editor;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setErrorBoxId(String errorBoxId) {
        this.errorBoxId = errorBoxId;
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String id) {
        // Any other id, or an id asked before an editor is set, gives null.
        if (editor != null && editor.getId().equals(id)) {
            return editor;
        }
        return null;
    }

    @Override
    protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
        if (titleText != null) {
            renderContext.getOut().write(StringEscapeUtils.escapeHtml(titleText));
        } else {
            super.renderTitle(renderContext);
        }
    }

    @Override
    protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException {
        // A null editor keeps the button, so a dialog without an editor can still submit.
        if (editor == null || editor.renderSaveButton()) {
            super.renderSubmitButton(renderContext);
        }
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        if (errorBoxId != null) {
            // The id gets "Errors" appended, e.g. "value" gives the div id "valueErrors"; the box
            // is written empty.
            renderContext.getOut().append("<div class=\"errors\" id=\"").append(errorBoxId).append("Errors\"></div>");
        }
        if (editor != null) {
            editor.render(renderContext);
        }
    }
}
