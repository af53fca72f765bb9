/*
 * Maps each query condition to the evaluator that handles it and passes this helper into it, so
 * that composite evaluators build the evaluators for their children through the same factory.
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

public abstract class BaseEvaluatorHelper implements EvaluatorHelper {
    /**
     * The checks run in a fixed order and the first instanceof match wins, so a condition object
     * that is an instance of more than one of these types gets the evaluator of the earliest
     * check. Each call returns a new evaluator; the AND, OR and NOT evaluators keep the ones they
     * create.
     */
    @NotNull public ConditionEvaluator createEvaluator(@NotNull Condition condition) {
        if (condition instanceof ConditionsAnd) {
            return new AndEvaluator(this, (ConditionsAnd) condition);
        }

        if (condition instanceof ConditionsOr) {
            return new OrEvaluator(this, (ConditionsOr) condition);
        }

        if (condition instanceof ConditionNot) {
            return new NotEvaluator(this, (ConditionNot) condition);
        }

        if (condition instanceof ConditionIsNull) {
            return new IsNullEvaluator(this, (ConditionIsNull) condition);
        }

        if (condition instanceof ConditionIsSubType) {
            return new IsSubTypeEvaluator(this, (ConditionIsSubType) condition);
        }

        if (condition instanceof ConditionComparison) {
            return new ComparisonEvaluator(this, (ConditionComparison) condition);
        }

        if (condition instanceof ConditionInRange) {
            return new InRangeEvaluator(this, (ConditionInRange) condition);
        }

        // Any other Condition subtype fails here with an unchecked IllegalArgumentException rather
        // than a DataSourceException.
        throw new IllegalArgumentException("Inknown condition type");
    }
}
