/*
 * Shows the registered data types that the optional filter accepts in a sortable, filterable
 * table, and tracks which type the user picked. The private model loads the types from every
 * registry namespace when the selector is built and again on refresh. The table shows these rows
 * sorted and filtered. getSelectedType reads the table's selection back through the shown model.
 * setSelectedType does the reverse, and processValidate uses getSelectedType to decide whether the
 * selector must be shown again.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.SimpleContainer;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user pick a data type from a filterable table of the registered types (those the filter accepts).
 */
public class TypeSelector extends SimpleContainer {
    private static final String[] COLUMNS = {"name", "namespace"};

    private final LargeDataTable table;
    private final TypesModel model;
    @Nullable
    private Type selectedType;

    /**
     * The type list is loaded once, here in the model's constructor, before the table gets the
     * model. Sort column 0 orders the rows by display name, and filtering is enabled before the
     * filtering configuration is checked.
     */
    public TypeSelector(@NotNull String parentPath, @Nullable Filter<Type> filter) {
        super("typeSelector", parentPath);
        model = new TypesModel(filter);
        table = new LargeDataTable(path, "types");
        LargeDataTableState tableState = table.getTableState();
        tableState.setModel(model);
        tableState.setSortColumn(0);
        tableState.enabledFiltering();
        table.checkFilteringConfig();
        addComponent(table);
    }

    @NotNull
    public LargeDataTable getTable() {
        return table;
    }

    /**
     * The type of the selected row, else the type last set.
     */
    @Nullable
    public Type getSelectedType() {
        // The selection indexes the rows as shown (sorted, filtered).
        TableModel shown = table.getTableState().getModel();
        // When the index is missing or out of range, selectedType keeps its last value, so a type
        // set through setSelectedType is still returned when it has no row.
        Integer index = table.getTableState().getTableSelectionModel().getSelectionIndex(null);
        if (index != null && index >= 0 && index < model.types.size()) {
            selectedType = (Type) shown.getRowAt(index);
        }
        return selectedType;
    }

    /**
     * Selects the type's row in the table (none when the type is null or not listed).
     */
    public void setSelectedType(@Nullable Type type, @NotNull ComponentContext componentContext) {
        // The selection is cleared first so that no earlier row stays selected. The row is then
        // looked up in the shown (sorted, filtered) model, so a type that is filtered out or not
        // listed selects nothing, while selectedType still holds it.
        selectedType = type;
        LargeDataTableState tableState = table.getTableState();
        tableState.getTableSelectionModel().clearSelection();
        int index = type == null ? -1 : table.getTableState().getModel().getRowIndexOf(type);
        if (index >= 0) {
            tableState.getTableSelectionModel().setSelectionIndex(index, componentContext);
        }
    }

    public void clearFilterModel() {
        FilterModel filterModel = table.getTableState().getFilterModel();
        if (filterModel != null) {
            filterModel.clearFilter();
        }
    }

    /**
     * Returns null once a type is selected, else the selector's path, to be shown again.
     */
    @Nullable
    public String processValidate(@NotNull ActionContext actionContext) {
        // Calling getSelectedType also refreshes selectedType from the table's current selection.
        return getSelectedType() == null ? path : null;
    }

    @Nullable
    public FilterForm getFilterForm() {
        return table.getFilterForm();
    }

    /**
     * Rows are the Type objects themselves. The column keys "name" and "namespace" go to the
     * superclass together with Constants.I18N.
     */
    private static class TypesModel extends SimplifiedAbstractTableModel {
        @Nullable
        private final Filter<Type> filter;
        private final List<Type> types = new ArrayList<Type>();

        TypesModel(@Nullable Filter<Type> filter) {
            super(COLUMNS, Constants.I18N);
            this.filter = filter;
            load();
        }

        /**
         * Clears and rebuilds the list, so repeated refreshes do not duplicate rows. Rows follow
         * the registry's namespace order, then each namespace's type order. A null filter keeps
         * every type.
         */
        private void load() {
            types.clear();
            for (Namespace namespace : TypeRegistry.getNamespaces()) {
                for (Type type : namespace.getTypes()) {
                    if (filter == null || filter.accept(type)) {
                        types.add(type);
                    }
                }
            }
        }

        @Override
        public void refresh(@NotNull ComponentContext componentContext) {
            load();
        }

        @Override
        public int getRowCount(@NotNull ComponentContext componentContext) {
            return types.size();
        }

        @Override
        public Object getRowAt(int row) {
            return types.get(row);
        }

        @Override
        public int getRowIndexOf(@NotNull Object row) {
            // Finds the row with List.indexOf, so it depends on Type.equals and returns -1 when
            // the type is absent.
            return types.indexOf(row);
        }

        @Override
        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
            Type type = types.get(row);
            // Column 0 is the type's display name in the request locale. Any other column gives
            // the type's namespace.
            return column == 0 ? TypeUtils.getTypeDisplayName(type, componentContext.getLocale()) : type.getNamespace();
        }
    }
}
