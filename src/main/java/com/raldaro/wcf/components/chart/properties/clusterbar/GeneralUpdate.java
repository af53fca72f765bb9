/*
 * Applies general cluster bar chart settings to a root target that is cast to both BaseChart and
 * BarChart: bounds honoring, stacking, axis inversion, annotation hiding and chart type.
 * updateProperty handles each property as it arrives, using the data object's value or, when there
 * is none, the declared default. updateDone runs once at the end and turns a stacked "bar" type
 * into "stacking-bar", which depends on both the chart type and the stacking flag having been set.
 * The two customizer properties, which GeneralPreRenderUpdate sets during pre-render, are
 * registered as unsupported here.
 */
package com.raldaro.wcf.components.chart.properties.clusterbar;

import com.raldaro.wcf.components.chart.properties.BarChart;
import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/** Responsible for setting general cluster bar chart properties. */
public class GeneralUpdate extends BaseUpdateHandler
{
    public static final String HONOR_BOUNDS_PROPERTY_NAME = "honorBounds";
    public static final String INVERT_AXES_PROPERTY_NAME = "invertAxes";
    public static final String STACK_PROPERTY_NAME = "stack";
    public static final String HIDE_AXIS_ANNOTATIONS_PROPERTY_NAME = "hideAxisAnnotations";
    public static final String CHART_TYPE_PROPERTY_NAME = "chartType";


    public GeneralUpdate()
    {
        super(true, false, true);
        addUnsupportedProperty("showCustomizer");
        addUnsupportedProperty("showChartTypesInCustomizer");
    }

    @Override
    public void updateProperty(ComponentContext componentContext,
                               Object rootTarget,
                               Object target,
                               ConfigDataObject dataObject,
                               ConfigProperty property)
    {
        super.updateProperty(componentContext, rootTarget, target, dataObject, property);

        String propertyName = property.getName();
        if (propertyName.equals(HONOR_BOUNDS_PROPERTY_NAME))
        {
            // Defaults are compared by identity with Boolean.TRUE, so only that reference counts
            // as true; stacking and inversion follow the same rule.
            if (dataObject != null)
            {
                ((BaseChart) rootTarget).setHonorBounds(dataObject.getBoolean(property.getName()));
            }
            else
            {
                ((BaseChart) rootTarget).setHonorBounds(property.getDefault() == Boolean.TRUE);
            }
        }
        else if (propertyName.equals(STACK_PROPERTY_NAME))
        {
            // Stacking and inversion need a BarChart target; the other properties only need a
            // BaseChart.
            if (dataObject != null)
            {
                ((BarChart) rootTarget).setStacking(dataObject.getBoolean(property.getName()));
            }
            else
            {
                ((BarChart) rootTarget).setStacking(property.getDefault() == Boolean.TRUE);
            }
        }
        else if (propertyName.equals(INVERT_AXES_PROPERTY_NAME))
        {
            if (dataObject != null)
            {
                ((BarChart) rootTarget).setInvertAxes(dataObject.getBoolean(property.getName()));
            }
            else
            {
                ((BarChart) rootTarget).setInvertAxes(property.getDefault() == Boolean.TRUE);
            }
        }
        else if (propertyName.equals(HIDE_AXIS_ANNOTATIONS_PROPERTY_NAME))
        {
            // One boolean drives both axes, so the x and y annotations are always hidden or shown
            // together.
            if (dataObject != null)
            {
                ((BaseChart) rootTarget).setHideXAxisAnnotations(dataObject.getBoolean(property.getName()));
                ((BaseChart) rootTarget).setHideYAxisAnnotations(dataObject.getBoolean(property.getName()));
            }
            else
            {
                boolean defaultHide = property.getDefault() == Boolean.TRUE;

                ((BaseChart) rootTarget).setHideXAxisAnnotations(defaultHide);
                ((BaseChart) rootTarget).setHideYAxisAnnotations(defaultHide);
            }
        }
        else if (propertyName.equals(CHART_TYPE_PROPERTY_NAME))
        {
            // With a data object, the enum string is read from it. Otherwise the default must
            // itself be a ConfigDataObject whose enum value is taken, or the cast throws.
            if (dataObject != null)
            {
                ((BaseChart) rootTarget).setChartType(getEnum(dataObject, property));
            }
            else
            {
                ((BaseChart) rootTarget).setChartType(getEnumValue((ConfigDataObject) property.getDefault()));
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
        // Both casts must succeed, so the root target has to be a BarChart and a BaseChart at
        // once.
        BaseChart chart = ((BaseChart) rootTarget);
        BarChart barChart = ((BarChart) rootTarget);

        // The check runs after every property has been applied. For example, type "bar" with
        // stacking on becomes "stacking-bar", while "bar" without stacking, or any other type,
        // stays as it is.
        if (chart.getChartType().equals("bar"))
        {
            if (barChart.isStacking())
            {
                chart.setChartType("stacking-bar");
            }
        }

        // The base class's completion step runs after the chart type adjustment.
        super.updateDone(componentContext, rootTarget, target, dataObject, parentDataObject);
    }
}
