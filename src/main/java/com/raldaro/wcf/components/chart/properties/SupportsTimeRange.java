package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

/** A chart that shows data over a time range, which its property updates evaluate in. */
public interface SupportsTimeRange {
    TimeRange getTimeRange();

    SpecificTimeRange getSpecificTimeRange();
}
