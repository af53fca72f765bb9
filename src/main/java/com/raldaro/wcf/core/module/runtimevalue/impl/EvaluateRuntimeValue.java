/*
 * Adapts a single RuntimeValue to the Operation interface so it can serve as the innermost stage
 * of an operation chain. Every method delegates to the held runtime value, which must be set
 * before any call; it asks for metadata without skipping the renderer.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EvaluateRuntimeValue implements Operation {
  /**
   * Rebound by the owner before each evaluation; every delegating method dereferences it.
   */
  private RuntimeValue runtimeValue;

  public EvaluateRuntimeValue() {
  }

  public RuntimeValue getRuntimeValue() {
    return runtimeValue;
  }

  public void setRuntimeValue(RuntimeValue runtimeValue) {
    this.runtimeValue = runtimeValue;
  }

  @Override
  @Nullable
  public Object evaluate(@NotNull ComponentContext componentContext,
                         @NotNull TimeRange timeRange) throws RuntimeValueException {
    // Returns whatever the held runtime value produces, which may be null.
    return runtimeValue.getValue(componentContext, timeRange);
  }

  @Override
  @NotNull
  public ValueMetaData getMetaData(@NotNull ComponentContext componentContext,
                                   @NotNull ContextKeyMetaDataProvider provider) {
    // Always passes false for skipRenderer, whatever the caller asked for further out.
    return runtimeValue.getMetaData(componentContext, provider, false);
  }

  @Override
  public void renderXmlId(@NotNull Writer out) throws IOException {
    runtimeValue.renderXmlId(out);
  }

  @Override
  @NotNull
  public String getShortSummary(@NotNull Locale locale) {
    return runtimeValue.getShortSummary(locale);
  }

  /**
   * Requires the held runtime value to also implement HasHtmlLocalizedSummary; otherwise the cast
   * fails with ClassCastException.
   */
  @Override
  public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule,
                                    @NotNull String actionPath,
                                    @NotNull ComponentContext componentContext)
      throws IOException {
    ((HasHtmlLocalizedSummary)runtimeValue).renderLongHtmlSummary(out, currentModule, actionPath,
        componentContext);
  }
}
