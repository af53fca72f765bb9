package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type editor handler that edits a value with a static editor when one is
 * available for it, and falls back to a runtime value editor otherwise.
 */
public abstract class AbstractTypeEditorHandler<T> extends TypeEditorHandler<T> {

    protected AbstractTypeEditorHandler(String parentPath, RuntimeValueEditMetaData metaData) {
        super(parentPath, metaData);
    }

    protected AbstractTypeEditorHandler(String id, String parentPath, RuntimeValueEditMetaData metaData) {
        super(id, parentPath, metaData);
    }


    /**
     * Reads the edit mode from the given <b>actionContext</b> and handles the edit
     * of the given <b>node</b> in that mode.
     */
    public String handleEdit(@NotNull ActionContext actionContext, @NotNull T node) throws IOException {
        // The assert runs only when assertions are enabled. Otherwise a null mode reaches the
        // overload and falls into its type-name branch.
        String editMode = getEditMode(actionContext);
        assert (editMode != null);
        return handleEdit(actionContext, node, editMode);
    }


    /**
     * @param actionContext The context that this EDIT method should render
     * @param node          The node on which this EDIT method should act
     * @param editMode      The editing upon which this should act
     * @return the HTML rendering of the GUI editor
     */
    @Override
    protected String handleEdit(@SuppressWarnings("NullableProblems") @NotNull ActionContext actionContext, @NotNull T node,
                                @SuppressWarnings("NullableProblems") @NotNull String editMode) {
        //check edit mode
        if ("edit".equals(editMode)) {
            // "edit" means edit the value already stored in the node, not a newly chosen type.
            return handleEditCurrent(actionContext, node, editMode);
        } else if ("static".equals(editMode)) {
            // No initial value is given. The default getStaticEditor returns the typeEditor field
            // as it stands, so this branch uses whatever editor the field already holds unless a
            // subclass overrides getStaticEditor.
            return editStaticValue(actionContext, node, null);
        } else {
            // Any other mode is taken as a type name. A static editor for that type wins, and
            // otherwise the runtime value editor handles it. The typeEditor field is overwritten
            // here even when the lookup returns null.
            typeEditor = TypeEditorUtils.getStaticEditor(null, editMode, TriState.INDETERMINATE, path);
            if (typeEditor != null) {
                return editStaticValue(actionContext, node, null);
            } else {
                return handleRuntimeValueEdit(actionContext, node, editMode, null);
            }
        }
    }

    private String handleEditCurrent(@SuppressWarnings("NullableProblems") @NotNull ActionContext actionContext,
                                     @SuppressWarnings("NullableProblems") @NotNull T node,
                                     @SuppressWarnings("NullableProblems") @NotNull String editMode) {
        //get current value (it should exist, because that is why we are
        // editing it
        //if it's a RuntimeValue, use the RV mechanisms; else try to edit
        // with static mechanisms
        Object value = getValue(node, actionContext);
        if (value instanceof RuntimeValue) {
            // A runtime value carries its own kind, so no edit mode is passed.
            return handleRuntimeValueEdit(actionContext, node, null, (RuntimeValue) value);
        } else {
            // The type name comes from getTypeName, which returns the edit mode unless a subclass
            // derives it from the node.
            typeEditor = TypeEditorUtils.getStaticEditor(value, getTypeName(node, editMode),
                    TriState.INDETERMINATE, path);
            if (typeEditor == null) {
                //could not find a static editor
                return createValueEditErrorDialog(Constants.I18N.getString(actionContext.getLocale(), "editorNotFoundForType",
                        new Object[]{"static " + value.getClass().getName()}));
            } else {
                return editStaticValue(actionContext, node, value);
            }
        }
    }

    protected String getTypeName(T node, String editMode) {
        return editMode;
    }

    protected abstract Object getValue(T node, ComponentContext componentContext);


    /**
     * Display the static editor framework for this type, and initialize with the
     * given <b>renderedValue</b>.
     *
     * @param actionContext the context of the user action that can modify this method
     * @param node          the node being edited
     * @param renderedValue the value to be rendered inside the static editor; may be null
     * @return the HTML contents that should be routed back to the user
     */
    protected String editStaticValue(@SuppressWarnings("NullableProblems") @NotNull ActionContext actionContext,
                                     @SuppressWarnings("NullableProblems") @NotNull T node, @Nullable Object renderedValue) {
        // Without metadata the editor is given a null module.
        Module currentModule = null;
        if (metaData != null)
            currentModule = metaData.getModule();
        //get the static editor
        typeEditor = getStaticEditor(renderedValue, actionContext);

        //render inside static value editor for given renderedValue
        typeEditor.setRenderData(actionContext, renderedValue, currentModule);

        //now ask static to render its content
        return setupTypeEditor(actionContext, node, null);
    }

    /**
     * Returns the static editor to use for the given value; by default the
     * currently selected type editor.
     *
     * @param valueToRender    the value to be edited, may be null
     * @param componentContext the current component context
     * @return the static type editor
     */
    protected TypeEditor getStaticEditor(@Nullable Object valueToRender, ComponentContext componentContext) {
        // Subclasses may choose an editor from the value. This default ignores it and reuses the
        // field last set by handleEdit.
        return typeEditor;
    }
}
