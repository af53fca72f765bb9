package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The public interface to a helper class that provides access to all ConditionEvaluator expression
 * methods from a single entry point. This is primarily needed by the AndEvaluator and OrEvaluator,
 * where each expression can involve an entirely different condition type.
 */
public interface EvaluatorHelper
{
    /**
     * Returns a short description describing the query - used when logging errors during evaluation.
     * @return the string description.
     */
    @NotNull String getQueryDescription();

    /**
     * Evaluate a WCF-DO expression - generally used during ConditionEvaluator processing to
     * evaluate expression conditions.
     * @param expression the expression
     * @param object the non-null object to be evaluated.
     * @param timeRange the applicable time range to use for time-specific WCF-DO queries.
     * @return the object returned from the expression
     * @throws DataSourceException if an error occurs evaluating the expression.
     */
    @Nullable Object evaluate(@NotNull Object expression, @NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException;

    /**
     * Create an evaluator associated with the specified condition.
     * @param condition the condition.
     * @return the new ConditionEvaluator.
     */
    @NotNull ConditionEvaluator createEvaluator(@NotNull Condition condition);

}
