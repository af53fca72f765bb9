/*
 * Validates that the "data" configuration names its items in at least one accepted way: "items" is
 * set, or some parentedItems entry sets both itemParents and perItemParent, or countItems sets
 * both items and compareOn. The checks run in that order and the first match returns. If none
 * matches, or there is no "data" object, one localized "dataPropertyNotSet" error is added.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * custom logic for bar and pie charts
 */
public class BarOrPieCustomLogic extends AbstractChartCustomLogic {

    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        // need to check for a bar or pie chart that one of the correct fields is set
        ConfigDataObject configuration = componentEntity.getConfiguration();

        Object data = configuration.get("data");
        if (data != null) {
            ConfigDataObject dataConfig = (ConfigDataObject) data;
            if (dataConfig.isSet("items")) {
                return;
            }

            List<ConfigDataObject> parentedItemsConfigList = dataConfig.getList("parentedItems");
            for (ConfigDataObject parentedItemsConfig : parentedItemsConfigList) {
                // A parented entry counts only when both fields are set. An entry with just one of
                // them does not satisfy the check.
                if (parentedItemsConfig.isSet("itemParents") && parentedItemsConfig.isSet("perItemParent")) {
                    return;
                }
            }

            Object countItems = dataConfig.get("countItems");
            if (countItems != null) {
                ConfigDataObject countItemsConfig = (ConfigDataObject) countItems;
                if (countItemsConfig.isSet("items") && countItemsConfig.isSet("compareOn")) {
                    return;
                }
            }
        }

        I18n i18n = componentInfo.getI18n();
        errors.add(i18n.getString(componentContext.getLocale(), "dataPropertyNotSet"));
    }

}
