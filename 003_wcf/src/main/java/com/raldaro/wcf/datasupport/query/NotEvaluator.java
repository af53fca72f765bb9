/*
 * Negates one wrapped condition, whose evaluator is built through the helper on first use and
 * reused afterwards.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ConditionNot;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;

public class NotEvaluator extends BaseEvaluator<ConditionNot> {
    /**
     * Null until the first evaluate call.
     */
    private ConditionEvaluator evaluator;

    protected NotEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionNot condition) {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
        if (evaluator == null) {
            evaluator = helper.createEvaluator(condition.getCondition());
        }

        // Exceptions from the inner evaluator pass through unchanged; they are not turned into a
        // result.
        return !(evaluator.evaluate(object, timeRange));
    }
}
