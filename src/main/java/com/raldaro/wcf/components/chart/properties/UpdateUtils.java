package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.data.metric.MetricHelper;
import com.raldaro.wcf.core.data.metric.MetricValueName;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.chart.JCChartStyle;

import java.awt.Color;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UpdateUtils {

    /**
     * For each palette entry i, replaces styles[i] with a fresh copy and applies the entry to it.
     * With doHoleStyles, holeStyles[i] is handled likewise from the entry's hole palette entry. A
     * null or empty palette leaves both lists untouched. styles must not be null when entries
     * exist.
     */
    public static void updateStylesFromPaletteEntry(List<ThemeObject> paletteEntries, List<DataStyle> styles, List<DataStyle> holeStyles, boolean doHoleStyles, BaseChart chart) {
        if (paletteEntries == null || paletteEntries.isEmpty()) {
            return;
        }

        int i = 0;
        for (ThemeObject paletteEntry : paletteEntries) {
            if (doHoleStyles) {
                PaletteEntry holePaletteEntry = null;
                if (paletteEntry instanceof PaletteEntry) {
                    holePaletteEntry = ((PaletteEntry) paletteEntry).getHolePaletteEntry();
                }
                if (holePaletteEntry == null) {
                    // No hole palette entry: add a null placeholder so the hole styles stay aligned with the styles
                    if (holeStyles != null && i >= holeStyles.size()) {
                        holeStyles.add(null);
                    }
                } else {
                    DataStyle holeStyle = ensureStyleObject(holeStyles, i);
                    if (holeStyle != null) {
                        // styles[i] is read before it is updated at the bottom of this pass, so
                        // the hole style takes the color the style had before this palette entry.
                        if (i < styles.size()) {
                            DataStyle style = styles.get(i);
                            // If head series is explicitly transparent don't override it.
                            if (style != null && style.color != null) {
                                holeStyle.color = style.color;
                                holeStyle.setColorRelatedDefaults();
                            }
                        }
                        holeStyle.applyPaletteEntry(holePaletteEntry, chart);
                    }
                }
            }

            DataStyle style = ensureStyleObject(styles, i);
            style.applyPaletteEntry(paletteEntry, chart);
            i++;
        }
    }

    /**
     * Returns a private copy stored at index i, so edits never reach a shared instance. It appends
     * only one element, so i must not exceed size; callers walk from 0 upward. A null list returns
     * null.
     */
    protected static DataStyle ensureStyleObject(List<DataStyle> styles, int i) {
        if (styles == null) {
            return null;
        }
        DataStyle style;
        if (i >= styles.size()) {
            style = new DataStyle();
            styles.add(style);
        } else {
            style = styles.get(i);
            if (style == null) {
                style = new DataStyle();
                styles.set(i, style);
            } else {
                // Don't trust that the cached copy isn't used elsewhere
                style = new DataStyle(style);
                styles.set(i, style);
            }
        }
        return style;
    }

    /**
     * Applies a gradient from a brighter to a darker version of the style's fill color to the gradient paint of the provided style.
     *
     * @param style the chart style that will have its gradient modified.
     */
    public static void applyGradientFromStyleColors(JCChartStyle style) {
        Color seriesColor = style.getFillColor();
        Color brighter = seriesColor.brighter();
        Color darker = seriesColor.darker();
        // The alpha is copied from the fill color explicitly, so both gradient ends keep the
        // series transparency.
        style.getFillStyle().setGradientPaint(new Color(brighter.getRed(), brighter.getGreen(), brighter.getBlue(), seriesColor.getAlpha()), new Color(darker.getRed(), darker.getGreen(), darker.getBlue(), seriesColor.getAlpha()), 1);
    }

    private UpdateUtils() {
    }

    /**
     * Takes a time range histogram item and, using the provided metricProperty, gathers the appropriate value from it.
     * A null metricProperty means "average", "none" means no value, and "min-max" is resolved through {@link MetricHelper}.
     *
     * @param componentContext the Component Context for this execution.
     * @param histItem the histogram bucket.
     * @param metricProperty the metric of interest.
     * @param periodAverage the average over the specified period.
     * @param unitConverter optional converter used to scale the value.
     * @param ignoreZeroSamples if true, any HistItem that has a sample count of 0 will return MAX_VALUE.
     * @param timeRange the time range used to read the bucket's values.
     *
     * @return the value in the histogram bucket appropriate to the requested metricProperty or {@link Double#MAX_VALUE}
     * if there is no metric or no value.
     */
    public static double getNumericMetricValue(@NotNull ComponentContext componentContext, DataObject histItem, String metricProperty, double periodAverage, UnitRenderer unitConverter, boolean ignoreZeroSamples, SpecificTimeRange timeRange) {

        // A bucket with no samples returns the MAX_VALUE sentinel before any metric lookup.
        if (ignoreZeroSamples) {
            if (ConversionUtils.convertToInt(histItem.get("count", timeRange)) == 0) {
                return Double.MAX_VALUE;
            }
        }

        String effectiveMetricProperty = getEffectiveMetricProperty(histItem, metricProperty, periodAverage, timeRange);

        if (effectiveMetricProperty == null) {
            return Double.MAX_VALUE;
        }

        Object yObj = histItem.get(effectiveMetricProperty, timeRange);
        return getNumericAsDouble(componentContext, yObj, unitConverter);
    }

    /**
     * Only minMax differs from its enum name. "min-max" is the string getEffectiveMetricProperty
     * recognizes.
     */
    public static String fromMetricValueNameToOldStyleEnumString(MetricValueName mvName) {
        if (mvName == MetricValueName.minMax) {
            return "min-max";
        } else {
            return mvName.name();
        }
    }

    /**
     * null maps to "average", "none" maps to null (no value), and "min-max" is resolved per
     * bucket. Any other name is used unchanged as the property to read.
     */
    public static String getEffectiveMetricProperty(DataObject histItem, String metricProperty, double periodAverage, SpecificTimeRange timeRange) {
        String effectiveMetricProperty = metricProperty;
        if (metricProperty == null) {
            effectiveMetricProperty = "average";
        } else if ("none".equals(metricProperty)) {
            effectiveMetricProperty = null;
        } else if ("min-max".equals(metricProperty)) {
            effectiveMetricProperty = MetricHelper.getEffectiveMetricProperty(histItem, MetricValueName.minMax, periodAverage, timeRange);
        }
        return effectiveMetricProperty;
    }

    public static double getNumericAsDouble(@NotNull ComponentContext componentContext, Object yObj, UnitRenderer unitConverter) {
        if (yObj == null) {
            return Double.MAX_VALUE;
        }
        double yDouble;
        if (yObj instanceof Number) {
            yDouble = ((Number) yObj).doubleValue();
        } else {
            // A value that is not numeric makes parseDouble throw NumberFormatException.
            yDouble = Double.parseDouble(yObj.toString());
        }

        // The MAX_VALUE sentinel is never scaled, so callers can still recognize it.
        if (unitConverter != null && yDouble != Double.MAX_VALUE) {
            return unitConverter.getScaledValue(componentContext, yDouble);
        } else {
            return yDouble;
        }
    }
}
