package com.raldaro.wcf.core.component;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for generating DragDrop Draggable
 * 
 */
public interface DragSource
{ /**
   * Returns relevant drag source data based on the componentContext.
   * 
   * @param ctx componentContext
   * @return the data (e.g. as {@code String} or {@link com.google.gson.JsonElement JsonElement}
   *         that will be sent to the client as data-ws-drag attribute).
   */
  @NotNull
  public Object getDraggedData(@NotNull ComponentContext ctx);

}
