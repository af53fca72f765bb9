/*
 * Holds the fixed cells of one table column and copies their values into a shared table grid.
 * setDataBinding builds or updates the cells from a configuration list by position.
 * fillTableColumn later writes each cell's data point into one column of the grid for a given
 * context and time range. getRowsCount reports how many rows the cells take up.
 */
package com.raldaro.wcf.components.table.cell;

import com.raldaro.wcf.components.table.Cell;
import com.raldaro.wcf.components.table.TableDataBindingColumn;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CellTableDataBindingColumn implements TableDataBindingColumn {

    private static final Log LOG = LogFactory.getLog(CellTableDataBindingColumn.class);

    /**
     * Row index equals list index. Entries may be null where getCell padded a gap, and readers
     * treat such entries as empty.
     */
    private List<Cell> rows = new ArrayList<Cell>();

    /**
     * Cells are matched to config entries by position through getCell, so a second call updates
     * existing cells instead of adding new ones. Value and id are overwritten only when set in the
     * entry, while selectable is always reassigned.
     */
    public void setDataBinding(ConfigDataObject column) {
    List<ConfigDataObject> cellsList = column.getList("cells");
      for (int i = 0; i < cellsList.size(); i++) {
          ConfigDataObject cellDO = cellsList.get(i);

          final Cell cell = getCell(i);
          if (cellDO.isSet("value")) {
              cell.setValue((RuntimeValue) cellDO.get("value"));
          }

          if (cellDO.isSet("id")) {
              cell.setId(cellDO.getString("id"));
          }

          cell.setSelectable(cellDO.getBoolean("selectable"));
      }
    }

    /**
     * Returns the cell at the given index, creating it (and padding any gap with nulls) when missing.
     */
    private Cell getCell(int index) {
    final Cell cell;
    if (rows.size() <= index) {
      for (int i=rows.size(); i<index; i++) {
        rows.add(null);
      }
      cell = new Cell();
      rows.add(cell);
    } else {
      cell = rows.get(index);
    }

    return cell;
    }

    /**
     * Counts cells, including null padding entries, not the rows of the grid that fillTableColumn
     * writes.
     */
    @Override
    public int getRowsCount(ComponentContext componentContext, TimeRange timeRange) {
        return rows.size();
    }

    /**
     * Requires myData to have at least rows.size() rows, or the first loop indexes past the end.
     * For example, with 3 cells and 5 grid rows, rows 0 to 2 get cell data points and rows 3 and 4
     * get an empty-string point.
     */
    @Override
    public void fillTableColumn(ComponentContext componentContext, DataPoint[][] myData, int col, TimeRange timeRange) {
        int row = 0;
        for (; row < rows.size(); row++) {
            Cell cell = rows.get(row);
            DataPoint valueDataPoint;
            // Missing cells and cells with no value both become the shared NULL_VALUE point rather
            // than an empty string.
            if (cell != null && cell.getValue() != null) {
                valueDataPoint = cell.getValue().getDataPoint(componentContext, timeRange);
            } else {
                LOG.debug("null value at column = " + col + ", row = " + row);
                valueDataPoint = SimpleDataPoint.NULL_VALUE;
            }

            myData[row][col] = valueDataPoint;
        }

        // remaining rows of the table get empty values
        for (; row < myData.length; row++) {
            myData[row][col] = new SimpleDataPoint("");
        }
    }

    /**
     * Returns the live list, so changes made by callers affect later fills and counts.
     */
    public List<Cell> getRows() {
      return rows;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        for (int i=0; i<rows.size(); i++) {
            sb.append("\trow[").append(i).append("]: ");
            Cell cell = rows.get(i);

            if (cell == null) {
              sb.append("null\n");
            } else {
                sb.append("value: ").append(cell.getValue());
                if (cell.getId() != null) {
                  sb.append("id: ").append(cell.getId());
                }
                sb.append("selectable: ").append(cell.isSelectable());
            }

            sb.append('\n');
        }

        // The builder is empty only when there are no rows, because every row appends at least its
        // prefix.
        if (sb.length() == 0) {
            sb.append("\tNo bindings for this column\n");
        }

        return sb.toString();
    }

}
