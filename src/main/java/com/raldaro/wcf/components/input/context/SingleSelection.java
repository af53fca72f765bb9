/*
 * A single-selection component whose options come from an "items" RuntimeValue evaluated against
 * each context, with the selection stored under a generated "selection"/"selectedItem" key. When
 * "includeOnlySelectedElementsInAllTimeComputation" is set, getEarliestDate records the earliest
 * date over all items in the earliestDate field, and reports the selection's own earliest date
 * when something is selected. After context initialisation and every context change,
 * updateTimeRange moves a context "timeRange" that starts at the earliest time so it starts at the
 * recorded date. That field is shared state: updateTimeRange changes nothing until getEarliestDate
 * has stored a non-null date.
 */
package com.raldaro.wcf.components.input.context;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleSelection extends BaseSingleSelection {

    private static final Log LOG = LogFactory.getLog(SingleSelection.class);
    private static final String SELECTED_ITEM = "selectedItem";
    /**
     * Earliest date over all items. getEarliestDate sets it while the flag is on and resets it to
     * null when the flag is off; updateTimeRange reads it.
     */
    private Date earliestDate;

    public SingleSelection(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        return isRequiredDataAvailable(componentContext, "items");
    }

    @Override
    public void initContext(@NotNull ComponentContext componentContext) {
        super.initContext(componentContext);
        // Runs after the superclass has initialised the context, so a timeRange it leaves in
        // getContext() is adjusted. The two overrides below follow the same order.
        updateTimeRange();
    }

    @Override
    public void applyContextChanges(@NotNull ComponentContext componentContext, ViewComponent exclude) {
        super.applyContextChanges(componentContext, exclude);
        updateTimeRange();
    }

    @Override
    public void contextUpdated(@NotNull ComponentContext componentContext, ViewComponent exclude) {
        super.contextUpdated(componentContext, exclude);
        updateTimeRange();
    }

    protected void updateTimeRange() {
        if (getConfiguration().getBoolean("includeOnlySelectedElementsInAllTimeComputation")) {
            final Context tmpContext = getContext();
            TimeRange timeRange = (TimeRange) tmpContext.get("timeRange");
            // Only custom ranges are touched. A missing entry or another TimeRange type stays as
            // it is.
            if (timeRange instanceof CustomTimeRange) {
                final CustomTimeRange customTimeRange = (CustomTimeRange) timeRange;
                // The range is replaced by a new instance built from earliestDate, with the other
                // two arguments null, and written back under the same "timeRange" key.
                if (customTimeRange.startsWithEarliestTime() && (earliestDate != null)) {
                    timeRange = customTimeRange.getInstance(earliestDate, null, null);
                    tmpContext.put("timeRange", timeRange);
                }
            }
        }
    }

    @Override
    @Nullable
    public Date getEarliestDate(@NotNull ComponentContext componentContext) {
        // Earliest date over every item, computed by the superclass helper whether or not the flag
        // is set.
        final Date date =  getEarliestDate(componentContext, "items");
        if (getConfiguration().getBoolean("includeOnlySelectedElementsInAllTimeComputation")) {
            earliestDate = date;
            Object contextValue = getCurrentItem(componentContext);
            // A null selection or an empty list counts as no selection. Example: a one-element
            // selection list reports that element's earliest date, while [] falls back to the
            // all-items date kept in earliestDate.
            if( contextValue != null &&  ( !(contextValue instanceof List) || !((List) contextValue).isEmpty()) )
                 return DataObjectUtils.getEarliestDate(contextValue);
            return earliestDate;
        } else {
            earliestDate = null;
        }
        return date;
    }

    @Override
    @Nullable
    public Object getCurrentItem(@NotNull ComponentContext componentContext) {
        final String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), "selection", SELECTED_ITEM);
        Object item = componentContext.getContext().get(contextKey);
        // Stored selections may be RuntimeValues. They are evaluated per context, and a failed
        // evaluation reads as no selection.
        if (item instanceof RuntimeValue) {
            try {
                item = ((RuntimeValue)item).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.info("Can't evaluate RuntimeValue in the context", e);
                item = null;
            }
        }
        return item;
    }

    @Override
    @NotNull
    protected List<?> getItemsFromConfig(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        assert config != null : "Configuration is null for view: " + getViewId();
        RuntimeValue rv = (RuntimeValue) config.get("items");
        assert rv != null : "'items' property is not configured";

        Object value = null;
        try {
            value = rv.getValue(componentContext);
        } catch (RuntimeValueException e) {
            LOG.warn("Failed to evaluate 'items' property", e);
        }
        // A failed evaluation leaves value null, which returns an empty list without the second
        // warning. Only a non-null value that is not a list logs it.
        if (!(value instanceof List)) {
            if (value != null)
                LOG.warn("'items' property does not evaluate to a List");
            return Collections.emptyList();
        } else {
            return (List<?>) value;
        }
    }

    @Override
    protected void addToContext(@NotNull ComponentContext componentContext, @Nullable Object item) {
        String key = ContextUtils.getKeyForGeneratedContext(getView(), "selection", SELECTED_ITEM);
        componentContext.getContext().put(key, item);
    }
}
