package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A configured column of a table.
 */
public class TableColumn implements ConfigColumnDataComponent {
	/**
	 * The column index.
	 */
	private final int index;

	/**
	 * The current width.
	 */
	private String width;

    /**
     * The width used in stacking mode
     */
	@Nullable
    private String stackingWidth;

    /**
     * The height that this column adds to additional rows in stacking mode
     */
	@Nullable
    private String additionalRowStackingHeight;


    /**
	 * The current nowrap (cell).
	 */
	private Boolean cellNowrap;

	/**
	 * The current nowrap (header).
	 */
	private Boolean headerNowrap;

    private String nullRenderer;
	private String errorRenderer;

	/**
	 * The current alignment of the header.
	 */
	private Alignment headerAlignment;

	/**
	 * The current alignment of the cell.
	 */
	private Alignment cellAlignment;

	/**
	 * The current font of the header.
	 */
	private TableFont headerFont;

	/**
	 * The current font of the cells.
	 */
	private TableFont cellFont;

    /**
     * The current horizontal border state.
     */
    private boolean horizontalBorders;

    /**
     * Whether this column is visible
     */
    private Object visible = true;

    private boolean simpleFilterable = true;

    private boolean advancedFilterable = true;

    @NotNull
    private final String id;

    @Nullable
    protected ConfigColumnContainer parentColumn;

    /**
     * Columns are sortable and sort ascending unless configured otherwise.
     */
    private boolean isSortable = true;

    private SortOrder sortOrder = SortOrder.ASCENDING;

    // If this is empty, the column is sorted by it's own index.
	private int[] keyColumns;
    private final TableState tableState;

    /**
     * parentColumn is null for top-level columns. tableState is told whenever visibility changes.
     */
    public TableColumn(@NotNull final String id, final int index, @Nullable final ConfigColumnContainer parentColumn, @NotNull final TableState tableState)
	{
        this.parentColumn = parentColumn;
        this.index = index;
        this.id = id;
        this.tableState = tableState;
    }

	@Nullable
	public ConfigColumnContainer getParentColumn() {
		return parentColumn;
	}

    @NotNull
    public String getId()
    {
        return id;
    }

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

    public String getNullRenderer()
    {
        return nullRenderer;
    }

    public void setNullRenderer(@Nullable final String nullRenderer)
    {
        this.nullRenderer = nullRenderer;
    }

	public String getErrorRenderer()
	{
		return errorRenderer;
	}

	public void setErrorRenderer(@Nullable final String errorRenderer)
	{
		this.errorRenderer = errorRenderer;
	}

	/**
	 * @return the width
	 */
	@Nullable
    public String getWidth(@NotNull final ComponentContext componentContext) {
		// The context is not used; the width is the value last set.
		return width;
	}

    /**
     * @return the width used when stacking mode is active
     */
	@Nullable
    public String getStackingWidth()
    {
        return stackingWidth;
    }

    public void setStackingWidth(@Nullable final String stackingWidth)
    {
        this.stackingWidth = stackingWidth;
    }

    /**
     * @return the height that this column has in additional rows when stacking mode is active
     */
	@Nullable
    public String getAdditionalStackingHeight()
    {
        return additionalRowStackingHeight;
    }

    public void setAdditionalStackingHeight(@Nullable final String additionalRowStackingHeight)
    {
        this.additionalRowStackingHeight = additionalRowStackingHeight;
    }

    public void setWidth(@Nullable final String width) {
		this.width = width;
	}

	/**
	 * @return the cellNowrap
	 */
	public Boolean isCellNowrap() {
		return cellNowrap;
	}

	/**
	 * @param cellNowrap
	 *            the cellNowrap to set
	 */
	public void setCellNowrap(final Boolean cellNowrap) {
		this.cellNowrap = cellNowrap;
	}

	/**
	 * @return the headerNowrap
	 */
	public Boolean isHeaderNowrap() {
		return headerNowrap;
	}

	/**
	 * @param headerNowrap
	 *            the headerNowrap to set
	 */
	public void setHeaderNowrap(final Boolean headerNowrap) {
		this.headerNowrap = headerNowrap;
	}

