package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;

/**
 * Applies one configured property (or a group of them) of a chart to the chart object. The
 * handlers are named in the configuration types and made by reflection.
 */
public interface PropertyUpdate {
    /**
     * @param rootTarget the chart
     * @param target     the object the property applies to (the chart, or a part of it)
     * @param type       the type of the configured value
     * @param property   the property
     * @param dataObject the configured value of the property
     * @param parentDataObject the configured values that hold dataObject
     * @return the object the update made, if any
     */
    Object update(ComponentContext componentContext, Object rootTarget, Object target, ConfigType type,
                  ConfigProperty property, ConfigDataObject dataObject, ConfigDataObject parentDataObject);
}
