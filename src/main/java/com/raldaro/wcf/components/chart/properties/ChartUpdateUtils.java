/*
 * Static helpers that prepare chart axes and markers for a unit of measure. They convert marker
 * values into an axis unit and find the largest, add Y axes to the chart area, work out axis
 * precision and unit labels, and add a second temperature axis. checkForExtraUnitAxis chains
 * createNewYAxis and setupRelatedAxis, which in turn uses getDefaultUnitLabel and getUnitPrecision
 * to title and format the new axis. Unit properties are read against the time range taken from the
 * component context, and the class keeps no state of its own.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.TemperatureUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCAxisFormula;
import com.raldaro.wcf.jclass.chart.JCAxisTitle;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCMarker;

import java.util.List;

public class ChartUpdateUtils {

    /**
     * Precision used when neither the caller nor the unit supplies one; getUnitPrecision treats
     * Integer.MAX_VALUE as "not supplied".
     */
    public static final int DEFAULT_AXIS_PRECISION = 0;

    private ChartUpdateUtils() {

    }

    /**
     * Rewrites each UnitMarker that has a unit so that its value and unit match targetUnit, then
     * returns the largest value among markers included in the data bounds. A null list gives
     * Double.MAX_VALUE, while an empty list, or one with no included markers, gives
     * -Double.MAX_VALUE. Example: markers 10 (included) and 50 (excluded) return 10, even though
     * both are converted.
     */
    public static double convertMarkersToUnit(ComponentContext componentContext, List<JCMarker> markers, DataObject targetUnit) {
        if(markers == null) {
            return Double.MAX_VALUE;
        }

        double markerMax = -Double.MAX_VALUE;
        for(JCMarker marker : markers) {
            if(marker instanceof UnitMarker) {
                UnitMarker unitMarker = (UnitMarker) marker;
                DataObject markerUnit = unitMarker.getUnit();
                // With no unit on either side the marker keeps its value unconverted; the unit is
                // replaced only after the value is converted, so the conversion still starts from
                // the old unit.
                if(markerUnit != null && targetUnit != null) {
                    marker.setValue(UnitRenderer.convertValueToNewUnit(componentContext, markerUnit, targetUnit, marker.getValue()));
                    unitMarker.setUnit(targetUnit);
                }
            }

            // only include markers which are included in the data bounds in the max marker calculation.
            if(marker.isIncludedInDataBounds()) {
                markerMax = Math.max(markerMax, marker.getValue());
            }
        }
        return markerMax;
    }

    /**
     * Creates a new Y axis for the layer.
     *
     * @param rootChart The root chart object to which the layer will belong
     * @param targetDV The layer data view for which to create the new Y axis, or null
     * @return A new Y axis
     */
    public static JCAxis createNewYAxis(BaseChart rootChart, ChartDataView targetDV) {
        JCChartArea chartArea = rootChart.getChartArea();
        JCAxis newAxis = new JCAxis(chartArea, true, 0);
        // Every chart type other than "plot" anchors the new axis origin at zero.
        if(!"plot".equals(rootChart.getEffectiveChartType())) {
            newAxis.setOrigin(0.0);
        }
        // The index equals the current count of Y axes, so the new axis is appended after all
        // existing ones.
        chartArea.setYAxis(chartArea.getYAxes().size(), newAxis);
        if(targetDV != null) {
            // Links the new axis and the view's X axis as each other's placement axis;
            // tweakXAxisPlacement later reads this link to position the X axis.
            targetDV.setYAxis(newAxis);
            newAxis.setPlacementAxis(targetDV.getXAxis());
            targetDV.getXAxis().setPlacementAxis(newAxis);
        }
        return newAxis;
    }

    /**
     * Integer.MAX_VALUE in metricPrecision means no precision was given, and only then is the
     * unit's "precision" value read for the current time range. Example: 2 gives 2 whatever the
     * unit holds; MAX_VALUE with a unit precision of 3 gives 3; MAX_VALUE with a null unit or no
     * precision value gives DEFAULT_AXIS_PRECISION.
     */
    public static int getUnitPrecision(ComponentContext componentContext, DataObject unit, int metricPrecision) {
        int axisPrecision = metricPrecision;
        if(unit != null) {
            SpecificTimeRange specificTimeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
            if (axisPrecision == Integer.MAX_VALUE) {
                Object precisionValue = unit.get("precision", specificTimeRange);
                if (precisionValue != null) {
                    axisPrecision = ConversionUtils.convertToInt(precisionValue);
                }
            }
        }

        if (axisPrecision == Integer.MAX_VALUE) {
            axisPrecision = DEFAULT_AXIS_PRECISION;
        }

        return axisPrecision;
    }

    /**
     * For headings, returns "long (short)" built from the localized plural long name and short
     * name, falling back to whichever one is non-empty. Otherwise it returns just the short name.
     * Example: "Seconds" and "s" give "Seconds (s)". A null unit gives an empty string, and if
     * both names are empty or null the long name is returned as it is.
     */
    public static String getDefaultUnitLabel(ComponentContext componentContext, DataObject metricUnit, boolean heading) {
        if(metricUnit == null) {
            return "";
        }

        if(heading) {
            String locUnitName = UnitRenderer.getLocalizedUnitName(componentContext.getLocale(), metricUnit, "pluralLongName");
            String locUnitShortName = UnitRenderer.getLocalizedUnitName(componentContext.getLocale(), metricUnit, "shortName");
            if(locUnitShortName == null || "".equals(locUnitShortName) ) {
                return locUnitName;
            }  else if (locUnitName == null || "".equals(locUnitName)) {
                return locUnitShortName;
            }
            return locUnitName + " (" + locUnitShortName + ")";

        } else {
            return UnitRenderer.getLocalizedUnitName(componentContext.getLocale(), metricUnit, "shortName");
        }
    }

    /**
     * Only units whose type is named "Temperature" and that have a related unit get an extra Y
     * axis. The new axis is attached to no data view and takes its values from unitYAxis through
     * its formula.
     */
    public static void checkForExtraUnitAxis(ComponentContext componentContext, DataObject unit, JCAxis unitYAxis, BaseChart rootChart) {
        if(unit == null) {
            return;
        }
        SpecificTimeRange specificTimeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        String unitGroupName = unit.getType().getName();
        if("Temperature".equals(unitGroupName)) {
            DataObject relUnit = TemperatureUtils.getRelatedUnit(unit, specificTimeRange);
            if(relUnit != null) {
                JCAxis relAxis = createNewYAxis(rootChart, null);
                setupRelatedAxis(componentContext, unit, relUnit, unitYAxis, relAxis, specificTimeRange);
            }
        }
    }

    /**
     * Makes relAxis derive from srcAxis through the axis formula. The pairs 1.8 with 32 and 0.5556
     * with -17.78 are the Celsius to Fahrenheit conversion and its inverse: 100 × 1.8 + 32 = 212,
     * and 212 × 0.5556 - 17.78 ≈ 100. Any other source unit name leaves the multiplier and
     * constant as they were.
     */
    protected static void setupRelatedAxis(ComponentContext componentContext, DataObject srcUnit, DataObject relUnit, JCAxis srcAxis, JCAxis relAxis, SpecificTimeRange specificTimeRange) {
        JCAxisFormula formula = relAxis.getFormula();
        formula.setOriginator(srcAxis);
        String srcUnitName = (String) srcUnit.get("name", specificTimeRange);
        if("celsius".equals(srcUnitName)) {
            formula.setMultiplier(1.8);
            formula.setConstant(32.0);
        } else if ("fahrenheit".equals(srcUnitName)) {
            formula.setMultiplier(0.5555555555555556);
            formula.setConstant(-17.77777777777778);
        }
        // The related axis is titled with the short unit name. Because MAX_VALUE is passed, it
        // gets the related unit's own precision, or DEFAULT_AXIS_PRECISION when the unit has none.
        relAxis.setTitle(new JCAxisTitle(getDefaultUnitLabel(componentContext, relUnit, false)));
        relAxis.setPrecision(getUnitPrecision(componentContext, relUnit, Integer.MAX_VALUE));
    }

    /**
     * Reads the "opacity" float of the theme's "thresholds" style and scales it to a percentage,
     * truncated toward zero. Example: 0.5 gives 50, and a missing style or opacity gives 100.
     */
    public static int getThresholdOpacity(ComponentContext componentContext) {
        Theme theme = componentContext.getTheme();
        ThemeObject thresholdsStyle = theme.get("/theme/style[@name=\"thresholds\"]");
        Float thresholdThemeAlpha = null;
        if (thresholdsStyle != null) {
            thresholdThemeAlpha = thresholdsStyle.getFloat("opacity");
        }
        int thresholdAlpha;
        if (thresholdThemeAlpha == null) {
            // default to 100
            thresholdAlpha = 100;
        } else {
            thresholdAlpha = (int) (thresholdThemeAlpha * 100);
        }
        return thresholdAlpha;
    }

}
