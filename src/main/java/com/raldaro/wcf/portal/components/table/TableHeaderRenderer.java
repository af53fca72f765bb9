/*
 * Contract for writing a table header value, possibly null, to an Appendable, given the render
 * context, table id, orientation flag and render configuration.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TableHeaderRenderer {
  public void render(@Nullable Object value, @NotNull Appendable out, @NotNull RenderContext renderContext, @NotNull String tableId,
                     boolean horizontal, @NotNull RenderConfig renderConfig) throws IOException;
}