	/**
	 * @return the headerAlignment
	 */
	public Alignment getHeaderAlignment() {
		return headerAlignment;
	}

	/**
	 * @param headerAlignment
	 *            the headerAlignment to set
	 */
	public void setHeaderAlignment(final Alignment headerAlignment) {
		this.headerAlignment = headerAlignment;
	}

	/**
	 * @return the cellAlignment
	 */
	public Alignment getCellAlignment() {
		return cellAlignment;
	}

	/**
	 * @param cellAlignment
	 *            the cellAlignment to set
	 */
	public void setCellAlignment(final Alignment cellAlignment) {
		this.cellAlignment = cellAlignment;
	}

	public boolean hasHorizontalBorders() {
		return horizontalBorders;
	}

	/**
	 * Vertical borders follow the parent container; top-level columns always have them.
	 */
	public boolean hasVerticalBorders()
	{
        if (parentColumn != null) {
            return parentColumn.hasVerticalBorders();
        }
		return true;
	}

	/**
	 * @param horizontalBorders
	 *            the horizontalBorders to set
	 */
	public void setHorizontalBorders(final boolean horizontalBorders) {
		this.horizontalBorders = horizontalBorders;
	}

	/**
	 * @return the headerFont
	 */
	public TableFont getHeaderFont() {
		return headerFont;
	}

	/**
	 * @param headerFont
	 *            the headerFont to set
	 */
	public void setHeaderFont(final TableFont headerFont) {
		this.headerFont = headerFont;
	}

	/**
	 * @return the cellFont
	 */
	public TableFont getCellFont() {
		return cellFont;
	}

	/**
	 * @param cellFont
	 *            the cellFont to set
	 */
	public void setCellFont(final TableFont cellFont) {
		this.cellFont = cellFont;
	}

	/**
	 * visible is an Object, not a boolean, and TableUtils.evaluateColumnVisibility evaluates it on
	 * each query. The reset afterwards makes the table state drop its visible column list so the
	 * change is seen.
	 */
	public void setVisible(final Object visible) {
		this.visible = visible;
        tableState.resetVisibleColumns();
	}

	/**
	 * Checks only this column's own setting; isVisible also requires every parent to be visible.
	 */
	public boolean isConfigurationVisibleProperty( @NotNull final ComponentContext componentContext )
	{
		return TableUtils.evaluateColumnVisibility(visible, componentContext);
	}

	public void setSimpleFilterable(final boolean simpleFilterable) {
        this.simpleFilterable = simpleFilterable;
    }

	public boolean isSimpleFilterable() {
        return simpleFilterable;
    }

	public boolean isAdvancedFilterable() {
        return advancedFilterable;
    }

    public void setAdvancedFilterable(final boolean advancedFilterable) {
        this.advancedFilterable = advancedFilterable;
    }

	/**
	 * A hidden parent hides the column. outputType is used only by the parent check.
	 */
	public boolean isVisible(@NotNull final OutputType outputType, @NotNull final ComponentContext componentContext)
	{
        if (parentColumn != null) {
            if (!parentColumn.isVisible(outputType, componentContext)) {
                return false;
            }
        }

	    return TableUtils.evaluateColumnVisibility(visible, componentContext);
	}

    public boolean isSortable() {
        return isSortable;
    }

    /**
     * Never empty: a null or empty setting is replaced by this column's own index, e.g. index 4
     * gives {4}, and that array is kept.
     */
    @NotNull
    public int[] getKeyColumns() {
        if (keyColumns == null || keyColumns.length == 0) {
            keyColumns = new int []{getIndex()};
        }
        return keyColumns;
    }

    /**
     * The array is stored as given, and getKeyColumns returns that same array, so later changes to
     * it change the sort keys.
     */
    public void setKeyColumns(final int[] keyColumns) {
        this.keyColumns = keyColumns;
    }

    public void setSortable(final boolean sortable) {
        isSortable = sortable;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(final SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
}
