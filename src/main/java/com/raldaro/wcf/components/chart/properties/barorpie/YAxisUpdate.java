/*
 * Applies value-axis settings to the first data view of a BarOrPieChart. updateStart registers
 * this handler with the chart and caches the y axis. updateProperty then applies the title, the
 * annotation mode and visibility at once, but only records min and max, with their units, in
 * fields. updateDone applies the recorded bounds after all properties have been seen, so the rules
 * for pairing min and max can compare both values. Getters expose the recorded bounds and units.
 */
package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCAxisTitle;

/** Responsible for assembling y (value) axis properties. */
public class YAxisUpdate extends BaseUpdateHandler
{
    public static final String LABEL_PROPERTY_NAME = "label";
    public static final String ANNOTATION_PROPERTY_NAME = "annotation";
    public static final String HIDE_PROPERTY_NAME = "hide";
    public static final String HIDE_ANNOTATIONS_PROPERTY_NAME = "hideAnnotations";
    public static final String MIN_PROPERTY_NAME = "min";
    public static final String MAX_PROPERTY_NAME = "max";


    /**
     * Cached by updateStart; while it is null both updateProperty and updateDone return without
     * effect.
     */
    protected JCAxis yAxis;
    /**
     * Double.MAX_VALUE means the bound was never set. Each bound keeps its last recorded value
     * until it is replaced.
     */
    protected double min = Double.MAX_VALUE;
    protected double max = Double.MAX_VALUE;
    /**
     * Units come back alongside the numbers from evalNumericWithUnit; they stay null until a bound
     * is recorded.
     */
    protected DataObject minUnit;
    protected DataObject maxUnit;


    public YAxisUpdate()
    {
    }

    @Override
    public void updateStart(Object rootTarget,
                            Object target,
                            ConfigProperty dataProperty,
                            ConfigDataObject dataObject,
                            ConfigDataObject parentDataObject)
    {
        BarOrPieChart bop = (BarOrPieChart) rootTarget;
        // Gives the chart a reference to this handler, whose fields later hold the bounds and
        // units.
        bop.setYAxisUpdater(this);

        ChartDataView dataView = bop.getDataView(0);
        yAxis = dataView.getYAxis();
    }

    @Override
    public void updateProperty(ComponentContext componentContext,
                               Object rootTarget,
                               Object target,
                               ConfigDataObject dataObject,
                               ConfigProperty property)
    {
        if (yAxis == null)
        {
            return;
        }

        // rootTarget must be a BarOrPieChart here as well as in updateStart.
        BarOrPieChart chart = (BarOrPieChart) rootTarget;

        if (property.getName().equals(LABEL_PROPERTY_NAME))
        {
            // The label is evaluated as a runtime value into a String; a null result leaves the
            // existing title in place.
            final String title = evaluateRV(componentContext, rootTarget, dataObject, property, timeRange, String.class);
            if (title != null)
            {
                chart.setYAxisTitle(new JCAxisTitle(title));
            }
        }
        else if (property.getName().equals(ANNOTATION_PROPERTY_NAME))
        {
            String annotationEnum;

            if (dataObject == null)
            {
                annotationEnum = getDefaultEnum(property);
            }
            else
            {
                annotationEnum = getEnum(dataObject, property);
            }

            // "values" turns percentage display off and "percent" turns it on; any other value
            // leaves the setting unchanged.
            if ("values".equals(annotationEnum))
            {
                chart.setPercentage(false);
            }
            else if ("percent".equals(annotationEnum))
            {
                chart.setPercentage(true);
            }
        }
        else if (property.getName().equals(HIDE_PROPERTY_NAME))
        {
            boolean hide;

            if (dataObject != null)
            {
                hide = dataObject.getBoolean(property.getName());
            }
            else
            {
                // Without a data object, the declared default is converted to a boolean through
                // ConversionUtils.
                hide = ConversionUtils.convertToBoolean(property.getDefault());
            }

            // The property says whether to hide the axis, so it is inverted before it becomes
            // visibility.
            yAxis.setVisible(!hide);
        }
        else if (property.getName().equals(HIDE_ANNOTATIONS_PROPERTY_NAME))
        {
            if (dataObject != null)
            {
                chart.setHideYAxisAnnotations(dataObject.getBoolean(property.getName()));
            }
            else
            {
                chart.setHideYAxisAnnotations(ConversionUtils.convertToBoolean(property.getDefault()));
            }
        }
        else if (property.getName().equals(MIN_PROPERTY_NAME))
        {
            NumberAndUnit minObject = evalNumericWithUnit(componentContext, rootTarget, dataObject, property, timeRange);

            // A null result or a null number keeps the previously recorded bound and unit.
            if (minObject != null && minObject.number != null)
            {
                this.min = minObject.number.doubleValue();
                this.minUnit = minObject.unit;
            }
        }
        else if (property.getName().equals(MAX_PROPERTY_NAME))
        {
            NumberAndUnit maxObject = evalNumericWithUnit(componentContext, rootTarget, dataObject, property, timeRange);

            if (maxObject != null && maxObject.number != null)
            {
                this.max = maxObject.number.doubleValue();
                this.maxUnit = maxObject.unit;
            }
        }
    }

    @Override
    public void updateDone(ComponentContext componentContext,
                           Object rootTarget,
                           Object target,
                           ConfigDataObject dataObject,
                           ConfigDataObject parentDataObject)
    {
        if (yAxis == null)
        {
            return;
        }

        // When both bounds are set they are applied only if min < max. For example, min 10 with
        // max 5, or min 5 with max 5, leaves the axis untouched.
        if ((min != Double.MAX_VALUE) && (max != Double.MAX_VALUE))
        {
            if (min < max)
            {
                yAxis.setMin(min);
                yAxis.setMax(max);
                // Annotate-to-range is switched on only in the branches that apply a max.
                yAxis.setAnnotateToRange(true);
            }
        }
        else if (min != Double.MAX_VALUE)
        {
            // With only a min, the axis keeps its own max and annotate-to-range is not changed.
            yAxis.setMin(min);
        }
        else if (max != Double.MAX_VALUE)
        {
            yAxis.setMax(max);
            yAxis.setAnnotateToRange(true);
        }
    }


    /**
     * Returns Double.MAX_VALUE if no max was recorded; getMin follows the same rule.
     */
    public double getMax()
    {
        return max;
    }

    public DataObject getMaxUnit()
    {
        return maxUnit;
    }

    public double getMin()
    {
        return min;
    }

    public DataObject getMinUnit()
    {
        return minUnit;
    }
}
