package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCChart;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;

/**
 * Other Item Update for Bar Or Pie chart
 */
public class OtherItemUpdate extends BaseUpdateHandler {
    /**
     * Property name for run-time value id.
     */
    public static final String ID_PROPERTY_NAME = "id";

    /**
     * Property name for label.
     */
    public static final String LABEL_PROPERTY_NAME = "label";

    /**
     * The style property name.
     */
    public static final String STYLE_PROPERTY_NAME = "style";

    /**
     * The threshold property name.
     */
    public static final String THRESHOLD_PROPERTY_NAME = "threshold";

    /**
     * The property name for selected property.
     */
    public static final String SELECTED_PROPERTY_NAME = "selected";

    /**
     * The id of the runtime value.
     */
    protected String valueId;

    /**
     * True if the item shall be selected.
     */
    protected boolean selected = false;

    /**
     * The associated style config.
     */
    protected ConfigDataObject styleConfig;

    /**
     * Constructor for this update.
     */
    public OtherItemUpdate() {
    }

    /**
     * Applies the "other" item to the pie format of the first data view and records its id,
     * selection and style config. A null data object yields null.
     */
    @Override
    public Object update(final ComponentContext componentContext, final Object rootTarget, final Object target,
                         final ConfigType dataType, final ConfigProperty dataProperty, final ConfigDataObject dataObject,
                         final ConfigDataObject parentDataObject) {
        if (dataObject == null) {
            return null;
        }

        final ChartDataView dataView = ((JCChart)rootTarget).getDataView(0);
        final JCPieChartFormat pieFormat = (JCPieChartFormat)(Object)dataView.getChartFormat(ChartDataView.PIE);

        if (dataObject.isSet(ID_PROPERTY_NAME)) {
            valueId = evaluateRV(componentContext, rootTarget, dataObject, dataType, ID_PROPERTY_NAME, timeRange,
                                         String.class);
        }
        // The label may be a runtime value, which is evaluated, or any other object, which is
        // converted with toString. A set but null label passes null to setOtherLabel.
        if (dataObject.isSet(LABEL_PROPERTY_NAME)) {
            String label = null;
            final Object labelConfig = dataObject.get(LABEL_PROPERTY_NAME);

            if (labelConfig instanceof RuntimeValue) {
                label = evaluateRV(componentContext, rootTarget, labelConfig, LABEL_PROPERTY_NAME, timeRange, String.class);
            } else if (labelConfig != null) {
                label = labelConfig.toString();
            }

            pieFormat.setOtherLabel(label);
        }

        // Only the style config is stored. It is not resolved into a chart style here.
        if (dataObject.isSet(STYLE_PROPERTY_NAME)) {
            styleConfig = (ConfigDataObject)dataObject.get(STYLE_PROPERTY_NAME);
        }

        // The threshold is handled by a new ThresholdUpdate, with the chart as target and this
        // item as parent. Its return value is not used.
        if (dataObject.isSet(THRESHOLD_PROPERTY_NAME)) {
            final ConfigDataObject thresholdObject = (ConfigDataObject)dataObject.get(THRESHOLD_PROPERTY_NAME);
            final ThresholdUpdate thresholdUpdate = new ThresholdUpdate();
            final ConfigProperty property = dataType.getProperty(THRESHOLD_PROPERTY_NAME);
            thresholdUpdate.update(componentContext, rootTarget, rootTarget, thresholdObject.getType(), property, thresholdObject,
                                   dataObject);
        }

        if (dataObject.isSet(SELECTED_PROPERTY_NAME)) {
            selected = dataObject.getBoolean(SELECTED_PROPERTY_NAME);
        }

        return this;
    }

    /**
     * Returns the value id of the sample.
     * 
     * @return value id of the sample.
     */
    public String getValueId() {
        return valueId;
    }

    /**
     * True if the item is selected.
     * 
     * @return True if the item is selected.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns the style config.
     * 
     * @return The style config.
     */
    public ConfigDataObject getStyleConfig() {
        return styleConfig;
    }

}
