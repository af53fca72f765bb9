/*
 * Maps each supported condition type to its evaluator and passes itself in as the helper. Nested
 * AND, OR and NOT evaluators therefore create their children through this same dispatch.
 * Expression evaluation and the query description are left to subclasses, and the evaluators call
 * back into them.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionComparison;
import com.raldaro.wcf.data.query.ConditionInRange;
import com.raldaro.wcf.data.query.ConditionIsNull;
import com.raldaro.wcf.data.query.ConditionIsSubType;
import com.raldaro.wcf.data.query.ConditionNot;
import com.raldaro.wcf.data.query.ConditionsAnd;
import com.raldaro.wcf.data.query.ConditionsOr;

import org.jetbrains.annotations.NotNull;

/**
 * Helper base class for next-generation 'ConditionEvaluator' implementations.  This helper provides the common logic
 * to instantiate a condition evaluator for each supported condition type.
 */
public abstract class BaseEvaluatorHelper implements EvaluatorHelper
{
    @Override
    public @NotNull ConditionEvaluator createEvaluator(@NotNull Condition condition)
    {
        // The instanceof tests run in order and the first match wins. A condition object that
        // matched several of these types would get the earliest listed evaluator.
        if (condition instanceof ConditionsAnd)
            return new AndEvaluator(this, (ConditionsAnd)condition);
        else if (condition instanceof ConditionsOr)
            return new OrEvaluator(this, (ConditionsOr)condition);
        else if (condition instanceof ConditionNot)
            return new NotEvaluator(this, (ConditionNot)condition);
        else if (condition instanceof ConditionIsNull)
            return new IsNullEvaluator(this, (ConditionIsNull)condition);
        else if (condition instanceof ConditionIsSubType)
            return new IsSubTypeEvaluator(this, (ConditionIsSubType)condition);
        else if (condition instanceof ConditionComparison)
            return new ComparisonEvaluator(this, (ConditionComparison)condition);
        else if (condition instanceof ConditionInRange)
            return new InRangeEvaluator(this, (ConditionInRange)condition);

        // Condition types outside the seven checked above end here with an unchecked exception,
        // not a DataSourceException. A null condition also lands here, because every instanceof
        // test is false on null.
        throw new IllegalArgumentException("Inknown condition type");
    }
}
