/*
 * Mutable pair of vertical and horizontal alignment strings, either of which may be null. The two
 * shared constants set only the horizontal value and leave vertical null.
 */
package com.raldaro.wcf.portal.components.table;

import org.jetbrains.annotations.Nullable;

public class Alignment {
  public static final Alignment HORIZONTAL_CENTRE = new Alignment(null, "center");
  public static final Alignment HORIZONTAL_LEFT = new Alignment(null, "left");

  private String vertical;
  private String horizontal;

  public Alignment() {
  }

  public Alignment(@Nullable String vertical, @Nullable String horizontal) {
    this.vertical = vertical;
    this.horizontal = horizontal;
  }

  @Nullable
  public String getVertical() {
    return vertical;
  }

  public void setVertical(@Nullable String vertical) {
    this.vertical = vertical;
  }

  @Nullable
  public String getHorizontal() {
    return horizontal;
  }

  public void setHorizontal(@Nullable String horizontal) {
    this.horizontal = horizontal;
  }
}
