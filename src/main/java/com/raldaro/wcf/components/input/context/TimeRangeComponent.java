/*
 * A time-range selector whose options are the TimeRange objects listed under the "ranges"
 * configuration property. The chosen range is stored in the component context under a generated
 * "selection"/"timeRange" key, which getCurrentItem reads back. When the view has no
 * configuration, or none of the listed entries is a TimeRange, the global ranges from
 * TimeRangeManager are offered instead.
 */
package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.timerange.TimeRangeManager;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRangeComponent extends BaseSingleSelection {

    private static final Log LOG = LogFactory.getLog(TimeRangeComponent.class);

    public TimeRangeComponent(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    @Nullable
    public Object getCurrentItem(@NotNull ComponentContext componentContext) {
        final String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), "selection", "timeRange");
        return componentContext.getContext().get(contextKey);
    }

    @Override
    @NotNull
    protected List<?> getItemsFromConfig(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        List<TimeRange> items;
        if (config != null) {
            final List<?> ranges = config.getList("ranges");
            // Entries that are not TimeRange objects are logged and skipped, so items can be
            // shorter than ranges.
            items = new ArrayList<TimeRange>(ranges.size());
            for (Object range : ranges) {
                if (range instanceof TimeRange)
                    items.add((TimeRange) range);
                else
                    LOG.warn("range item is not a time range: " + range);
            }
            // Example: ranges holding only two strings leaves items empty, so the global list is
            // used. A single valid range among them would be offered alone instead.
            if (items.isEmpty())
                // Use global Time Range configuration instead
                items =  TimeRangeManager.getGlobalTimeRanges();
        } else {
            LOG.debug("The configuration for the view: " + getViewId() + " is null. Trying global Time Range configuration.");
            // Use global Time Range configuration instead
            items = TimeRangeManager.getGlobalTimeRanges();
        }
        return items;
    }

    @Override
    protected void addToContext(@NotNull ComponentContext componentContext, @Nullable Object item) {
        String key = ContextUtils.getKeyForGeneratedContext(getView(), "selection", "timeRange");
        componentContext.getContext().put(key, item);
    }
}
