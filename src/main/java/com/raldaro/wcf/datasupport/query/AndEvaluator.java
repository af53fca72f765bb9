/*
 * Evaluates a conjunction of conditions in memory and stops at the first child that is false.
 * Child evaluators are built through the helper only when first reached, then cached by index, so
 * later children are never created while earlier ones fail.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionsAnd;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implements an AND in-memory filtering evaluation.
 * @see ConditionEvaluator
 */
public class AndEvaluator extends BaseEvaluator<ConditionsAnd>
{
    private final ConditionEvaluator[] evaluators;

    public AndEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionsAnd condition)
    {
        super(helper, condition);
        // Slots start null and are filled in evaluate; the length follows the condition count at
        // construction.
        evaluators = new ConditionEvaluator[condition.getConditions().size()];
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException
    {
        List<Condition> conditions = condition.getConditions();
        for (int i = 0; i < evaluators.length; i++)
        {
            ConditionEvaluator evaluator = evaluators[i];
            if (evaluator == null)
            {
                evaluator = helper.createEvaluator(conditions.get(i));
                evaluators[i] = evaluator;
            }

            if (!evaluator.evaluate(object, timeRange))
                return false;
        }

        // With no conditions the loop is skipped, so an empty AND is true.
        return true;
    }
}
