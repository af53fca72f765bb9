/*
 * Drives value editing for a node of type T as a container component that is never rendered whole.
 * A subclass supplies a popup menu of edit actions: a single action runs at once, otherwise the
 * menu is handed over as the "options" render part. Editing a runtime value picks an editor from
 * the value, edit mode and node type, fills it with the value (or the node's default), and
 * installs it in a ValueDialog whose path is returned. If no editor fits, a message dialog is
 * built instead and its path returned. The typeEditor and messageDialog fields hold the last
 * children created, which getComponent resolves by id.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.ValueDialog;
import com.raldaro.wcf.portal.menu.PopupMenu;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeEditorHandler<T> extends AbstractComponent implements Container {

    public static final String ID = "helper";
    private static final String OPTIONS = "options";
    private static final String MESSAGE = "message";
    protected static final String EDIT_MODE_EDIT = "edit";
    protected static final String EDIT_MODE_STATIC = "static";

    private static final String EDIT_MODE_PARAM = "mode";

    protected final String path;
    protected final RuntimeValueEditMetaData metaData;
    protected final ValueDialog dialog;
    protected TypeEditor typeEditor;
    private Dialog messageDialog;

    protected TypeEditorHandler(String parentPath, RuntimeValueEditMetaData metaData) {
        this(ID, parentPath, metaData);
    }

    protected TypeEditorHandler(String id, String parentPath, RuntimeValueEditMetaData metaData) {
        super(id);
        // The path is the parent path plus "/" plus the id, e.g. parent "page/editor" with the
        // default ID gives "page/editor/helper". The value dialog is created under that same path.
        this.path = parentPath + '/' + id;
        this.metaData = metaData;
        dialog = new ValueDialog(path);
    }

    @Override
    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Resolves child ids. "TypeEditorForm" gives the value dialog and "message" the last error
     * dialog, which is null until createValueEditErrorDialog has run. The current type editor's
     * own id gives that editor, and any other id yields null.
     */
    @Override
    public Component getComponent(@NotNull String componentId) {
        Component component = null;
        if ("TypeEditorForm".equals(componentId)) {
            component = dialog;
        }
        else if (MESSAGE.equals(componentId)) {
            component = messageDialog;
        }
        else if (typeEditor != null && typeEditor.getId().equals(componentId)) {
            component = typeEditor;
        }
        return component;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // Output comes only through named parts such as renderOptions, so rendering the whole
        // component is refused.
        throw new IllegalStateException("This component is not meant for rendering");
    }

    @RenderPart(OPTIONS)
    public void renderOptions(@NotNull RenderContext renderContext, @NotNull PopupMenu menu) throws IOException {
        menu.render(renderContext);
    }

    /**
     * Returns the path the client should load next. When the menu has exactly one action, it
     * returns handleEdit's result, with the response header flagging editor content. Otherwise it
     * returns this handler's path, with the menu set as the options part.
     */
    protected String handleEditOptions(@NotNull ActionContext actionContext, @NotNull T node) throws IOException {
        PopupMenu menu = getEditMenu(node, actionContext);
        String action = menu.getSingleAction();
        if (action != null) {
            actionContext.addHeader("X-WCF-ResponseContent", "editor");
            return handleEdit(actionContext, node, action);
        }
        actionContext.setPart(OPTIONS, menu);
        return path;
    }

    public TypeEditor getTypeEditor() {
        return typeEditor;
    }

    public void setTypeEditor(TypeEditor typeEditor) {
        this.typeEditor = typeEditor;
    }

    protected abstract PopupMenu getEditMenu(T node, ComponentContext context);

    protected abstract String handleEdit(@NotNull ActionContext actionContext, @NotNull T node, @NotNull String action);

    /**
     * handle edit of a RuntimeValue; when valueToEdit is null, the node's default value is used if there is one
     */
    protected String handleRuntimeValueEdit(@NotNull ActionContext actionContext, @NotNull T node,
            @Nullable String editMode, @Nullable RuntimeValue valueToEdit) {
        // A null valueToEdit reaches getRVEditor as is. The default value is looked up only after
        // an editor was found, and it replaces null only when it is itself a RuntimeValue.
        typeEditor = AbstractRuntimeValueEditor.getRVEditor(valueToEdit, editMode, path, getNodeType(node, actionContext));
        if (typeEditor != null) {
            if (valueToEdit == null) {
                // check for default value set on type definition
                Object defaultValue = getDefaultValue(node);
                if (defaultValue instanceof RuntimeValue) {
                    valueToEdit = (RuntimeValue) defaultValue;
                }
            }
            typeEditor.setRenderData(actionContext, valueToEdit, metaData);
            // The error box id "RVTypeEditorForm" is passed here, so setupTypeEditor's
            // "TypeEditorForm" fallback is not used on this path.
            return setupTypeEditor(actionContext, node, "RVTypeEditorForm");
        }
        else {
            // With no value, the message names the edit mode; with a value, it names the value's
            // class.
            String type = valueToEdit == null
                    ? "unexpected edit mode: " +editMode
                    : "unsupported Runtime Value type: " + valueToEdit.getClass().getName();
            return createValueEditErrorDialog(Constants.I18N.getString(actionContext.getLocale(), "editorNotFoundForType", new Object[]{type}));
        }
    }

    /**
     * returns the default value of <code>node</code> or null if there is no default; null implies null for the default value
     * may be overridden; there is no default value provided on the base implementation
     */
    protected Object getDefaultValue(T node) {
        return null;
    }

    @Nullable
    protected String getEditMode(ComponentContext context) {
        // Reads the "mode" request parameter; this is null when the parameter is absent.
        return context.getParameter(EDIT_MODE_PARAM);
    }

    /**
     * Replaces any earlier message dialog. getComponent then returns this one under the "message"
     * id, and its path is returned so the client opens it.
     */
    protected String createValueEditErrorDialog(String msg) {
        messageDialog = Dialog.createMessage(path, MESSAGE, Constants.I18N,
                "valueEditErrorTitle", "valueEditError", msg);
        return messageDialog.getPath();
    }

    /**
     * Reuses the one dialog built in the constructor, so each call overwrites its title, editor
     * and error box id. typeEditor must already be set, because that is the editor installed.
     */
    protected String setupTypeEditor(@NotNull ActionContext actionContext, @NotNull T node, @Nullable String typeEditorFormId) {
        String titleText = getEditDialogTitleSuffix(node, actionContext);
        dialog.setTitleText(titleText);
        dialog.setEditor(typeEditor);
        dialog.setErrorBoxId(typeEditorFormId == null ? "TypeEditorForm" : typeEditorFormId);

        return dialog.getPath();
    }

    protected abstract String getEditDialogTitleSuffix(T node, ComponentContext renderContext);

    @NotNull
    protected abstract Type getNodeType(T node, ComponentContext componentContext);
}
