/*
 * Evaluates an OR condition by running the sub-conditions in list order and returning true at the
 * first one that holds. Evaluators for the sub-conditions are created through the helper the first
 * time they are reached and cached in an array whose length is fixed from the condition list at
 * construction.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionsOr;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrEvaluator extends BaseEvaluator<ConditionsOr> {
    /**
     * One slot per sub-condition, in list order, filled lazily.
     */
    private final ConditionEvaluator[] evaluators;

    protected OrEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionsOr condition) {
        super(helper, condition);

        evaluators = new ConditionEvaluator[condition.getConditions().size()];
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
        List<Condition> conditions = condition.getConditions();
        for (int i = 0; i < evaluators.length; i++) {
            ConditionEvaluator evaluator = evaluators[i];
            // Sub-conditions after the first true one are neither built nor evaluated on that
            // call.
            if (evaluator == null) {
                evaluator = helper.createEvaluator(conditions.get(i));
                evaluators[i] = evaluator;
            }
            if (evaluator.evaluate(object, timeRange)) {
                return true;
            }
        }

        // No sub-condition held; an empty condition list also gives false.
        return false;
    }
}
