/*
 * View container at the root of a page. It exposes one nested view component, a non-null list of
 * time ranges, whether a custom time range is allowed, and whether it has a metric and events.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RootViewComponent extends ViewComponentContainer {

    ViewComponent getNestedViewComponent();

    @NotNull
    List<TimeRange> getTimeRanges();

    boolean isCustomTimeRangeAllowed();

    boolean hasMetric();

    boolean hasEvents();
}
