package com.raldaro.wcf.portal.editors.inputseditor;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.type.DataObjectTypeEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table of typed inputs and their values, the value column with an edit icon on each row.
 */
public class InputsEditorTable extends Table {
    private static final String[] COLUMNS = {"name", "value"};

    private final InputsModel model = new InputsModel();
    @Nullable
    private Module module;

    public InputsEditorTable(@NotNull String parentPath, @NotNull String id) {
        super(parentPath, id);
        TableState state = getTableState();
        state.setModel(model);
        state.setSortable(false);
        setColumnCellRenderer(1, new EditCellRenderer());
    }

    /**
     * Shows the inputs with their values (the map is shared: a changed value shows at the next render).
     */
    public void setInputs(@NotNull Iterable<? extends TypedInput> inputs, @NotNull Map<String, Object> values, @Nullable Module module) {
        this.module = module;
        model.inputs.clear();
        for (TypedInput input : inputs) {
            model.inputs.add(input);
        }
        model.values = values;
    }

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
        TypedInput input = model.inputs.get(row);
        return DataObjectTypeEditor.class.equals(TypeEditorUtils.getEditorClass(input.getValueType()));
    }

    private static class InputsModel extends SimplifiedAbstractTableModel {
        private final List<TypedInput> inputs = new ArrayList<TypedInput>();
        private Map<String, Object> values;

        InputsModel() {
            super(COLUMNS, Constants.I18N);
        }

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
            return inputs.indexOf(row);
        }

        @Override
        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
            TypedInput input = inputs.get(row);
            return column == 0 ? input.getName() : values.get(input.getName());
        }
    }
}
