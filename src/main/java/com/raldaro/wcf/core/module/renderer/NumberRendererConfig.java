/*
 * Extends the general render settings with options for numeric scaling and significant digits,
 * each held in a plain field with a getter and setter. The copy constructors start from another
 * config. A plain RenderConfig copies only the base settings, while a NumberRendererConfig also
 * copies every scaling field.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.RenderConfig;

import org.jetbrains.annotations.Nullable;

public class NumberRendererConfig extends RenderConfigImpl {

  private boolean scaled = false;
  /**
   * Boxed, so null means no multiple has been set.
   */
  private Double scalingMultiple;
  private String scalingMethod;
  private boolean scalingDetermined;
  private boolean scalingFromMax;
  /**
   * Defaults to true, unlike the other flags here, which start false.
   */
  private boolean sigDigitsUsingMax = true;

  public NumberRendererConfig() {
  }

  public NumberRendererConfig(@Nullable RenderConfig source) {
    super(source);
  }

  /**
   * The cast selects the RenderConfig constructor so the base fields are copied first; with a null
   * source every field keeps its default.
   */
  public NumberRendererConfig(@Nullable NumberRendererConfig source) {
    this((RenderConfig) source);
    if (source != null) {
      scaled = source.scaled;
      scalingMultiple = source.scalingMultiple;
      scalingMethod = source.scalingMethod;
      scalingDetermined = source.scalingDetermined;
      scalingFromMax = source.scalingFromMax;
      sigDigitsUsingMax = source.sigDigitsUsingMax;
    }
  }

  public void setScaled(boolean scaled) {
    this.scaled = scaled;
  }

  public boolean isScaled() {
    return scaled;
  }

  public void setScalingMultiple(Double scalingMultiple) {
    this.scalingMultiple = scalingMultiple;
  }

  public Double getScalingMultiple() {
    return scalingMultiple;
  }

  public void setScalingMethod(String method) {
    this.scalingMethod = method;
  }

  public String getScalingMethod() {
    return scalingMethod;
  }

  public void setScalingDetermined(boolean scalingDetermined) {
    this.scalingDetermined = scalingDetermined;
  }

  public boolean isScalingDetermined() {
    return scalingDetermined;
  }

  public boolean isScalingFromMax() {
    return scalingFromMax;
  }

  public void setScalingFromMax(final boolean scalingFromMax) {
    this.scalingFromMax = scalingFromMax;
  }

  public boolean isSigDigitsUsingMax() {
    return sigDigitsUsingMax;
  }

  public void setSigDigitsUsingMax(boolean sigDigitsUsingMax) {
    this.sigDigitsUsingMax = sigDigitsUsingMax;
  }
}
