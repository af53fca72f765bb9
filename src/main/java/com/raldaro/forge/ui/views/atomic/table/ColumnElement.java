/*
 * Node of the column header tree: either a group or a leaf, with an id, a parent link that can be
 * changed, and a configuration structure. getHeaderClientSpec returns a new map each call with the
 * id and the structure's "header" value. BaseSimpleTable walks the parent links to group columns
 * and to find the sort header.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Structure;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * represents group or a leaf column.
 */
public abstract class ColumnElement {
  private final String id;
  private ColumnElement parent;
  protected Structure wdo;

  protected ColumnElement(@NotNull String id, @Nullable ColumnElement parentGroup, @NotNull Structure wdo) {
    this.id = id;
    this.parent = parentGroup;
    this.wdo = wdo;
  }

  @NotNull
  public String getId() {
    return id;
  }

  @NotNull
  public Structure getConfiguration() {
    return wdo;
  }

  public ColumnElement getParent() {
    return parent;
  }

  public abstract boolean hasHeader();

  public void setParentGroup(@Nullable ColumnElement parent) {
    this.parent = parent;
  }

  @NotNull
  public Map<String, Object> getHeaderClientSpec() {
    Map<String, Object> data = new HashMap<>();
    data.put("headerId", id);

    data.put("headerValue", wdo.get("header"));

    return data;
  }
}
