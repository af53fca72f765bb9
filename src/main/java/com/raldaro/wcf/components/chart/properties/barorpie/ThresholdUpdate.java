/*
 * Configures pie-chart slice thresholding on the first data view of a chart. updateStart caches
 * that view's pie format in a field, and updateProperty reads it for each of three properties: the
 * threshold method, the threshold value and the minimum slice count. When there is no configured
 * data object, each property falls back to its declared default. If updateStart has not cached a
 * pie format, updateProperty returns at once and changes nothing.
 */
package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCChart;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;
import com.raldaro.wcf.jclass.util.JCNumberUtil;

/** Responsible for setting threshold value. */
public class ThresholdUpdate extends BaseUpdateHandler
{
    public static final String METHOD_PROPERTY_NAME = "method";
    public static final String VALUE_PROPERTY_NAME = "value";
    public static final String MIN_ITEMS_PROPERTY_NAME = "minItems";


    /**
     * Set by updateStart and shared with updateProperty; while it is null every property update is
     * skipped.
     */
    protected JCPieChartFormat pieFormat;


    public ThresholdUpdate()
    {
    }

    @Override
    public void updateStart(Object rootTarget,
                            Object target,
                            ConfigProperty dataProperty,
                            ConfigDataObject dataObject,
                            ConfigDataObject parentDataObject)
    {
        // rootTarget must be a JCChart, or the cast throws.
        JCChart jcchart = (JCChart) rootTarget;
        ChartDataView dataView = jcchart.getDataView(0);
        // Taken from data view 0 and cast to the pie format, so later updates affect only that
        // view.
        pieFormat = (JCPieChartFormat) dataView.getChartFormat(ChartDataView.PIE);
    }

    @Override
    public void updateProperty(ComponentContext componentContext,
                               Object rootTarget,
                               Object target,
                               ConfigDataObject dataObject,
                               ConfigProperty property)
    {
        if (pieFormat == null)
        {
            return;
        }

        if (property.getName().equals(METHOD_PROPERTY_NAME))
        {
            String thresholdMethodEnum;

            if (dataObject == null)
            {
                thresholdMethodEnum = getDefaultEnum(property);
            }
            else
            {
                thresholdMethodEnum = getEnum(dataObject, property);
            }

            // Enum strings map to numeric methods: "item-cutoff" to 0 and "percentile" to 1. Any
            // other string, null included, leaves the current method unchanged.
            if ("item-cutoff".equals(thresholdMethodEnum))
            {
                pieFormat.setThresholdMethod(0);
            }
            else if ("percentile".equals(thresholdMethodEnum))
            {
                pieFormat.setThresholdMethod(1);
            }
        }
        else if (property.getName().equals(VALUE_PROPERTY_NAME))
        {
            // Double.MAX_VALUE is a sentinel for "no value found". It survives only when the
            // default is not a Number (null included), and then the format is left untouched.
            double thresholdValue = Double.MAX_VALUE;

            if (dataObject == null)
            {
                Object propVal = property.getDefault();

                if (propVal instanceof Number)
                {
                    thresholdValue = ((Number) propVal).doubleValue();
                }
            }
            else
            {
                thresholdValue = dataObject.getDouble(property.getName());
            }

            if (thresholdValue != Double.MAX_VALUE)
            {
                // The value is clamped to the 0–100 range, e.g. 150 becomes 100 and -5 becomes 0,
                // before it reaches the format.
                thresholdValue = JCNumberUtil.clamp(thresholdValue, 0.0, 100.0);
                pieFormat.setThresholdValue(thresholdValue);
            }
        }
        else if (property.getName().equals(MIN_ITEMS_PROPERTY_NAME))
        {
            // Integer.MAX_VALUE is the same kind of sentinel, kept when the default is missing or
            // not numeric.
            int minItems = Integer.MAX_VALUE;

            if (dataObject == null)
            {
                Object propVal = property.getDefault();

                if (propVal instanceof Number)
                {
                    // intValue truncates a fractional default, e.g. 3.7 becomes 3.
                    minItems = ((Number) propVal).intValue();
                }
            }
            else
            {
                minItems = dataObject.getInt(property.getName());
            }

            if (minItems != Integer.MAX_VALUE)
            {
                // At least one slice is always requested: a configured 0 or -2 becomes 1, while 5
                // stays 5.
                pieFormat.setMinSlices(Math.max(1, minItems));
            }
        }
    }
}
