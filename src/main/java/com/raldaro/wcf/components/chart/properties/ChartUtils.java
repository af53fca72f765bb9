/*
 * Static helpers used while building charts. They position the first X axis against its placement
 * Y axis, apply theme line, fill and symbol settings to a chart style, and pick the earliest date
 * from a data point or its parent. They also map line-thickness choices to integer thicknesses and
 * filter hidden metrics out of a list. The methods share no state; each reads or writes only the
 * objects passed to it.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.theme.ThemeConversionUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCChart;
import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.chart.JCFillStyle;
import com.raldaro.wcf.jclass.chart.JCLineStyle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ChartUtils {

    private ChartUtils() {

    }

    /**
     * Resets the placement of the chart's first X axis to 0, then picks a value from the range of
     * the Y axis it is placed against. That value is 5 when the range spans zero, 2 when it is
     * wholly negative, and 1 when its minimum is zero or more. Example: min -10 and max 20 give 5.
     * Without a placement axis the value stays 0.
     */
    public static void tweakXAxisPlacement(JCChart chart) {
        JCAxis xAxis = chart.getChartArea().getXAxis(0);
        JCAxis placementY = xAxis.getPlacementAxis();
        xAxis.setPlacement(0);
        if(placementY != null) {
            if(placementY.getMin() < 0.0) {
                if(placementY.getMax() >= 0.0) {
                    xAxis.setPlacement(5);
                } else {
                    xAxis.setPlacement(2);
                }
            } else {
                xAxis.setPlacement(1);
            }
        }
    }

    /**
     * A style with no line style is left untouched; the pattern string itself is interpreted by
     * ThemeConversionUtils.
     */
    public static void setLinePatternOnChartStyle(String linePatternString, JCChartStyle chartStyle) {
        JCLineStyle lineStyle = chartStyle.getLineStyle();
        if(lineStyle != null) {
            ThemeConversionUtils.setLinePatternOnLineStyle(linePatternString, lineStyle);
        }
    }

    /**
     * Works like the line pattern case, for the fill style, and does nothing when the style has no
     * fill style.
     */
    public static void setFillPatternOnChartStyle(String fillPatternString, JCChartStyle chartStyle) {
        JCFillStyle fillStyle = chartStyle.getFillStyle();
        if(fillStyle != null) {
            ThemeConversionUtils.setFillPatternOnFillStyle(fillPatternString, fillStyle);
        }
    }

    /**
     * Maps a theme symbol name to the chart's integer shape code: "none" is 0, and "dot" through
     * "square" are 1 to 10 in the order tested. A null or unknown name leaves the current shape
     * unchanged, since the literal-first equals calls never throw.
     */
    public static void setSymbolShapeOnChartStyle(String symbolString, JCChartStyle chartStyle) {
        if("dot".equals(symbolString)) {
            chartStyle.setSymbolShape(1);
        } else if("box".equals(symbolString)) {
            chartStyle.setSymbolShape(2);
        } else if("triangle".equals(symbolString)) {
            chartStyle.setSymbolShape(3);
        } else if("diamond".equals(symbolString)) {
            chartStyle.setSymbolShape(4);
        } else if("star".equals(symbolString)) {
            chartStyle.setSymbolShape(5);
        } else if("vertical-line".equals(symbolString)) {
            chartStyle.setSymbolShape(6);
        } else if("horizontal-line".equals(symbolString)) {
            chartStyle.setSymbolShape(7);
        } else if("cross".equals(symbolString)) {
            chartStyle.setSymbolShape(8);
        } else if("circle".equals(symbolString)) {
            chartStyle.setSymbolShape(9);
        } else if("square".equals(symbolString)) {
            chartStyle.setSymbolShape(10);
        } else if("none".equals(symbolString)) {
            chartStyle.setSymbolShape(0);
        }
    }

    /**
     * Gets the earliest date from the dataPoint, the value MetricObject, or the parent DataObject.
     */
    public static Date getEarliestDateFromDataPoint(@Nullable DataPoint valueDP, DataObject parent, Date earliestDate, ComponentContext componentContext) {
        Date newEarliest = earliestDate;
        DataObject valueDObj = null;
        DataObject metricDObj = null;
        DataObject parentDObj = null;
        if(valueDP != null) {
            Object value = valueDP.getValue(componentContext);
            if(value instanceof DataObject) {
                valueDObj = (DataObject) value;
            }
            metricDObj = valueDP.getResultsMetricObject(-1);
            parentDObj = valueDP.getResultsParent(-1);
        }

        // Only one object is consulted, the first non-null in this order: the data point's results
        // metric object, its value if that is a DataObject, its results parent, then the given
        // parent.
        DataObject earliestDObj;
        if(metricDObj != null) {
            earliestDObj = metricDObj;
        } else if(valueDObj != null) {
            earliestDObj = valueDObj;
        } else if(parentDObj != null) {
            earliestDObj = parentDObj;
        } else {
            earliestDObj = parent;
        }

        // Keeps the earlier of earliestDate and that object's earliest date, ignoring null on
        // either side. Example: with earliestDate null the object's date is returned, and when the
        // object's date is later, earliestDate is kept.
        if(earliestDObj != null) {
            Date valueEarliest = earliestDObj.getEarliestDate();
            if(valueEarliest != null
                    && (newEarliest == null || valueEarliest.before(newEarliest))) {
                newEarliest = valueEarliest;
            }
        }

        return newEarliest;
    }

    /**
     * Returns a value for a line thickness.
     *
     * @param lineThicknessEnum the line thickness (null or automatic or small or medium or large)
     * @param automaticLineThickness the line thickness value to be used if the enum value is null or set to automatic
     * @return int line thickness
     */
    public static int fromLineThicknessEnumToValue(LineThickness lineThicknessEnum, int automaticLineThickness) {
        int lineThickness;

        // Null and automatic both fall back to the caller's value, while small, medium and large
        // map to 1, 2 and 3.
        if((lineThicknessEnum == null)
                || (LineThickness.automatic == lineThicknessEnum)) {
            lineThickness = automaticLineThickness;

        } else if (LineThickness.small == lineThicknessEnum) {
            lineThickness = 1;

        } else if (LineThickness.medium == lineThicknessEnum) {
            lineThickness = 2;

        } else if (LineThickness.large == lineThicknessEnum) {
            lineThickness = 3;

        } else {
            // should not be able to get here so let's make sure that it does something reasonable if it does.
            lineThickness = 1;
        }

        return lineThickness;
    }

    /**
     * Returns a new list, never null, holding the metrics that the chart does not hide; the input
     * list itself is not changed. A null or empty input gives an empty list, and a null chart
     * hides nothing.
     */
    public static List<DataObject> getVisibleMetrics(@Nullable TimeChart chart, @Nullable List<DataObject> metrics) {
        List<DataObject> visibleMetricObjects = new ArrayList<>();
        if (metrics != null && !metrics.isEmpty()) {
            visibleMetricObjects.addAll(metrics);
            if (chart != null) {
                // removeAll drops every entry equal to a hidden metric, duplicates included.
                visibleMetricObjects.removeAll(chart.getHiddenMetrics());
            }
        }
        return visibleMetricObjects;
    }
}
