package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.timebar.MetricStylesUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.jclass.chart.JCChartStyle;

/**
 * Item Update for Bar Or Pie chart
 */
public class ItemUpdate extends BaseUpdateHandler {
    /**
     * Property name for run-time value.
     */
    public static final String VALUE_PROPERTY_NAME = "value";

    /**
     * Property name for run-time value id.
     */
    public static final String ID_PROPERTY_NAME = "id";

    /**
     * Property name for label.
     */
    public static final String LABEL_PROPERTY_NAME = "label";

    /**
     * Property name for style information.
     */
    public static final String STYLE_PROPERTY_NAME = "style";

    /**
     * Property name for selected.
     */
    public static final String SELECTED_PROPERTY_NAME = "selected";

    /**
     * Associated runtime value.
     */
    protected RuntimeValue                valueSource;

    /**
     * The id of the runtime value.
     */
    protected String valueId;
    /**
     * The label of the item.
     */
    protected String label;
    /**
     * The associated style config.
     */
    protected ConfigDataObject styleConfig;

    /**
     * The associated chart style.
     */
    protected JCChartStyle style;

    /**
     * True if the item shall be selected.
     */
    protected boolean selected;

    /**
     * Collects one item's settings into this handler and returns the handler itself. A null data
     * object yields null, so no item is produced.
     */
    @Override
    public Object update(final ComponentContext componentContext, final Object rootTarget, final Object target, final ConfigType dataType,
                         final ConfigProperty dataProperty, final ConfigDataObject dataObject, final ConfigDataObject parentDataObject) {
        if (dataObject == null) {
            return null;
        }

        final ConfigType type = dataObject.getType();

        // Fields are assigned only when the property is set. A reused instance therefore keeps its
        // earlier values for unset properties. The value, style and selected properties are read
        // only if the type also declares them.
        if (type.hasProperty(VALUE_PROPERTY_NAME) && dataObject.isSet(VALUE_PROPERTY_NAME)) {
            valueSource = (RuntimeValue)dataObject.get(VALUE_PROPERTY_NAME);
        }

        if (dataObject.isSet(ID_PROPERTY_NAME)) {
            // id and label are evaluated as runtime values against the inherited timeRange and
            // returned as Strings.
            valueId = evaluateRV(componentContext, rootTarget, dataObject, dataType, ID_PROPERTY_NAME, timeRange,
                                         String.class);
        }
        if (dataObject.isSet(LABEL_PROPERTY_NAME)) {
            label = evaluateRV(componentContext, rootTarget, dataObject, dataType, LABEL_PROPERTY_NAME, timeRange,
                                       String.class);
        }

        // The raw style config is kept alongside the style resolved from it, so both getters
        // describe the same setting.
        if (dataObject.getType().hasProperty(STYLE_PROPERTY_NAME) && dataObject.isSet(STYLE_PROPERTY_NAME)) {
            styleConfig = (ConfigDataObject)dataObject.get(STYLE_PROPERTY_NAME);
            style = getStyleFromStyleConfig(styleConfig, rootTarget, dataObject, componentContext);
        }
        if (dataObject.getType().hasProperty(SELECTED_PROPERTY_NAME) && dataObject.isSet(SELECTED_PROPERTY_NAME)) {
            selected = dataObject.getBoolean(SELECTED_PROPERTY_NAME);
        }

        return this;
    }

    /**
     * Returns the style of a style config
     * 
     * @param config The style configuration.
     * @param rootTarget The chart that is associated to the style.
     * @param dataObject The associated item.
     */
    public JCChartStyle getStyleFromStyleConfig(final ConfigDataObject config, final Object rootTarget,
                                                final ConfigDataObject dataObject, final ComponentContext componentContext) {

        // A new MetricStylesUpdate is used for every call. The chart is passed as both root and
        // target, and the item is passed as the parent data object.
        final MetricStylesUpdate stylesUpdate = new MetricStylesUpdate();
        return (JCChartStyle)stylesUpdate.update(componentContext, rootTarget, rootTarget, config.getType(),
                                                 config.getContainmentProperty(), config, dataObject);
    }

    /**
     * Gets the associated RuntimeValue source (if any).
     * 
     * @return A valid RuntimeValue or null if none is set.
     */
    public RuntimeValue getValueSource() {
        return valueSource;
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
     * Returns the label of the item.
     * 
     * @return The label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the style config.
     * 
     * @return The style config.
     */
    public ConfigDataObject getStyleConfig() {
        return styleConfig;
    }

    /**
     * Returns the style.
     * 
     * @return The style.
     */
    public JCChartStyle getStyle() {
        return style;
    }

    /**
     * True if the item is selected.
     * 
     * @return True if the item is selected.
     */
    public boolean isSelected() {
        return selected;
    }

}
