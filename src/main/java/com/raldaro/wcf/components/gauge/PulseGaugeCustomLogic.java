/*
 * Validates a pulse gauge configuration by adding one localized message for each arrow dimension
 * that is set and below 1. Unset values are skipped, so zero is rejected only when set explicitly.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class PulseGaugeCustomLogic extends AbstractComponentCustomLogic {

    /**
     * Only appends to errors and never clears it; the two checks are independent, so both messages
     * can be added.
     */
    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                         @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        ConfigDataObject root = componentEntity.getConfiguration();
        I18n i18n = componentInfo.getI18n();
        Locale locale = componentContext.getLocale();

        if (root.isSet("arrowWidth")) {
            int width = root.getInt("arrowWidth");
            if (width < 1) {
                errors.add(i18n.getString(locale, "invalidArrowWidth"));
            }
        }

        if (root.isSet("arrowHeight")) {
            int height = root.getInt("arrowHeight");
            if (height < 1) {
                errors.add(i18n.getString(locale, "invalidArrowHeight"));
            }
        }
    }
}
