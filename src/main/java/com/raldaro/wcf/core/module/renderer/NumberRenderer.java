package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.data.wcfdo.Property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data renderer that must also support clone(). The override narrows the return type to
 * NumberRenderer, so callers need no cast.
 */
public interface NumberRenderer extends DataRenderer, Cloneable {
  /**
   * Initialize the number renderer with the appropriate formatting.
   */
  void setPrecisionFromProperty(@Nullable Property property);

  /**
   * This method is used to get the 'processed' value for scaling.
   */
  @Nullable
  Object getNumberValue(@Nullable Object value, @NotNull ComponentContext componentContext);

  /**
   * Clones the renderer implementation.
   *
   * @return a clone.
   * @throws java.lang.CloneNotSupportedException if the class does not support cloning.
   */
  NumberRenderer clone() throws CloneNotSupportedException;
}
