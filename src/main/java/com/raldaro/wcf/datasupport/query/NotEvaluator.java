package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ConditionNot;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;

/**
 * Implements a 'not' functional test. The test evaluates to true if the inner evaluation
 * does NOT evaluate to true.
 * @see ConditionEvaluator
 */
@SuppressWarnings("JavaDoc")
public class NotEvaluator extends BaseEvaluator<ConditionNot>
{
    private ConditionEvaluator evaluator;

    protected NotEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionNot condition)
    {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException
    {
        // The inner evaluator is built on first use and reused. An exception from it propagates
        // instead of being inverted.
        if (evaluator == null)
            evaluator = helper.createEvaluator(condition.getCondition());

        return !evaluator.evaluate(object, timeRange);
    }
}
