/*
 * Sets two customizer flags, showCustomizer and showChartTypesInCustomizer, on a BaseChart root
 * target during pre-render. Each is read from the data object or, when none is given, from the
 * property's default. GeneralUpdate lists the same two names with addUnsupportedProperty.
 */
package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/**
 * Bar or pie chart display options.
 * 
 * This is where we store whether or not to show the customizer and the chart types in customizer.
 */
public class GeneralPreRenderUpdate extends BaseUpdateHandler {

    /**
     * Property name for show customizer.
     */
    public static final String SHOW_CUSTOMIZER_PROPERTY_NAME = "showCustomizer";
    
    /**
     * Property name for show chart types in customizer.
     */
    public static final String SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME = "showChartTypesInCustomizer";

    /*--------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------*/
    /**
     * Creates a new GeneralPreRenderUpdate
     */
    public GeneralPreRenderUpdate() {
        // Registers the two customizer property names that updateProperty handles.
        super(false, true, false);
        addSupportedProperty(SHOW_CUSTOMIZER_PROPERTY_NAME);
        addSupportedProperty(SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME);
    }

    /*--------------------------------------------------------------
    | Public Methods
    --------------------------------------------------------------*/
    /* (non-Javadoc)
     * @see Updateable#updateProperty(ComponentContext, Object, Object, ConfigDataObject, ConfigProperty)
     */
    public void updateProperty(ComponentContext componentContext,
            Object                   rootTarget,
            Object                   target,
            ConfigDataObject         dataObject,
            ConfigProperty         property)
    {
        // Base handling runs first, before either chart flag is set.
        super.updateProperty(componentContext, rootTarget, target, dataObject, property);

        // The root target must be a BaseChart; any other type fails here with ClassCastException.
        BaseChart chart = (BaseChart)rootTarget;
        String propertyName = property.getName();

        if (propertyName.equals(SHOW_CUSTOMIZER_PROPERTY_NAME)) {
            if (dataObject != null) {
                chart.setShowCustomizer(dataObject.getBoolean(property.getName()));
            } else {
                // The default is compared by reference with Boolean.TRUE, so a null default,
                // Boolean.FALSE or any other object gives false; a default of Boolean.TRUE shows
                // the customizer.
                boolean defaultShow = (property.getDefault() == Boolean.TRUE);
                chart.setShowCustomizer(defaultShow);
            }

        } else if (propertyName.equals(SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME)) {
            if (dataObject != null) {
                chart.setShowChartTypesInCustomizer(dataObject.getBoolean(property.getName()));
            } else {
                // Same default rule as for showCustomizer: only the Boolean.TRUE instance turns
                // chart types on.
                boolean defaultShow = (property.getDefault() == Boolean.TRUE);
                chart.setShowChartTypesInCustomizer(defaultShow);
            }
        }
    }
}
