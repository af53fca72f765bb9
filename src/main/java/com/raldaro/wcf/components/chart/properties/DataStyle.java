package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.jclass.chart.JCChartStyle;

import java.awt.Color;

/**
 * The appearance of datapoints.
 */
public class DataStyle {

  public static final String PALETTE_ENTRY_CONFIG_PROPERTY = "paletteEntry";

  public static final String COLOR_PROPERTY_NAME = "color";
  public static final String LINE_PATTERN_PROPERTY_NAME = "linePattern";
  public static final String LINE_THICKNESS_PROPERTY_NAME = "lineThickness";
  public static final String FILL_PATTERN_PROPERTY_NAME = "fillPattern";
  public static final String SYMBOL_PROPERTY_NAME = "symbol";
  public static final String BG_COLOR_PROPERTY_NAME = "backgroundColor";

  protected Color color;
  protected Color fillColor;
  protected Color backgroundColor;
  protected Color gradientColor;
  protected Color outlineColor;
  protected String linePattern;
  protected LineThickness lineThickness;
  protected String fillPattern;
  protected String symbol;
  protected Integer symbolSize;
  protected PaletteEntry paletteEntry;

  public DataStyle() {
  }

  /**
   * Copies every style field except paletteEntry, so getPaletteEntry() on the copy returns null. A
   * null source gives a style with nothing set.
   */
  public DataStyle(DataStyle style) {
    if (style == null) {
      return;
    }
    this.color = style.color;
    this.fillColor = style.fillColor;
    this.backgroundColor = style.backgroundColor;
    this.gradientColor = style.gradientColor;
    this.outlineColor = style.outlineColor;
    this.linePattern = style.linePattern;
    this.lineThickness = style.lineThickness;
    this.fillPattern = style.fillPattern;
    this.symbol = style.symbol;
    this.symbolSize = style.symbolSize;
  }

  /**
   * Order matters. Config values go in first, then colour-derived defaults, then the palette.
   * applyPaletteEntry only fills fields that are still null, so config and colour-derived values
   * win over the palette.
   */
  public DataStyle(ComponentContext componentContext, ConfigDataObject styleConfig, BaseChart chart, TimeRange timeRange) {
    if (styleConfig == null) {
      return;
    }
    //Build from config
    setStyleFromConfig(componentContext, styleConfig, chart, timeRange);
    //Apply some defaults derived from the color
    setColorRelatedDefaults();
    //Apply any palette entry
    if (paletteEntry != null) {
      applyPaletteEntry(paletteEntry, chart);
    }
  }

  /**
   * This variant exists to allow DataStyles to be created from a palette entry
   * reference on a ConfigDataObject.
   */
  public DataStyle(ComponentContext componentContext, ConfigDataObject peConfig, String pePropertyName, BaseChart chart, TimeRange timeRange) {
    if (peConfig == null) {
      return;
    }
    //Build from config
    setStyleFromPaletteEntryConfig(componentContext, peConfig, pePropertyName, chart, timeRange);
    //Apply some defaults derived from the color
    setColorRelatedDefaults();
    //Apply any palette entry
    if (paletteEntry != null) {
      applyPaletteEntry(paletteEntry, chart);
    }
  }

