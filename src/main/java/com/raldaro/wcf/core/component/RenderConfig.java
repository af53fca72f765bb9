package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.types.HorizontalAlignment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every setter is named after its property and returns a RenderConfig, so calls can be chained.
 */
public interface RenderConfig {
  /**
   * Get the FragmentObjectCache instance that can be used to avoid rendering duplicate content while in
   * fragment request mode.
   */
  @Nullable
  FragmentObjectCache getFragmentObjectCache();

  RenderConfig fragmentObjectCache(@Nullable FragmentObjectCache cache);

  ActionScriptRenderer getClickRenderer();

  RenderConfig clickRenderer(ActionScriptRenderer clickRenderer);

  @Nullable
  HorizontalAlignment getHorizontalAlignmnent();

  RenderConfig horizontalAlignmnent(@Nullable HorizontalAlignment horizontalAlignment);

  ActionScriptRenderer getDwellRenderer();

  RenderConfig dwellRenderer(ActionScriptRenderer dwellRenderer);

  /**
   * The Boolean is boxed, so null is a third value besides true and false.
   */
  @Nullable
  Boolean isRenderUnit();

  RenderConfig renderUnit(@Nullable Boolean renderUnit);

  /**
   * If true, forces charts/graphs to be scaled internally.
   */
  boolean isForceScaling();

  RenderConfig forceScaling(boolean forceScaling);

  boolean canTruncateText();

  RenderConfig truncateText(boolean truncateText);

  @Nullable
  RenderTooltipRule getRenderTooltipRule();

  RenderConfig renderTooltip(@Nullable RenderTooltipRule renderTooltip);

  /**
   * A double cannot be null, so check this before trusting getRelativeMaxValue.
   */
  boolean isRelativeMaxValueSet();

  /**
   * Used for rendering WCFLiteLevelBar, to increase its coverage in a container with a fixed-width based
   * on the largest value it exposes. If not set, the width of a WCFLiteLevelBar in the HTML rendering
   * will not be a sensible size unless BoundBarchart is used to setup its maximum.
   */
  double getRelativeMaxValue();

  RenderConfig relativeMaxValue(double relativeMaxValue);

  /**
   * Check this before trusting getRelativeMaxTotal, for the same reason.
   */
  boolean isRelativeMaxTotalSet();

  /**
   * Used for rendering WCFLiteVariantSensitiveValue like WCFLiteValue_AndBar.
   */
  double getRelativeMaxTotal();

  RenderConfig relativeMaxTotal(double relativeMaxTotal);

  @Nullable
  Boolean isNoWrapText();

  RenderConfig noWrapText(@Nullable Boolean noWrapText);

  double getRenderWidth();

  RenderConfig renderWidth(double renderWidth);

  double getRenderHeight();

  RenderConfig renderHeight(double renderHeight);

  boolean isRenderNumberBar();

  RenderConfig renderNumberBar(boolean renderNumberBar);

  /**
   * Never null, although prefix(String) does not annotate its argument.
   */
  @NotNull
  String getPrefix();

  RenderConfig prefix(String prefix);

  enum RenderTooltipRule {all, onlytooltip, notooltip}
}
