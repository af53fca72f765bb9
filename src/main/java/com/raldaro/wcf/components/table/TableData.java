package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Holds the content and display state of one table: the body wrapped as BodyRow objects, headers,
 * footers, group headers, caption, filter, sort and selection settings.
 */
public class TableData
{
    /**
     * The data points that represent the caption that will be displayed when the table data values
     * are displayed in one of DPBC's components that shows a table (such as the Table Component,
     * the Editable List Component, etc.)  If caption is null, the Component can either still create
     * a caption or not display a caption, depending on its needs.
     */
    private DataPoint caption;

    /**
     * The BodyRows, containing the data points that represent the individual rows and columns that
     * will be displayed when the table data values are displayed in one of DPBC's components that
     * shows a table (such as the Table Component, the Editable List Component, etc.)
     */
    private BodyRow[] body;

    /**
     * A RuntimeValueException that occurred during the Table component's originating value's
     * runtime or its get data method.
     */
    private RuntimeValueException exception;

    /**
     * The raw value 
     */
    private Object rows;

    /**
     * When using Table as a selection component, and the table has a column of checkboxes allowing
     * a row to be selected, the showAllSelectorLabel is the title that is displayed at the top of
     * that column. (When null, it is not displayed)
     */
    private DataPoint showAllSelectorLabel;

    /**
     * See {@link com.raldaro.wcf.core.component.DataReference}.
     */
    private Map<String, Object> contextValues;

    /**
     * When using DPBC's "MultiRuntimeValue"'s value binding, containing the set of values that
     * should be selected
     */
    private List<?> multipleSelectionRows;

    /**
     * True if the selection controls (radio buttons or checkboxes) should submit the form (so that
     * the batch processing can take place).
     */
    private boolean multipleSelectionBatchSelect;

    /**
     * The caption for the Batch Submission button that should appear under a table's selection
     * column.
     */
    private DataPoint multipleSelectionBatchButton;

    /**
     * For DPBC's table components, when a grouped column header is desired, the array of groupHeader
     * within the table data contain the set of labels that should be inserted above the data table
     * headers in the table.  These headings should be centered over the table columns starting
     * with the first column.
     *
     * The "numColumns" value points to the number of columns (including hidden columns) that are
     * included underneath this group header.
     */
    private GroupHeader[] groupHeaders;

    /**
     * The set of table headers.  This should be a one-to-one mapping to the table's columns.  If
     * null, then no headers are displayed.
     */
    private DataPoint[] headers;

    /**
     * The set of table footers.  This should be a one-to-one mapping to the table's columns.  If
     * null, then no footers are displayed.
     */
    private DataPoint[] footers;

    /**
     * Marker for "no column". filterColumn and sortedColumn start with it, so filtering and
     * sorting are off until a column is set.
     */
    public static final int NO_COLUMN = -1;

    /**
     * If the Table has been told to filter on a column, the number of the columns (starting from
     * zero at the leftmost) is here.  Zero indicates the "show all" option; a value of '-1'
     * indicates filtering has not been turned on.
     */
    private int filterColumn = NO_COLUMN;

    /**
     * If filterColumn is active, this is the number of characters to use in the text inputs.
     */
    protected int filterInputSize;

    /**
     * If the Table has been told to sorting a column, the number of the columns (starting from
     * zero at the leftmost) is here.  A value of '-1' indicates sorting has not been turned on.
     */
    private int sortedColumn = NO_COLUMN;

    /**
     * If sortedColumn is active, this is indicates whether the rows should be sorted in an
     * ascending direction (A - Z, lowest values first).
     */
    private boolean sortedAscending = true;

    /**
     * If sortedColumn is active, this is indicates whether the rows should be sorted in a reverse
     * sorted order.
     */
    private boolean sortedReversed;

    /**
     * If sortedColumn is active, this is a Comparator object that has been specified for the
     * column.  If null, the the standard Comparator class should be used.
     */
    private Comparator<?>[] sortOrders;

    /**
     * Only the binding constructor sets dataBinding. It stays null for tables built from arrays.
     */
    private TableDataBinding dataBinding;
    /**
     * Outer list is indexed by column and grows by one entry per setCells call.
     */
    private List<List<Cell>> cells = new ArrayList<List<Cell>>();

