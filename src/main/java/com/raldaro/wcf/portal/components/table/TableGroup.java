/*
 * A group of table columns that can nest inside another container and keeps its children in
 * insertion order. Header and renderer settings left unset here resolve up the parent chain, so
 * each getter returns the nearest ancestor's value, or null when none sets one; vertical borders
 * default to true at the top. Visibility requires every ancestor to be visible, this group's own
 * setting to evaluate true, and some leaf column below it to be configured visible.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableGroup implements ConfigColumnContainer {
  private String nullRenderer;
  private String errorRenderer;
  private Boolean headerNowrap;
  private Alignment headerAlignment;
  private TableFont headerFont;
  /**
   * Either a plain value or a RuntimeValue, evaluated per context by
   * TableUtils.evaluateColumnVisibility.
   */
  private Object visible = true;
  private final String id;
  @Nullable
  private Boolean verticalBorders;
  private List<ConfigColumnComponent> columns = new ArrayList<ConfigColumnComponent>();
  @Nullable
  private ConfigColumnContainer parentColumn;
  private final TableState tableState;

  public TableGroup(String id, @Nullable ConfigColumnContainer parentColumn, @NotNull TableState tableState) {
    this.id = id;
    this.parentColumn = parentColumn;
    this.tableState = tableState;
  }

  @Override
  public void addColumn(@NotNull ConfigColumnComponent column) {
    columns.add(column);
  }

  @Override
  @NotNull
  public String getId() {
    return id;
  }

  @Override
  @NotNull
  public List<? extends ConfigColumnComponent> getChildren() {
    return columns;
  }

  @Override
  public boolean hasVerticalBorders() {
    // A null field means unset: an unset group under a parent without borders returns false, while
    // an unset top-level group returns true.
    if (verticalBorders != null) {
      return verticalBorders;
    } else if (parentColumn != null) {
      return parentColumn.hasVerticalBorders();
    } else {
      return true;
    }
  }

  public void setVerticalBorders(@Nullable Boolean verticalBorders) {
    this.verticalBorders = verticalBorders;
  }

  @Override
  public String getNullRenderer() {
    // The other header and renderer getters follow the same order: own value, else the parent's,
    // else null at the top of the chain.
    if (nullRenderer == null && parentColumn != null) {
      return parentColumn.getNullRenderer();
    }
    return nullRenderer;
  }

  public void setNullRenderer(String nullRenderer) {
    this.nullRenderer = nullRenderer;
  }

  @Override
  public String getErrorRenderer() {
    if (errorRenderer == null && parentColumn != null) {
      return parentColumn.getErrorRenderer();
    }
    return errorRenderer;
  }

  public void setErrorRenderer(String errorRenderer) {
    this.errorRenderer = errorRenderer;
  }

  @Override
  public Boolean isHeaderNowrap() {
    if (headerNowrap == null && parentColumn != null) {
      return parentColumn.isHeaderNowrap();
    }
    return headerNowrap;
  }

  public void setHeaderNowrap(Boolean headerNowrap) {
    this.headerNowrap = headerNowrap;
  }

  @Override
  public Alignment getHeaderAlignment() {
    if (headerAlignment == null && parentColumn != null) {
      return parentColumn.getHeaderAlignment();
    }
    return headerAlignment;
  }

  public void setHeaderAlignment(Alignment headerAlignment) {
    this.headerAlignment = headerAlignment;
  }

  @Override
  public TableFont getHeaderFont() {
    if (headerFont == null && parentColumn != null) {
      return parentColumn.getHeaderFont();
    }
    return headerFont;
  }

  public void setHeaderFont(TableFont headerFont) {
    this.headerFont = headerFont;
  }

  @Override
  public boolean isConfigurationVisibleProperty(@NotNull ComponentContext componentContext) {
    return TableUtils.evaluateColumnVisibility(visible, componentContext);
  }

  @Override
  public boolean hasConfiguredVisibleChildren(@NotNull ComponentContext componentContext) {
    // Depth-first search that stops at the first hit: a visible leaf counts at once, a visible
    // nested container only if it in turn has a visible leaf, and a hidden column is skipped with
    // its subtree. A group holding only empty groups yields false.
    for (ConfigColumnComponent column : columns) {
      if (!column.isConfigurationVisibleProperty(componentContext)) {
        continue;
      }
      if (column instanceof ConfigColumnContainer) {
        if (((ConfigColumnContainer) column).hasConfiguredVisibleChildren(componentContext)) {
          return true;
        }
      } else {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isVisible(@NotNull OutputType outputType, @NotNull ComponentContext componentContext) {
    // outputType is only passed up the parent chain and plays no part in this group's own checks.
    return !(parentColumn != null && !parentColumn.isVisible(outputType, componentContext)) && TableUtils.evaluateColumnVisibility(visible, componentContext) &&
        hasConfiguredVisibleChildren(componentContext);
  }

  @Override
  public void setVisible(Object visible) {
    this.visible = visible;
    // The new setting changes which columns are visible, so the shared TableState is told after
    // each assignment.
    tableState.resetVisibleColumns();
  }
}
