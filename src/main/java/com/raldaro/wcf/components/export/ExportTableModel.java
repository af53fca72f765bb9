package com.raldaro.wcf.components.export;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromView;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The table of an export view. Its rows are the value of the configuration's 'rows' expression (a
 * list, or one data object); its columns are the configuration's 'columns', each with an 'id' and
 * a 'value' expression evaluated with the row in the context as "currentRow". A set
 * 'auditMessage' makes each export write an audit entry with that message.
 */
public class ExportTableModel extends SimplifiedAbstractTableModel {

    private final ExportViewComponent viewComponent;
    private final List<Object> rows = new ArrayList<Object>();

    public ExportTableModel(@NotNull ExportViewComponent viewComponent) {
        super(getColumnIds(viewComponent.getConfiguration()), null);
        this.viewComponent = viewComponent;
    }

    @NotNull
    private static String[] getColumnIds(@NotNull ConfigDataObject configuration) {
        List<ConfigDataObject> columns = configuration.getList("columns");
        String[] ids = new String[columns.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = columns.get(i).getString("id");
        }
        return ids;
    }

    @NotNull
    private ConfigDataObject getColumn(int column) {
        return viewComponent.getConfiguration().<ConfigDataObject>getList("columns").get(column);
    }

    public void refresh(@NotNull ComponentContext componentContext) throws TableModelException {
        rows.clear();
        RuntimeValue rowsRV = (RuntimeValue) viewComponent.getConfiguration().get("rows");
        if (rowsRV == null) {
            return;
        }
        try {
            Object value = rowsRV.getValue(componentContext);
            if (value instanceof List) {
                rows.addAll((List<?>) value);
            } else if (value != null) {
                rows.add(value);
            }
        } catch (RuntimeValueException e) {
            throw new TableModelException(e);
        }
    }

    public int getRowCount(@NotNull ComponentContext componentContext) {
        return rows.size();
    }

    public Object getRowAt(int row) {
        return rows.get(row);
    }

    public int getRowIndexOf(@NotNull Object row) {
        return rows.indexOf(row);
    }

    /** The rendered value of a cell. */
    public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
        return getDataPoint(componentContext, row, column);
    }

    /** The plain value of a cell, which the XML export writes; null when it cannot be evaluated. */
    @Override
    @Nullable
    public Object getValueForSortingAt(@NotNull ComponentContext componentContext, int row, int column) {
        DataPoint dataPoint = getDataPoint(componentContext, row, column);
        return dataPoint.getException() != null ? null : dataPoint.getValue(componentContext);
    }

    @NotNull
    private DataPoint getDataPoint(@NotNull ComponentContext componentContext, int row, int column) {
        RuntimeValue valueRV = (RuntimeValue) getColumn(column).get("value");
        componentContext.getContext().put("currentRow", rows.get(row));
        return valueRV.getDataPoint(componentContext);
    }

    /** The id of a column, the name of its element in the export. */
    public String getColumnId(@NotNull ComponentContext componentContext, int column) {
        return getColumn(column).getString("id");
    }

    /** The type of the rows, the name of a row's element in the export. */
    public Type getRowsType(@NotNull ComponentContext componentContext) {
        Type type = getType(componentContext, (RuntimeValue) viewComponent.getConfiguration().get("rows"));
        if (type == null && !rows.isEmpty() && rows.get(0) instanceof DataObject) {
            type = ((DataObject) rows.get(0)).getType();
        }
        return type;
    }

    /** The type of a column's values. */
    public Type getTypeForColumn(@NotNull ComponentContext componentContext, int column) {
        return getType(componentContext, (RuntimeValue) getColumn(column).get("value"));
    }

    @Nullable
    private Type getType(@NotNull ComponentContext componentContext, @Nullable RuntimeValue rv) {
        if (rv == null) {
            return null;
        }
        ValueMetaData metaData = rv.getMetaData(componentContext, new ProviderFromView(viewComponent.getView()), false);
        return metaData == null ? null : metaData.getDataObjectType();
    }

    /** Whether the history samples of the metric column are exported. */
    public boolean shouldExportMetricDetails(@NotNull String columnId) {
        for (ConfigDataObject column : viewComponent.getConfiguration().<ConfigDataObject>getList("columns")) {
            if (columnId.equals(column.getString("id"))) {
                return column.getBoolean("exportMetricDetails");
            }
        }
        return false;
    }

    /** Where the exported metric details go; null when the configuration sets none. */
    @Nullable
    public MetricDetailExportPolicy getMetricDetailExportPolicy() {
        String policy = viewComponent.getConfiguration().getEnumValue("metricDetailExportPolicy");
        return policy == null ? null : MetricDetailExportPolicy.valueOf(policy);
    }

    public boolean isAuditEnabled() {
        return viewComponent.getConfiguration().isSet("auditMessage");
    }

    /** The audit message, evaluated in the context. */
    public String getAuditMessage(@NotNull ComponentContext componentContext) {
        RuntimeValue message = (RuntimeValue) viewComponent.getConfiguration().get("auditMessage");
        return message == null ? null : message.getDataPoint(componentContext).getRenderedText(componentContext);
    }

    @Nullable
    public String getDescription() {
        return viewComponent.getConfiguration().getString("description");
    }

    public Object getSummaryRowValue(@NotNull ComponentContext componentContext, int column) {
        return null;
    }

    public Object getSummaryRowTooltip(@NotNull ComponentContext componentContext, int column) {
        return null;
    }

    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return null;
    }

    @NotNull
    public Set<String> getStyles(@NotNull ComponentContext componentContext, int row, int column) {
        return Collections.emptySet();
    }
}