    /**
     * setBody must run before setGroupHeaders, because a default group header takes its width from
     * the first body row.
     */
    public TableData(DataPoint[][] body, DataPoint[] headers, DataPoint[] footers,
                     GroupHeader[] groupHeaders, DataPoint caption)
    {
        setBody(body);
        this.headers = headers;
        this.footers = footers;
        setGroupHeaders(groupHeaders, true);
        this.caption = caption;
    }

    /**
     * dataBinding is assigned before fillDataTable, so the binding sees it through getDataBinding.
     * All other state comes from the binding.
     */
    public TableData(ComponentContext componentContext, TableDataBinding dataBinding)
            throws RuntimeValueException
    {
        this.dataBinding = dataBinding;
        dataBinding.fillDataTable(this, componentContext);
    }

    /**
     * Wraps every raw value in a SimpleDataPoint. A null row stays null in the converted body, and
     * null headers, footers or caption leave those fields unset.
     */
    public TableData(Object[][] body, Object[] headers, Object[] footers, GroupHeader[] groupHeaders,
                     String caption, boolean createGroupHeader)
    {
        if (body != null)
        {
            DataPoint[][] newBody = new DataPoint[body.length][];
            for (int row = 0; row < body.length; row++)
            {
                Object[] oldRow = body[row];
                if (oldRow != null)
                {
                    newBody[row] = new DataPoint[oldRow.length];
                    DataPoint[] newRow = newBody[row];
                    for (int col = 0; col < oldRow.length; col++)
                        newRow[col] = new SimpleDataPoint(oldRow[col]);
                }
            }
            // Body is set before the group headers for the same reason as in the DataPoint
            // constructor.
            setBody(newBody);
        }

        if (headers != null)
        {
            this.headers = new DataPoint[headers.length];
            for (int row = 0; row < headers.length; row++)
                this.headers[row] = new SimpleDataPoint(headers[row]);
        }

        if (footers != null)
        {
            this.footers = new DataPoint[footers.length];
            for (int row = 0; row < footers.length; row++)
                this.footers[row] = new SimpleDataPoint(footers[row]);
        }

        if (caption != null)
            this.caption = new SimpleDataPoint(caption);

        // Runs last so that createGroupHeader can size its default from the converted body.
        setGroupHeaders(groupHeaders, createGroupHeader);
    }

    public BodyRow[] getBody()
    {
        return body;
    }

    /**
     * Row numbers are the array indexes. For example, body[2] becomes BodyRow 2. A null argument
     * clears the body. Group headers are not recalculated here.
     */
    public void setBody(DataPoint[][] body)
    {
        if (body == null)
        {
            this.body = null;
            return;
        }

        this.body = new BodyRow[body.length];
        for (int i = 0; i < body.length; i++)
            this.body[i] = new BodyRow(i, body[i]);
    }

    public boolean isMultipleSelectionBatchSelect()
    {
        return multipleSelectionBatchSelect;
    }

    public void setMultipleSelectionBatchSelect(boolean multipleSelectionBatchSelect)
    {
        this.multipleSelectionBatchSelect = multipleSelectionBatchSelect;
    }

    public DataPoint getMultipleSelectionBatchButton()
    {
        return multipleSelectionBatchButton;
    }

    public void setMultipleSelectionBatchButton(DataPoint multipleSelectionBatchButton)
    {
        this.multipleSelectionBatchButton = multipleSelectionBatchButton;
    }

    public TableDataBinding getDataBinding()
    {
        return dataBinding;
    }

    public DataPoint[] getHeaders()
    {
        return headers;
    }

    public void setHeaders(DataPoint[] headers)
    {
        this.headers = headers;
    }

    public DataPoint[] getFooters()
    {
        return footers;
    }

    public void setFooters(DataPoint[] footers)
    {
        this.footers = footers;
    }

    public GroupHeader[] getGroupHeaders()
    {
        return groupHeaders;
    }

    /**
     * Example: if the first body row has 5 columns and no headers are given, this creates one
     * GroupHeader(5, null). The null argument picks the DataPoint constructor, so the label is
     * null. An empty or null body gives no default.
     */
    public void setGroupHeaders(GroupHeader[] groupHeaders, boolean createIfMissing)
    {
        // If the group header wasn't provided, create an empty one spanning all columns of the
        // first body row.
        if (createIfMissing && groupHeaders == null && body != null && body.length > 0
                && body[0].getColumns() != null)
            this.groupHeaders = new GroupHeader[]{new GroupHeader(body[0].getColumns().length,
                    null)};
        else
            this.groupHeaders = groupHeaders;
    }

