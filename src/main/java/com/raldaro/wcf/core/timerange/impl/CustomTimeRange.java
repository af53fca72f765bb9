/*
 * Subclass of com.raldaro.wcf.core.timerange.CustomTimeRange that passes start, end, granularity
 * and, optionally, a focus time or a point limit unchanged to the superclass constructor. Every
 * constructor then logs the same warning, the private no-argument one included.
 */
package com.raldaro.wcf.core.timerange.impl;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class CustomTimeRange extends com.raldaro.wcf.core.timerange.CustomTimeRange {
    private static final Log LOG = LogFactory.getLog(CustomTimeRange.class);

    /**
     * Private, so only code inside this class can build an instance without dates. It still logs
     * the warning.
     */
    private CustomTimeRange() {
        LOG.warn("This class should not be used directly, please use one of the functions to create time ranges");
    }

	public CustomTimeRange(@NotNull Date start, @NotNull Date end, long granularity) {
        super(start, end, granularity);
        LOG.warn("This class should not be used directly, please use one of the functions to create time ranges");
    }

    public CustomTimeRange(@NotNull Date start, @NotNull Date end, long granularity, @NotNull Date focusTime) {
		super(start, end, granularity, focusTime);
        LOG.warn("This class should not be used directly, please use one of the functions to create time ranges");
    }

    public CustomTimeRange(@NotNull Date start, @NotNull Date end, long granularity, int maxPoints) {
		super(start, end, granularity, maxPoints);
        LOG.warn("This class should not be used directly, please use one of the functions to create time ranges");
    }

}
