/*
 * Reference to a CodeFunction that logs a deprecation warning each time one is constructed. It
 * keeps moduleName and functionName as separate readable properties. Whenever either is set
 * through setImpl, it rebuilds the inherited path from them in the form "module.function".
 */
package com.raldaro.forge.ui.core.module.functions;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.base.BaseReference;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionReference extends BaseReference<CodeFunction> {

  public static final Type TYPE = NamespaceLoader.getType("FunctionReference");

  private static final Log LOG = LogFactory.getLog(FunctionReference.class);

  // We have both moduleName and functionName as readable fields.
  private String moduleName;
  private String functionName;

  public FunctionReference() {
    super(TYPE);
    LOG.warn("FunctionReference is deprecated, use a reference property instead");
  }

  public FunctionReference(@NotNull String path) {
    super(TYPE, path);
    LOG.warn("FunctionReference is deprecated, use a reference property instead");
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("moduleName".equals(propertyName)) {
      return this.moduleName;
    } else if ("functionName".equals(propertyName)) {
      return this.functionName;
    } else {
      return super.getImpl(property, propertyName, locale);
    }
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("moduleName".equals(propertyName)) {
      this.moduleName = (String) value;
      // Each name change recomputes the path at once, so the final path does not depend on the
      // order in which the two names are set.
      updatePath();
    } else if ("functionName".equals(propertyName)) {
      this.functionName = (String) value;
      updatePath();
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  private void updatePath() {
    // Joins the two names with a dot, e.g. moduleName "core" and functionName "max" give path
    // "core.max".
    this.path = this.moduleName + '.' + this.functionName;
  }
}
