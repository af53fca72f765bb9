/*
 * Holds the view state of a large-data table and links the table's selection to a ScrollBarState
 * that is created on first use. When the custom scrollbar is on, makeSelectedIndexesVisible asks
 * isSelectedIndexVisible whether any selected row lies inside the visible window. If none does, it
 * moves the window so the selection index becomes its last row. isCellNowrap also reads the
 * scrollbar state and forces no-wrap when the default and large row heights match.
 */
package com.raldaro.wcf.portal.components.table.largedata;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.TableState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State object for wcf:largeDataTable component.
 * 
 */
public class LargeDataTableState extends TableState {
  /**
   * Null until the first call to getScrollBarState, so read it through that getter.
   */
  protected ScrollBarState scrollBarState;

  public LargeDataTableState() {
    super();
  }

  public LargeDataTableState(@NotNull final TableSelectionModel selectionModel) {
    super(selectionModel);
  }

  /**
   * Does nothing unless the custom scrollbar is on, and skips a null, -1 or out-of-range selection
   * index; even in multi mode the scroll target is the one index from getSelectionIndex.
   */
  public void makeSelectedIndexesVisible(@NotNull final ComponentContext componentContext, @NotNull final OutputType outputType) {
    if (getScrollBarState().isUseCustomScrollBar()) {
      final TableSelectionModel selectionModel = getTableSelectionModel();

      final Integer selectionIndex = selectionModel.getSelectionIndex(componentContext);

      final int rowCount = getModel().getRowCount(componentContext);
      if (selectionIndex != null && selectionIndex < rowCount && selectionIndex != -1) {
        // re-render scrollbar if available selection is not visible
        if (!isSelectedIndexVisible(componentContext, outputType)) {
          getScrollBarState().makeIndexVisible(selectionIndex, componentContext);
        }
      }
    }
  }

  /**
   * Checks whether at least one row selected at given index was visible.
   */
  protected boolean isSelectedIndexVisible(@NotNull final ComponentContext componentContext, @NotNull final OutputType outputType) {
    final ScrollBarState scrollState = getScrollBarState();
    final TableSelectionModel selectionModel = getTableSelectionModel();

    // Single mode checks only the getSelectionIndex row, and multi mode scans every row and stops
    // at the first one both selected and visible, so its cost grows with the row count; any other
    // mode yields false.
    final TableSelectionModel.SelectionMode mode = selectionModel.getSelectionMode();
    switch (mode) {
      case single:
        final Integer index = selectionModel.getSelectionIndex(componentContext);
        if (index != null && scrollState.isRowVisible(index, componentContext, outputType)) {
          return true;
        }
        break;
      case multi:
        final int rowCount = getModel().getRowCount(componentContext);
        for (int i = 0; i < rowCount; i++) {
          if (selectionModel.isSelectedIndex(i, componentContext) && scrollState.isRowVisible(i, componentContext, outputType)) {
            return true;
          }
        }
        break;
      default:
        break;
    }

    return false;
  }

  /**
   * Determine whether table cell should have NOWRAP.
   *
   * @param columnIndex number of column
   * @return <tt>true</tt> if given column should have NOWRAP
   */
  @Override
  @Nullable
  public Boolean isCellNowrap(final int columnIndex, @NotNull final ComponentContext componentContext) {
    // The super value is returned as is unless the custom scrollbar is on; then the heights are
    // compared as strings, and with no large height set, getLargeDataRowHeight falls back to the
    // default, so outside stack mode "1.6em" equals "1.6em" and every cell gets true.
    Boolean nowrap = super.isCellNowrap(columnIndex, componentContext);
    final ScrollBarState scrollbarState = getScrollBarState();
    if (scrollbarState.isUseCustomScrollBar()) {
      final String defaultRowHeight = scrollbarState.getDefaultRowHeight(componentContext);
      final String largeRowHeight;
      if (isInStackMode()) {
        largeRowHeight = getColumns().get(columnIndex).getAdditionalStackingHeight();
      } else {
        largeRowHeight = scrollbarState.getLargeDataRowHeight(componentContext);
      }

      if ((nowrap != null && nowrap) || defaultRowHeight.equals(largeRowHeight)) {
        nowrap = true;
      }
    }
    return nowrap;
  }

  @NotNull
  public ScrollBarState getScrollBarState() {
    if (scrollBarState == null) {
      scrollBarState = new ScrollBarState(this);
    }
    return scrollBarState;
  }
}
