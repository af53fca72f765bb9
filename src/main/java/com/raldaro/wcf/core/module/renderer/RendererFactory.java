/*
 * Supplies fallback renderers: a default null renderer, a default error renderer, and a default
 * data renderer for an optional value, type, property and data record, any of which may be null.
 * All three results are declared non-null.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RendererFactory {

  @NotNull
  NullRenderer getDefaultNullRenderer();

  @NotNull
  ErrorRenderer getDefaultErrorRenderer();

  @NotNull
  DataRenderer getDefaultRenderer(
      @Nullable final Object dataObject,
      @Nullable Type type,
      @Nullable Property property,
      @Nullable DataObject dataRecord
  );
}
