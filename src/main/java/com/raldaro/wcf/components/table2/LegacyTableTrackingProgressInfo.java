package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import org.jetbrains.annotations.NotNull;

/**
 * The progress of a row table's data with legacy caching: the run-time value is evaluated once, and its outcome is kept across
 * requests until the table's context changes or the progress is cancelled.
 */
public class LegacyTableTrackingProgressInfo extends TableTrackingProgressInfo {

    public LegacyTableTrackingProgressInfo(@NotNull BaseRowTable table, @NotNull RuntimeValue rv) {
        super(table, rv);
    }

    @Override
    protected boolean isToEvaluate(@NotNull ComponentContext runningContext) {
        return !evaluated;
    }
}