    public DataPoint getCaption()
    {
        return caption;
    }

    public void setCaption(DataPoint caption)
    {
        this.caption = caption;
    }

    public Object getRows()
    {
        return rows;
    }

    public void setRows(Object rows)
    {
        this.rows = rows;
    }

    /**
     * Appends instead of replacing, so the order of calls fixes the column index used by getCells.
     */
    public void setCells(List<Cell> cells)
    {
        this.cells.add(cells);
    }

    /**
     * A column past the last added list returns null. A negative column reaches List.get and
     * throws IndexOutOfBoundsException.
     */
    public List<Cell> getCells(int column)
    {
        if (cells.size() <= column)
            return null;

        return cells.get(column);
    }

    public DataPoint getShowAllSelectorLabel()
    {
        return showAllSelectorLabel;
    }

    public void setShowAllSelectorLabel(DataPoint showAllSelectorLabel)
    {
        this.showAllSelectorLabel = showAllSelectorLabel;
    }

    public Map<String, Object> getContextValues()
    {
        return contextValues;
    }

    public void setContextValues(Map<String, Object> contextValues)
    {
        this.contextValues = contextValues;
    }

    public List<?> getMultipleSelectionRows()
    {
        return multipleSelectionRows;
    }

    public void setMultipleSelectionRows(List<?> multiSelectionRows)
    {
        multipleSelectionRows = multiSelectionRows;
    }

    /**
     * Caption is compared only for being null or not. Headers, footers, group headers and each
     * body row go through rowsEquals.
     */
    public boolean equals(Object rhsObj)
    {
        if (!(rhsObj instanceof TableData))
            return false;

        TableData rhs = (TableData) rhsObj;

        if (((caption == null) != (rhs.caption == null)))
            return false;
        if (!rowsEquals(headers, rhs.headers))
            return false;
        if (!rowsEquals(footers, rhs.footers))
            return false;
        if (!rowsEquals(groupHeaders, rhs.groupHeaders))
            return false;

        if ((body == null) != (rhs.body == null))
            return false;
        // Both bodies are null at this point, and the other fields have already matched.
        if (body == null)
            return true;
        if (body.length != rhs.body.length)
            return false;
        for (int i = 0; i < body.length; i++)
            if (!rowsEquals(body[i].getColumns(), rhs.body[i].getColumns()))
                return false;

        return true;
    }

    public int hashCode()
    {
        int result;
        result = (caption != null ? 1 : 0);
        result = 31 * result + (body != null ? body.length : 0);
        result = 31 * result + (groupHeaders != null ? Arrays.hashCode(groupHeaders) : 0);
        result = 31 * result + (headers != null ? headers.length : 0);
        result = 31 * result + (footers != null ? footers.length : 0);
        return result;
    }

    /**
     * Arrays match when both are null, or when they have the same length and agree on which slots
     * are null. The check stops at the first slot where both are null. Values themselves are not
     * compared.
     */
    private static boolean rowsEquals(DataPoint[] lhs, DataPoint[] rhs)
    {
        if ((lhs == null) != (rhs == null))
            return false;
        if (lhs == null)
            return true;
        if (lhs.length != rhs.length)
            return false;
        for (int i = 0; i < lhs.length; i++)
        {
            if ((lhs[i] == null) != (rhs[i] == null))
                return false;
            if (lhs[i] == null)
                break;
        }

        return true;
    }

    /**
     * Every lhs element must be non-null, because equals is called on it. Matching follows
     * GroupHeader.equals.
     */
    private static boolean rowsEquals(GroupHeader[] lhs, GroupHeader[] rhs)
    {
        if ((lhs == null) != (rhs == null))
            return false;
        if (lhs == null)
            return true;
        if (lhs.length != rhs.length)
            return false;
        for (int i = 0; i < lhs.length; i++)
        {
            if (!lhs[i].equals(rhs[i]))
                return false;
        }

        return true;
    }

    public void setFilterColumn(int columnNum)
    {
        this.filterColumn = columnNum;
    }

    public int getFilterColumn()
    {
        return filterColumn;
    }

