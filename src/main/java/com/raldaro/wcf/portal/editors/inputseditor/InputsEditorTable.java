/*
 * Lists typed inputs by name next to their current values, taken from a map shared with the
 * caller, and lets each value be edited in the dialog of a type editor. The edit icon leads to
 * processShowEditOptions, which has ValueHandler build a popup menu for that row's input. An
 * option leads to processEdit, which remembers the input and opens the editor dialog. The dialog's
 * save validates the edited value and writes it into the shared map under the input's name.
 * setInputs must run before rendering or any action, since the value map stays null until then.
 */
package com.raldaro.wcf.portal.editors.inputseditor;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractTypeEditorHandler;
import com.raldaro.wcf.portal.editors.type.DataObjectTypeEditor;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.PopupMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table of typed inputs and their values, the value column with an edit icon on each row.
 */
public class InputsEditorTable extends Table {
    /**
     * Column keys handed to the model with the I18N bundle; index 0 is the name and index 1 the
     * value, as getValueAt and the renderer set in the constructor expect.
     */
    private static final String[] COLUMNS = {"name", "value"};

    private final InputsModel model = new InputsModel();
    /**
     * Reached through getComponent by its id, so that the dialog's actions, such as save, find it.
     */
    private final ValueHandler handler = new ValueHandler();
    @Nullable
    private Module module;

    public InputsEditorTable(@NotNull String parentPath, @NotNull String id) {
        super(parentPath, id);
        TableState state = getTableState();
        state.setModel(model);
        // With sorting off, rows keep the order of the inputs given to setInputs.
        state.setSortable(false);
        // Only the value column, index 1, is drawn with the edit renderer.
        setColumnCellRenderer(1, new EditCellRenderer());
    }

    /**
     * Shows the inputs with their values (the map is shared: a changed value shows at the next render).
     */
    public void setInputs(@NotNull Iterable<? extends TypedInput> inputs, @NotNull Map<String, Object> values, @Nullable Module module) {
        this.module = module;
        // The old rows are cleared first, so each call replaces the list rather than adding to it.
        model.inputs.clear();
        for (TypedInput input : inputs) {
            model.inputs.add(input);
        }
        // The map is kept by reference, not copied, so processSave writes straight into the
        // caller's map.
        model.values = values;
    }

    /**
     * True when there are no inputs, whatever the value map holds.
     */
    public boolean isEmpty() {
        return model.inputs.isEmpty();
    }

    @Nullable
    public Module getModule() {
        return module;
    }

    /**
     * The value of a row is edited in place when its type is edited by the type selector.
     */
    public boolean useInlineEditor(int row, int column) {
        // The row indexes model.inputs directly; a row outside it throws
        // IndexOutOfBoundsException.
        TypedInput input = model.inputs.get(row);
        return DataObjectTypeEditor.class.equals(TypeEditorUtils.getEditorClass(input.getValueType()));
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // Ids other than the handler's go to the table's own lookup.
        return handler.getId().equals(componentId) ? handler : super.getComponent(componentId);
    }

    /** The edit icon of a row (parameter "row"): its edit options, or the editor of the only one. */
    @ProcessAction("showEditOptions")
    public String processShowEditOptions(@NotNull ActionContext actionContext) throws IOException {
        // Integer.parseInt throws NumberFormatException when "row" is missing or not a number.
        return handler.showOptions(actionContext, model.inputs.get(Integer.parseInt(actionContext.getParameter("row"))));
    }

    /** An edit option of a row (parameters "row" and "mode"): the dialog with the editor of the value. */
    @ProcessAction("edit")
    public String processEdit(@NotNull ActionContext actionContext) throws IOException {
        return handler.handleEdit(actionContext, model.inputs.get(Integer.parseInt(actionContext.getParameter("row"))));
    }

    /** Edits the value of one input in the dialog of a type editor; the dialog's save gives the input its value. */
    private class ValueHandler extends AbstractTypeEditorHandler<TypedInput> {
        @Nullable
        private TypedInput input;

        ValueHandler() {
            super(InputsEditorTable.this.path, null);
        }

        String showOptions(@NotNull ActionContext actionContext, @NotNull TypedInput node) throws IOException {
            return handleEditOptions(actionContext, node);
        }

        @Override
        protected PopupMenu getEditMenu(TypedInput node, ComponentContext componentContext) {
            PopupMenu menu = new PopupMenu();
            // "Edit current setting" is offered only when the map holds a non-null value under
            // this input's name.
            if (model.values.get(node.getName()) != null) {
                menu.addMenuItem(new ActionItem(Constants.I18N, "editCurrentSetting", "edit"));
            }
            // A null option adds nothing, so the menu may end up empty.
            ActionItem staticOption = TypeEditorUtils.getStaticEditOption(node.getValueType(), null, componentContext.getLocale());
            if (staticOption != null) {
                menu.addMenuItem(staticOption);
            }
            return menu;
        }

        @Override
        protected String handleEdit(@NotNull ActionContext actionContext, @NotNull TypedInput node, @NotNull String editMode) {
            // Remembered so that processSave knows which input the edited value belongs to.
            input = node;
            // The "static" mode is swapped for the name of the value type before reaching the base
            // class; any other mode passes unchanged.
            return "static".equals(editMode) ? super.handleEdit(actionContext, node, node.getValueType().getName())
                    : super.handleEdit(actionContext, node, editMode);
        }

        @Override
        protected String getTypeName(TypedInput node, String editMode) {
            // The edit mode is ignored: the type is always the input's value type.
            return node.getValueType().getName();
        }

        @Override
        protected Object getValue(TypedInput node, ComponentContext componentContext) {
            // Null when the map has no value under the input's name.
            return model.values.get(node.getName());
        }

        @Override
        protected String getEditDialogTitleSuffix(TypedInput node, ComponentContext componentContext) {
            return node.getName();
        }

        @Override
        @NotNull
        protected Type getNodeType(TypedInput node, ComponentContext componentContext) {
            return node.getValueType();
        }

        /** The dialog's form: the edited value becomes the input's value. */
        @ProcessAction("save")
        public String processSave(@NotNull ActionContext actionContext) {
            LogBuffer log = new LogBuffer();
            typeEditor.validate(actionContext, log);
            // On validation errors, the errors go to the action context and null is returned in
            // place of a path, so the value is not stored.
            if (log.hasErrors()) {
                actionContext.getErrors().addAll(log.getErrors());
                return null;
            }
            // Replaces any earlier value under the same name; the table shows it at its next
            // render.
            model.values.put(input.getName(), typeEditor.getValue(actionContext));
            return InputsEditorTable.this.path;
        }
    }

    private static class InputsModel extends SimplifiedAbstractTableModel {
        private final List<TypedInput> inputs = new ArrayList<TypedInput>();
        private Map<String, Object> values;

        InputsModel() {
            super(COLUMNS, Constants.I18N);
        }

        /**
         * Left empty because rows change only through setInputs.
         */
        @Override
        public void refresh(@NotNull ComponentContext componentContext) {
        }

        @Override
        public int getRowCount(@NotNull ComponentContext componentContext) {
            return inputs.size();
        }

        @Override
        public Object getRowAt(int row) {
            return inputs.get(row);
        }

        @Override
        public int getRowIndexOf(@NotNull Object row) {
            // Uses equals on the inputs; -1 when the row is not one of them.
            return inputs.indexOf(row);
        }

        @Override
        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
            TypedInput input = inputs.get(row);
            // Column 0 gives the name; any other column gives the value from the shared map, null
            // when unset.
            return column == 0 ? input.getName() : values.get(input.getName());
        }
    }
}
