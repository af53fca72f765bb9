package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Row and column arguments are indexes into the model. Most queries take the component context so
 * their results can depend on it.
 */
public interface TableModel extends NestedColumnTableModel {
  public abstract void refresh(@NotNull ComponentContext componentContext) throws TableModelException;

  public abstract void reset();

  public abstract int getRowCount(@NotNull ComponentContext componentContext);

  /**
   * May return null, so callers must handle a missing row object.
   */
  @Nullable
  public abstract Object getRowAt(int row);

  /**
   * Reverse of getRowAt for a non-null row object.
   */
  public abstract int getRowIndexOf(@NotNull Object row);

  @Nullable
  public abstract Object getValueAt(@NotNull ComponentContext componentContext, int row, int column);

  /**
   * Return {@code true} if data for the given cell is ready (i.e. data has been fetched), otherwise return {@code false} indicating data
   * has not yet been fetched. Calling {@link #getValueAt(com.raldaro.wcf.core.component.ComponentContext, int, int)} when this returns
   * {@code false} may block the current thread.
   *
   * @return {@code true} if data is ready, otherwise {@code false}.
   */
  public abstract boolean isCellDataReady(@NotNull ComponentContext componentContext, int row, int column);

  /**
   * Return the {@code ProgressTracker} for the specified cell, or {@code null} if there isn't one.
   * <p/>
   * An optional implementation.
   *
   * @return the {@code ProgressTracker} for the specified cell, or {@code null} if there isn't one.
   */
  @Nullable
  public abstract ProgressTracker getCellProgressTracker(int row, int column, @NotNull ComponentContext componentContext);

  public abstract boolean isSelectable(@NotNull ComponentContext componentContext, int row);

  public abstract boolean isDraggable(@NotNull ComponentContext componentContext, int row);

  /**
   * May differ from getValueAt, so sorting order need not match what is displayed.
   */
  @Nullable
  public abstract Object getValueForSortingAt(@NotNull ComponentContext componentContext, int row, int column);

  @Nullable
  public abstract Object getTooltip(@NotNull ComponentContext componentContext, int row, int column);

  /**
   * Summary values are per column only, with no row index.
   */
  @Nullable
  public abstract Object getSummaryRowValue(@NotNull ComponentContext componentContext, int column);

  @Nullable
  public abstract Object getSummaryRowTooltip(@NotNull ComponentContext componentContext, int column);

  @Nullable
  public abstract String getEmptyMessage(@NotNull ComponentContext componentContext);

  /**
   * Never null, so callers can iterate without a check; it may be empty.
   */
  @NotNull
  public abstract Set<String> getStyles(@NotNull ComponentContext componentContext, int row, int column);

  @Nullable
  public abstract String getCellProgressText(@NotNull ComponentContext componentContext, int row, int column);

  /**
   * Never null, so it can be written without a check.
   */
  @NotNull
  public abstract String getDropDownLabel(@NotNull ComponentContext componentContext, int column);

}