    public void setFilterInputSize(int size)
    {
        this.filterInputSize = size;
    }

    public int getFilterInputSize()
    {
        return filterInputSize;
    }

    /**
     * Sets column, direction and reversal together so they cannot get out of step.
     */
    public void setSortedOrder(int columnNum, boolean ascending, boolean reversed)
    {
        sortedColumn = columnNum;
        sortedAscending = ascending;
        sortedReversed = reversed;
    }

    public int getSortedColumn()
    {
        return sortedColumn;
    }

    public boolean isSortedAscending()
    {
        return sortedAscending;
    }

    public boolean isSortedReversed()
    {
        return sortedReversed;
    }

    /**
     * The comparator array is sized once from the headers at the first call and is never resized.
     * Example: with 4 headers, columns 0 to 3 are accepted and 4 throws. A negative column throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setColumnSortOrder(int columnNum, Comparator<?> comparator)
            throws RuntimeValueException
    {
        if (sortOrders == null)
        {
            // Headers must be set first, since their count fixes how many columns can have a
            // comparator.
            if (headers == null)
                throw new RuntimeValueException("Trying to set the sortOrders "
                        + "without first setting the headers.");
            sortOrders = new Comparator[headers.length];
        }
        if (columnNum >= sortOrders.length)
            throw new RuntimeValueException("Trying to set a sortOrder on column " + columnNum
                    + " when there aren't that many headers.");
        sortOrders[columnNum] = comparator;
    }

    /**
     * Returns null when no comparator was set or the column is beyond the array.
     */
    Comparator<?> getColumnSortOrder(int columnNum)
    {
        if (sortOrders == null || sortOrders.length <= columnNum)
            return null;
        return sortOrders[columnNum];
    }

    RuntimeValueException getException()
    {
        return exception;
    }

    public void setException(RuntimeValueException exception)
    {
        this.exception = exception;
    }

    /**
     * One body row with the index it had when passed to setBody. included is '\0' until set, and
     * is otherwise meant to hold one of the INCLUDE_ constants.
     */
    public static class BodyRow
    {
        /* Package Protected */
        protected int rowNum;
        /* Package Protected */
        protected DataPoint[] columns;
        /* Package Protected */
        char included;

        public static final char INCLUDE_YES = 'Y';
        public static final char INCLUDE_NO = 'N';
        public static final char INCLUDE_STOP = 'S';

        public BodyRow(int rowNum, DataPoint[] columns)
        {
            this.rowNum = rowNum;
            this.columns = columns;
        }

        public DataPoint[] getColumns()
        {
            return columns;
        }

        public DataPoint getColumn(int i)
                throws RuntimeValueException
        {
            // Valid range is 0 to columns.length - 1. Anything else gives a RuntimeValueException
            // instead of an array error.
            if (i < 0 || i > this.columns.length - 1)
                throw new RuntimeValueException("Accessing invalid column #" + i + " of a BodyRow.");
            return columns[i];
        }

        /* Package Protected */
        void setColumn(int i, DataPoint dp)
        {
            // No range check here, unlike getColumn. An out-of-range index throws
            // ArrayIndexOutOfBoundsException.
            columns[i] = dp;
        }

        public int getRowNum()
        {
            return rowNum;
        }

        public char getIncluded()
        {
            return included;
        }

        public void setIncluded(char included)
        {
            this.included = included;
        }
    }

    /**
     * A label placed above a run of numColumns table columns, hidden columns included.
     */
    public static class GroupHeader
    {
        private int numColumns;
        private DataPoint headerDP;

        public GroupHeader(int numColumns, DataPoint headerDP)
        {
            this.numColumns = numColumns;
            this.headerDP = headerDP;
        }

        /**
         * Always wraps the value in a SimpleDataPoint, so headerDP is never null through this
         * constructor.
         */
        public GroupHeader(int numColumns, Object headerObj)
        {
            this.numColumns = numColumns;
            this.headerDP = new SimpleDataPoint(headerObj);
        }

        public DataPoint getHeader()
        {
            return headerDP;
        }

        public int getNumColumns()
        {
            return numColumns;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupHeader gh = (GroupHeader) o;

            // Equality depends only on the column span. The label is not compared.
            if (numColumns != gh.numColumns) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            return numColumns;
        }
    }
}
