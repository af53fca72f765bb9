/*
 * Validates the numeric input's configuration. It reads the configured default "value" as a Double
 * and passes it to the shared min/max check in InputUtils, then runs the shared precision-digit
 * check. Both checks append their messages to the errors list, so the caller sees every problem
 * from one call.
 */
package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.components.input.InputUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NumberInputCustomLogic extends AbstractComponentCustomLogic {


    @Override
    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        ConfigDataObject config = componentEntity.getConfiguration();
        Double defaultValue = (Double)config.get("value");

        InputUtils.validateMinMax(componentContext, componentEntity, errors, defaultValue);
        InputUtils.validatePrecisionDigit(componentContext, componentEntity, errors);
    }
}
