/*
 * Tracks the vertical window of a large-data table: its first visible row and how many rows it
 * shows, plus row-height settings. Incoming row indexes are mapped through the owning table
 * state's getSortedRow before being compared with the window. The row count used to clamp the
 * first visible row also comes from that table state.
 */
package com.raldaro.wcf.portal.components.table.largedata;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.types.Length;

import org.jetbrains.annotations.NotNull;

/**
 * State object for wcf:largeDataTable component's scrollbar.
 * 
 */
public class ScrollBarState {
  /**
   * Kept as set; getFirstVisibleRow reads a value at or past the current row count as 0.
   */
  protected int firstVisibleRow;
  protected int visibleRows = 1;

  protected boolean autoHeight = true;

  protected int largeDataVisibleRowLimit = 20;

  private boolean useCustomScrollBar = false;

  protected String largeDataRowHeight;

  protected String largeDataRowHeightUnit;

  protected boolean naturalWidthLegacy;

  protected final LargeDataTableState tableState;

  public ScrollBarState(@NotNull final LargeDataTableState tableState) {
    this.tableState = tableState;
  }

  /**
   * Puts the mapped index at the bottom of the window: a mapped index of 30 with 10 visible rows
   * gives a first row of 21, so rows 21 to 30 show; near the top the start is clamped to 0.
   */
  public void makeIndexVisible(final int index, @NotNull final ComponentContext componentContext) {
    int currentIndex = index;
    currentIndex = tableState.getSortedRow(currentIndex);

    final int startIndex = Math.max(0, currentIndex - getVisibleRows() + 1);
    setFirstVisibleRow(startIndex);
  }

  public boolean isRowVisible(final int index, @NotNull final ComponentContext componentContext, @NotNull final OutputType outputType) {
    int currentIndex = index;
    currentIndex = tableState.getSortedRow(currentIndex);

    // A start of 21 with 10 visible rows gives the inclusive window 21 to 30; a stored start of 50
    // in a 40-row table is read as 0.
    final int currentStartPosition = getFirstVisibleRow(componentContext, outputType);
    final int currentEndPosition = currentStartPosition + getVisibleRows() - 1;

    return currentIndex >= currentStartPosition && currentIndex <= currentEndPosition;
  }

  public boolean isUseCustomScrollBar() {
    return useCustomScrollBar;
  }

  public void setUseCustomScrollBar(final boolean customSB) {
    useCustomScrollBar = customSB;
  }

  public void setLargeDataVisibleRowLimit(final int largeDataVisibleRowLimit) {
    this.largeDataVisibleRowLimit = largeDataVisibleRowLimit;
  }

  public int getLargeDataVisibleRowLimit() {
    return largeDataVisibleRowLimit;
  }

  public int getFirstVisibleRow(@NotNull final ComponentContext componentContext, @NotNull final OutputType outputType) {
    final int rowCount = tableState.getRowCount(componentContext, outputType);
    if (firstVisibleRow < rowCount) {
      return firstVisibleRow;
    }
    return 0;
  }

  public void setFirstVisibleRow(final int firstVisibleRow) {
    this.firstVisibleRow = firstVisibleRow;
  }

  public int getVisibleRows() {
    return visibleRows;
  }

  public void setVisibleRows(final int visibleRows) {
    // Clamped to at least 1 so the window end in isRowVisible is never before its start.
    this.visibleRows = Math.max(1, visibleRows);
  }

  public boolean isNaturalWidthLegacy() {
    return naturalWidthLegacy;
  }

  @NotNull
  public String getLargeDataRowHeight(final ComponentContext componentContext) {
    final String returnValue;
    // Otherwise the Double.toString text, such as "2.0", is followed by the unit text.
    if (largeDataRowHeight == null) {
      returnValue = getDefaultRowHeight(componentContext);
    } else {
      returnValue = largeDataRowHeight + largeDataRowHeightUnit;
    }
    return returnValue;
  }

  public void setLargeDataRowHeight(final Double value, final Length.Unit unit) {
    // A null value or unit leaves the earlier setting in place.
    if (value != null) {
      largeDataRowHeight = Double.toString(value);
    }
    if (unit != null) {
      largeDataRowHeightUnit = unit.toString();
    }
  }

  @NotNull
  public String getDefaultRowHeight(final ComponentContext componentContext) {
    return "1.6em";
  }

}
