/*
 * Contract for tracking which table rows are selected, by row index, under a selection mode. Most
 * queries and some updates take a ComponentContext; getSelectionIndexes also receives the current
 * row count.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TableSelectionModel {
  /**
   * The constant names are lower case, so converting text with valueOf needs exactly "single",
   * "multi" or "none".
   */
  public enum SelectionMode {
    single,
    multi,
    none
  }

  public abstract void setSelectionMode(@NotNull SelectionMode selectionMode);

  public abstract SelectionMode getSelectionMode();

  public abstract void setSelectionIndex(int index, @NotNull ComponentContext componentContext);

  public abstract void addSelectionIndex(int index);

  public abstract void removeSelectionIndex(int index, @NotNull ComponentContext componentContext);

  @Nullable
  public abstract Integer getSelectionIndex(ComponentContext componentContext);

  @NotNull
  public abstract Set<Integer> getSelectionIndexes(int rowCount, @NotNull ComponentContext componentContext);

  public abstract boolean isSelectedIndex(int index, @NotNull ComponentContext componentContext);

  public abstract void clearSelection();

  public abstract void resetSelection();

  public abstract void selectAll();

  public abstract boolean isSelectionExist(@NotNull ComponentContext componentContext);
}