  /*
   * The properties here are all in one ConfigDataObject.
   */
  protected void setStyleFromConfig(ComponentContext componentContext, ConfigDataObject styleConfig, BaseChart chart, TimeRange timeRange) {
    // Each property has its own try so that one missing property does not stop the rest from being
    // read.
    try {
      if (styleConfig.isSet(COLOR_PROPERTY_NAME)) {
        color = (Color) BaseUpdateHandler.evaluateEither(componentContext, chart, styleConfig, styleConfig.getType().getProperty(COLOR_PROPERTY_NAME), timeRange, Color.class);
      }
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    try {
      if (styleConfig.isSet(BG_COLOR_PROPERTY_NAME)) {
        backgroundColor = (Color) BaseUpdateHandler.evaluateEither(componentContext, chart, styleConfig, styleConfig.getType().getProperty(BG_COLOR_PROPERTY_NAME), timeRange, Color.class);
      }
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    try {
      if (styleConfig.isSet(LINE_THICKNESS_PROPERTY_NAME)) {
        lineThickness = (LineThickness) styleConfig.get(LINE_THICKNESS_PROPERTY_NAME);
      }
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    try {
      if (styleConfig.isSet(LINE_PATTERN_PROPERTY_NAME)) {
        linePattern = BaseUpdateHandler.getEnum(styleConfig, LINE_PATTERN_PROPERTY_NAME);
      }
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    try {
      if (styleConfig.isSet(FILL_PATTERN_PROPERTY_NAME)) {
        fillPattern = BaseUpdateHandler.getEnum(styleConfig, FILL_PATTERN_PROPERTY_NAME);
      }
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    try {
      if (styleConfig.isSet(SYMBOL_PROPERTY_NAME)) {
        symbol = BaseUpdateHandler.getEnum(styleConfig, SYMBOL_PROPERTY_NAME);
      }
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    // The palette entry is read last, from the "paletteEntry" property of the same config object.
    // It only sets paletteEntry; the constructor applies it afterwards.
    setStyleFromPaletteEntryConfig(componentContext, styleConfig, PALETTE_ENTRY_CONFIG_PROPERTY, chart, timeRange);
  }

  /*
   * There's a special case here for style properties specified as a paletteEntry reference.
   */
  protected void setStyleFromPaletteEntryConfig(ComponentContext componentContext,
                                                ConfigDataObject peConfig, String peProperty, BaseChart chart, TimeRange timeRange) {
    try {
      // Only paletteEntry is assigned here. An unset property or a null DataPoint leaves any
      // earlier value in place.
      if (peConfig.isSet(peProperty)) {
        DataPoint paletteEntryDP = BaseUpdateHandler.evaluateRVAsDataPoint(componentContext, chart, peConfig, peProperty, timeRange);
        if (paletteEntryDP != null) {
          paletteEntry = (PaletteEntry) paletteEntryDP.getValue(componentContext);
        }
      }
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
  }

  /*
   * Fills in any attributes not yet set from the given palette entry.
   */
  public void applyPaletteEntry(ThemeObject applicablePaletteEntry, BaseChart chart) {
    // Nothing is overwritten. Each palette value is used only where the matching field is still
    // null.
    if (applicablePaletteEntry == null) {
      return;
    }
    Color paletteColor = applicablePaletteEntry.getColor("color");
    Integer paletteAlpha = applicablePaletteEntry.getInteger("color-alpha");
    Color paletteFillColor = applicablePaletteEntry.getColor("fill-color");
    Integer paletteFillAlpha = applicablePaletteEntry.getInteger("fill-color-alpha");
    // When the palette has no fill values, fill colour and fill alpha fall back to the palette's
    // line colour and alpha.
    if (paletteFillColor == null) {
      paletteFillColor = paletteColor;
    }
    if (paletteFillAlpha == null) {
      paletteFillAlpha = paletteAlpha;
    }

    Color paletteFillBgColor = applicablePaletteEntry.getColor("background-color");
    Color paletteFillGradientColor = applicablePaletteEntry.getColor("gradient-color");
    // Missing gradient and outline colours are derived from the palette fill colour: brighter for
    // the gradient, darker for the outline.
    if (paletteFillGradientColor == null && paletteFillColor != null) {
      paletteFillGradientColor = deriveDefaultGradientColor(paletteFillColor);
    }
    Color paletteFillOutlineColor = applicablePaletteEntry.getColor("outline-color");
    if (paletteFillOutlineColor == null && paletteFillColor != null) {
      paletteFillOutlineColor = deriveDefaultOutlineColor(paletteFillColor);
    }
    ConfigDataObject paletteLinePattern = null;
    try {
      paletteLinePattern = applicablePaletteEntry.getLinePatternAsEnum(ConfigTypeRegistry.getType("common.wcf.chart", "EnumLinePattern"));
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    ConfigDataObject paletteFillPattern = null;
    try {
      paletteFillPattern = applicablePaletteEntry.getFillPatternAsEnum(ConfigTypeRegistry.getType("common.wcf.chart", "EnumFillPattern"));
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    ConfigDataObject paletteSymbol = null;
    try {
      paletteSymbol = applicablePaletteEntry.getSymbolShapeAsEnum(ConfigTypeRegistry.getType("common.wcf.chart", "EnumSymbol"));
    } catch (IllegalArgumentException iae) {
      //Doesn't matter if the optional property doesn't exist
    }
    Integer paletteSymbolSize = applicablePaletteEntry.getInteger("point-size");
    //Now apply those where not already set

    if (color == null && paletteColor != null) {
      color = paletteColor;
    }

    // The palette alpha is applied whenever the palette has one, even to a colour that came from
    // config. Calling this again reapplies it.
    if (color != null && paletteAlpha != null) {
      Color styleColor = color;
      if (styleColor != null) {
        styleColor = ColorUtils.applyAlphaToColor(styleColor, paletteAlpha);
        color = styleColor;
      }
    }

    if (fillColor == null && paletteFillColor != null) {
      fillColor = paletteFillColor;
    }

    if (fillColor != null && paletteFillAlpha != null) {
      Color styleColor = fillColor;
      if (styleColor != null) {
        styleColor = ColorUtils.applyAlphaToColor(styleColor, paletteFillAlpha);
        fillColor = styleColor;

      }
    }

    if (backgroundColor == null && paletteFillBgColor != null) {
      backgroundColor = paletteFillBgColor;
    }

    if (gradientColor == null && paletteFillGradientColor != null) {
      gradientColor = paletteFillGradientColor;
    }

    if (outlineColor == null && paletteFillOutlineColor != null) {
      outlineColor = paletteFillOutlineColor;
    }

    if (linePattern == null && paletteLinePattern != null) {
      linePattern = BaseUpdateHandler.getEnumValue(paletteLinePattern);
    }

    if (fillPattern == null && paletteFillPattern != null) {
      fillPattern = BaseUpdateHandler.getEnumValue(paletteFillPattern);
    }

    if (symbol == null && paletteSymbol != null) {
      symbol = BaseUpdateHandler.getEnumValue(paletteSymbol);
    }

    if (symbolSize == null && paletteSymbolSize != null) {
      symbolSize = paletteSymbolSize;
    }

  }

  /**
   * Update the supplied ChartStyle based on this instance's configured style.
   *
   * @param chartStyle The style to update
   */
  public void updateChartStyle(JCChartStyle chartStyle, BaseChart chart) {
    updateChartStyle(chartStyle, chart, chart.isShowSymbol(), false);
  }

  /**
   * Update the supplied ChartStyle based on this instance's configured style.
   *
   * @param chartStyle The style to update
   */
  public void updateChartStyle(JCChartStyle chartStyle, BaseChart chart, boolean showSymbol, boolean selected) {
    // A single colour first drives line, fill and symbol. Fill-type charts below may then replace
    // the fill and line colours.
    if (this.color != null) {
      chartStyle.setLineColor(this.color);
      chartStyle.setFillColor(this.color);
      chartStyle.setSymbolColor(this.color);
    }
    ChartUtils.setLinePatternOnChartStyle(this.linePattern, chartStyle);
    String ct = chart.getEffectiveChartType();
    //Line width NA to some chart types, skip the associated Enum -> value conversion
    int lineWidth = 1;
    if (ct == null || "plot".equals(ct)) {
      lineWidth = ChartUtils.fromLineThicknessEnumToValue(this.lineThickness, chart.getAutomaticLineThickness());
      if (selected) {
        //Make the line fatter when selected
        lineWidth += 2;
      }
    }
    chartStyle.setLineWidth(lineWidth);
    //Fill attributes - again, guard if this doesn't apply to the chart type
    if ("bar".equals(ct) || "stacking-bar".equals(ct) || "hilo".equals(ct) || "area".equals(ct) || "stacking-area".equals(ct)) {

      // Fill and outline colours apply only to bar, stacking-bar, hilo, area and stacking-area
      // charts.
      if (this.fillColor != null) {
        chartStyle.setFillColor(this.fillColor);
      }
      if (this.outlineColor != null) {
        chartStyle.setLineColor(this.outlineColor);
      }
      if (this.backgroundColor != null) {
        chartStyle.setFillBackground(this.backgroundColor);
      }

      ChartUtils.setFillPatternOnChartStyle(this.fillPattern, chartStyle);

      // This sets a gradient based on the other colors chosen, with a gradient color.
      // If selected, use lighter colors.
      if (chartStyle.getFillPattern() == 14 && this.gradientColor != null) {
        // Used only when the fill pattern read back is 14 and a gradient colour exists. Unselected
        // runs gradientColor to the current fill; selected runs a brighter gradientColor to
        // gradientColor.
        Color tmpColor = chartStyle.getFillColor();
        if (!selected) {
          chartStyle.getFillStyle().setGradientPaint(this.gradientColor, tmpColor, 1);
        } else {
          chartStyle.getFillStyle().setGradientPaint(this.gradientColor.brighter(), this.gradientColor, 1);
        }

      } else if (selected) {
        // Lighter color for fill
        Color tmpColor = chartStyle.getFillColor();
        // Selection without that gradient brightens whatever fill colour is already on the chart
        // style.
        chartStyle.getFillStyle().setColor(tmpColor.brighter());
      }
    }

    if (showSymbol) {
      ChartUtils.setSymbolShapeOnChartStyle(this.symbol, chartStyle);
      if (this.symbolSize != null) {
        chartStyle.setSymbolSize(this.symbolSize);
      }
    } else {
      // With symbols off, the shape is set to 0 whatever this.symbol holds, and symbolSize is
      // ignored.
      chartStyle.setSymbolShape(0);
    }
  }

  public PaletteEntry getPaletteEntry() {
    return this.paletteEntry;
  }

  /**
   * Runs before the palette and only when color is set. Fill defaults to color, gradient to the
   * brighter fill and outline to the darker fill. Without a colour nothing is derived here and the
   * palette supplies these later.
   */
  protected void setColorRelatedDefaults() {
    if (color != null) {
      if (fillColor == null) {
        fillColor = color;
      }
      if (gradientColor == null) {
        gradientColor = deriveDefaultGradientColor(fillColor);
      }
      if (outlineColor == null) {
        outlineColor = deriveDefaultOutlineColor(fillColor);
      }
    }
  }

  /**
   * Derives a default gradient color.
   */
  private static Color deriveDefaultGradientColor(Color fromColor) {
    // A null input gives null, so callers can pass an unset colour.
    if (fromColor == null) {
      return null;
    }
    return fromColor.brighter();
  }

  /**
   * Derives a default outline color.
   */
  private static Color deriveDefaultOutlineColor(Color fromColor) {
    // A null input gives null, so callers can pass an unset colour.
    if (fromColor == null) {
      return null;
    }
    return fromColor.darker();
  }
}
