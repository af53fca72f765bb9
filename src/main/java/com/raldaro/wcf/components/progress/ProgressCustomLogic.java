/*
 * Checks a progress component's configuration and adds localized messages to the errors list
 * instead of throwing. totalCount and completedCount must be set together, and taskId must be a
 * context runtime value.
 */
package com.raldaro.wcf.components.progress;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.util.I18n;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Checks that configuration is valid and taskId is valid runtime value.
 *
 */
public class ProgressCustomLogic extends AbstractComponentCustomLogic {

    public void validate(@NotNull ComponentEntity componentEntity,
                         @NotNull List<String> errors,
                         @NotNull ComponentContext componentContext,
                         @NotNull ContextKeyMetaDataProvider widgetKeys) {
        I18n i18n = componentInfo.getI18n();
        ConfigDataObject root = componentEntity.getConfiguration();
        final boolean totalCountSet = root.isSet("totalCount");
        final boolean completedCountSet = root.isSet("completedCount");
        // Exactly one of the two being set is an error; both set or neither set passes. With
        // neither set, the progress bar falls back to the busy indicator.
        if (totalCountSet && !completedCountSet || !totalCountSet && completedCountSet) {
            String i18nErrorMessage = i18n.getString(componentContext.getLocale(), "totalCountCompletedCountPropertiesMismatch");
            errors.add(i18nErrorMessage);
        }
        Object value = root.get("taskId");
        // A null or literal taskId also fails this check, the same condition under which the
        // ProgressViewComponent constructor throws IllegalStateException.
        if (!(value instanceof ContextRuntimeValue)) {
            String i18nErrorMessage = i18n.getString(componentContext.getLocale(), "taskIdError");
            errors.add(i18nErrorMessage);
        }
    }

}
