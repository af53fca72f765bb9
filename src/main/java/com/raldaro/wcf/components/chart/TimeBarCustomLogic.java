package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.ComponentEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Custom logic for TimeBar.
 *
 */
public class TimeBarCustomLogic extends AbstractChartCustomLogic {

    /**
     * Validate a TimeBar.
     *
     * @param componentEntity   The component entity to validated.
     * @param errors            The list to which errors are added.
     * @param componentContext  The component context.
     * @param provider          The context key metadata provider.
     */
    @Override
    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                         @NotNull ComponentContext componentContext,
                         @NotNull ContextKeyMetaDataProvider provider) {
        // Base chart checks run first, then the time chart data checks. Both add to the same
        // errors list.
        super.validate(componentEntity, errors, componentContext, provider);
        validateTimeChartData(componentEntity, errors, componentContext, provider);
    }

    /**
     * Retrieves an auto selection's, e.g. current metric or time range for drag-time-range selection, value metadata
     *
     * @param actionName The name of the auto selection action binding.
     * @param key The specific source key in the action binding: must be {@code selectedMetricParent} for this component.
     * @param componentEntity Component entity
     * @param provider Error and warning provider
     * @param componentContext Component context
     *
     * @return The value meta data or {@code null} if the key is not valid.
     */
    public ValueMetaData getGeneratedContextKeyMetaData(@Nullable final String actionName,
                                                           @NotNull final String key,
                                                           @NotNull final ComponentEntity componentEntity,
                                                           @NotNull final ContextKeyMetaDataProvider provider,
                                                           @NotNull final ComponentContext componentContext) {
        // Only selectedMetricParent is answered, whatever the action name. Every other key gives
        // null.
        if ("selectedMetricParent".equals(key)) {
            return getForTimeChartMetricParent(actionName, key, componentEntity, provider, componentContext);
        }
        return null;
    }
}
