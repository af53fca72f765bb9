package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.query.Condition;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for next-generation 'ConditionEvaluator' implementations.  In-memory
 * evaluation is provided for each condition type.  The derived implementation must implement evaluate()
 * for each condition.
 *
 * In-memory filtering using these classes is primarily used when a query contains a 'filterInMemory' condition,
 * which may be added by a datasource when implementing the 'postFilterCondition' method.  See descriptions
 * of that method for more information.
 */
public abstract class BaseEvaluator<T extends Condition> implements ConditionEvaluator
{
    /**
     * The helper instance associated with this evaluator.  A top-level helper is also utilized for
     * iterative processing within the evaluator as needed.
     */
    protected final @NotNull EvaluatorHelper helper;
    /** The condition associated with this evaluator */
    protected final @NotNull T condition;

    /**
     * Construct a base evaluator for the specified condition.
     */
    @SuppressWarnings("ConstantConditions")
    protected BaseEvaluator(@NotNull EvaluatorHelper helper, @NotNull T condition)
    {
        // Neither argument is checked for null here. Subclasses dereference both fields without
        // checking, so callers must pass non-null values.
        this.helper = helper;
        this.condition = condition;
    }
}
