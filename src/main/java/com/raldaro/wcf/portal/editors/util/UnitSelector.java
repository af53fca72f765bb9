/*
 * Shows every unit known to the type registry in a sortable, filterable table and tracks which
 * unit the user picked. The private model treats each registry namespace that is a Units as a set
 * of unit groups. Each type in such a namespace is a group, and its instances are the rows.
 * getSelectedUnit maps the table's selection back through the shown model, and setSelectedUnit
 * selects the row of a given unit.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasource.units.Unit;
import com.raldaro.wcf.datasource.units.Units;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.SimpleContainer;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user pick a unit from a filterable table of the units of every unit group of the registered unit namespaces.
 */
public class UnitSelector extends SimpleContainer {
    private static final String[] COLUMNS = {"name", "group"};

    private final LargeDataTable table;
    private final UnitsModel model = new UnitsModel();
    @Nullable
    private DataObject selectedUnit;

    /**
     * The units are loaded when the model field is initialised, before this constructor gives the
     * model to the table. Sort column 0 orders the rows by unit label.
     */
    public UnitSelector(@NotNull String parentPath) {
        super("unitSelector", parentPath);
        table = new LargeDataTable(path, "units");
        LargeDataTableState tableState = table.getTableState();
        tableState.setModel(model);
        tableState.setSortColumn(0);
        tableState.enabledFiltering();
        table.checkFilteringConfig();
        addComponent(table);
    }

    /**
     * The unit of the selected row, else the unit last set.
     */
    @Nullable
    public DataObject getSelectedUnit() {
        // The selection indexes the rows as shown (sorted, filtered).
        TableModel shown = table.getTableState().getModel();
        Integer index = table.getTableState().getTableSelectionModel().getSelectionIndex(null);
        // When the index is missing or out of range, selectedUnit keeps its last value, so a unit
        // set through setSelectedUnit is still returned when it has no row.
        if (index != null && index >= 0 && index < model.units.size()) {
            selectedUnit = (DataObject) shown.getRowAt(index);
        }
        return selectedUnit;
    }

    public void setSelectedUnit(@Nullable DataObject unit, @NotNull ComponentContext componentContext) {
        // Clears the old selection, then selects the unit's row in the shown model. A null or
        // unlisted unit leaves no row selected but is still kept in selectedUnit.
        selectedUnit = unit;
        table.getTableState().getTableSelectionModel().clearSelection();
        int index = unit == null ? -1 : table.getTableState().getModel().getRowIndexOf(unit);
        if (index >= 0) {
            table.getTableState().getTableSelectionModel().setSelectionIndex(index, componentContext);
        }
    }

    private static class UnitsModel extends SimplifiedAbstractTableModel {
        private final List<DataObject> units = new ArrayList<DataObject>();

        UnitsModel() {
            super(COLUMNS, Constants.I18N);
            load();
        }

        /**
         * Only namespaces that are Units contribute rows. All instances of each group type are
         * added, so a group with no instances adds nothing. Clearing first keeps refreshes from
         * duplicating rows.
         */
        private void load() {
            units.clear();
            for (Namespace namespace : TypeRegistry.getNamespaces()) {
                if (namespace instanceof Units) {
                    for (Type group : namespace.getTypes()) {
                        units.addAll(group.getInstances());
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
            return units.size();
        }

        @Override
        public Object getRowAt(int row) {
            return units.get(row);
        }

        @Override
        public int getRowIndexOf(@NotNull Object row) {
            // Uses List.indexOf, so matching relies on the unit's equals and gives -1 when the
            // unit is absent.
            return units.indexOf(row);
        }

        @Override
        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
            DataObject unit = units.get(row);
            if (column == 0) {
                return unit.getLabel(componentContext.getLocale(), null);
            }
            // Column 0 is the unit's label in the request locale. The group column is filled only
            // for Unit instances. Other data objects show null there.
            return unit instanceof Unit ? ((Unit) unit).getUnitGroup().getName(componentContext.getLocale()) : null;
        }
    }
}
