/*
 * Mutable holder of rendering options that implements RenderConfig with fluent setters, each
 * storing its argument and returning this same instance so calls can be chained. The copy
 * constructor reads every option through another RenderConfig's getters, so the copy gets whatever
 * those getters return. Relative max value and relative max total use Double.MAX_VALUE as their
 * 'not set' marker. The is...Set checks compare against that marker, and the setters store it in
 * place of NaN.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.types.HorizontalAlignment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenderConfigImpl implements RenderConfig {
  /**
   * Boxed so that null can stand for "not specified"; noWrapText works the same way.
   */
  private Boolean renderUnit;
  private boolean forceScaling;
  /**
   * Truncation is allowed unless turned off.
   */
  private boolean truncate = true;
  private RenderTooltipRule renderTooltipRule;
  /**
   * Double.MAX_VALUE means unset for both relative max fields; any other value counts as set.
   */
  private double relativeMaxValue = Double.MAX_VALUE;
  private double relativeMaxTotal = Double.MAX_VALUE;
  private FragmentObjectCache fragmentObjectCache;
  private ActionScriptRenderer clickRenderer;
  private ActionScriptRenderer dwellRenderer;
  private Boolean noWrapText;
  /**
   * Defaults to true, so a fresh config renders the number bar.
   */
  private boolean renderNumberBar = true;
  /**
   * Height and width start at 0.0, and their setters store any value without a range check.
   */
  private double height;
  private double width;
  private String prefix;
  private HorizontalAlignment horizontalAlignmnent;

  public RenderConfigImpl() {
  }

  public RenderConfigImpl(@Nullable RenderConfig rc) {
    super();
    // With a null rc every field keeps its declared default.
    if (rc != null) {
      this.renderUnit = rc.isRenderUnit();
      this.forceScaling = rc.isForceScaling();
      this.truncate = rc.canTruncateText();
      this.renderTooltipRule = rc.getRenderTooltipRule();
      this.fragmentObjectCache = rc.getFragmentObjectCache();
      this.clickRenderer = rc.getClickRenderer();
      this.dwellRenderer = rc.getDwellRenderer();
      this.relativeMaxValue = rc.getRelativeMaxValue();
      this.relativeMaxTotal = rc.getRelativeMaxTotal();
      this.renderNumberBar = rc.isRenderNumberBar();
      this.horizontalAlignmnent = rc.getHorizontalAlignmnent();
      this.noWrapText = rc.isNoWrapText();
      this.width = rc.getRenderWidth();
      this.height = rc.getRenderHeight();
      // When rc is a RenderConfigImpl, its getPrefix never returns null, so a null prefix there
      // arrives here as an empty string.
      this.prefix = rc.getPrefix();
    }
  }

  @Nullable
  @Override
  public FragmentObjectCache getFragmentObjectCache() {
    return fragmentObjectCache;
  }

  @Override
  public RenderConfig fragmentObjectCache(@Nullable FragmentObjectCache fragmentObjectCache) {
    this.fragmentObjectCache = fragmentObjectCache;
    return this;
  }

  @Override
  public ActionScriptRenderer getClickRenderer() {
    return clickRenderer;
  }

  @Override
  public RenderConfig clickRenderer(ActionScriptRenderer clickRenderer) {
    this.clickRenderer = clickRenderer;
    return this;
  }

  @Nullable
  @Override
  public HorizontalAlignment getHorizontalAlignmnent() {
    return horizontalAlignmnent;
  }

  @Override
  public RenderConfig horizontalAlignmnent(@Nullable HorizontalAlignment horizontalAlignmnent) {
    this.horizontalAlignmnent = horizontalAlignmnent;
    return this;
  }

  @Override
  public ActionScriptRenderer getDwellRenderer() {
    return dwellRenderer;
  }

  @Override
  public RenderConfig dwellRenderer(ActionScriptRenderer dwellRenderer) {
    this.dwellRenderer = dwellRenderer;
    return this;
  }

  @Nullable
  @Override
  public Boolean isRenderUnit() {
    return renderUnit;
  }

  @Override
  public RenderConfig renderUnit(@Nullable Boolean renderUnit) {
    this.renderUnit = renderUnit;
    return this;
  }

  @Override
  public boolean isForceScaling() {
    return forceScaling;
  }

  @Override
  public RenderConfig forceScaling(boolean forceScaling) {
    this.forceScaling = forceScaling;
    return this;
  }

  @Override
  public boolean canTruncateText() {
    return truncate;
  }

  @Override
  public RenderConfig truncateText(boolean truncate) {
    this.truncate = truncate;
    return this;
  }

  @Nullable
  @Override
  public RenderTooltipRule getRenderTooltipRule() {
    return renderTooltipRule;
  }

  @Override
  public RenderConfig renderTooltip(@Nullable RenderTooltipRule renderTooltipRule) {
    this.renderTooltipRule = renderTooltipRule;
    return this;
  }

  @Override
  public boolean isRelativeMaxValueSet() {
    // True for every stored value except Double.MAX_VALUE, including 0.0 and negatives such as
    // -5.0.
    return relativeMaxValue != Double.MAX_VALUE;
  }

  @Override
  public double getRelativeMaxValue() {
    return relativeMaxValue;
  }

  @Override
  public RenderConfig relativeMaxValue(double relativeMaxValue) {
    // Example: passing NaN stores Double.MAX_VALUE, so isRelativeMaxValueSet returns false, while
    // -5.0 is stored as given and counts as set.
    if (Double.isNaN(relativeMaxValue) || relativeMaxValue == -Double.MAX_VALUE) {
      // NaN and negative max disable the relative max value.
      relativeMaxValue = Double.MAX_VALUE;
    }
    this.relativeMaxValue = relativeMaxValue;
    return this;
  }

  @Override
  public boolean isRelativeMaxTotalSet() {
    return relativeMaxTotal != Double.MAX_VALUE;
  }

  @Override
  public double getRelativeMaxTotal() {
    return relativeMaxTotal;
  }

  @Override
  public RenderConfig relativeMaxTotal(double relativeMaxTotal) {
    // Only NaN maps to unset here; unlike relativeMaxValue, -Double.MAX_VALUE is stored unchanged
    // and counts as set.
    this.relativeMaxTotal = Double.isNaN(relativeMaxTotal) ? Double.MAX_VALUE : relativeMaxTotal;
    return this;
  }

  @Nullable
  @Override
  public Boolean isNoWrapText() {
    return noWrapText;
  }

  @Override
  public RenderConfig noWrapText(@Nullable Boolean noWrapText) {
    this.noWrapText = noWrapText;
    return this;
  }

  @Override
  public double getRenderWidth() {
    return width;
  }

  @Override
  public RenderConfig renderWidth(double width) {
    this.width = width;
    return this;
  }

  @Override
  public double getRenderHeight() {
    return height;
  }

  @Override
  public RenderConfig renderHeight(double height) {
    this.height = height;
    return this;
  }

  @Override
  public boolean isRenderNumberBar() {
    return renderNumberBar;
  }

  @Override
  public RenderConfig renderNumberBar(boolean renderNumberBar) {
    this.renderNumberBar = renderNumberBar;
    return this;
  }

  @NotNull
  @Override
  public String getPrefix() {
    // A null stored prefix, including one set through prefix(null), reads back as an empty string,
    // which keeps the @NotNull contract.
    return prefix == null ? "" : prefix;
  }

  @Override
  public RenderConfig prefix(String prefix) {
    this.prefix = prefix;
    return this;
  }

}
