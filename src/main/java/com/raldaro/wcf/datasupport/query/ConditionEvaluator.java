package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;

/**
 * Simple interface providing in-memory condition evaluation. Evaluating a condition returns true or
 * false depending on the truthfulness of the condition. This interface is primarily used when a
 * data source returns all objects it has available, and the query-related filtering must be performed
 * locally.
 *
 * <br/><br/>Currently-defined implementations of this interface include:
 * <ul>
 *   <li>{@link AndEvaluator} - implements AND evaluation
 *   <li>{@link ComparisonEvaluator} - implements comparison evaluation
 *   <li>{@link InRangeEvaluator} - implements 'in range' evaluation
 *   <li>{@link IsNullEvaluator} - implements 'is null' evaluation
 *   <li>{@link IsSubTypeEvaluator} - implements 'is type' evaluation
 *   <li>{@link NotEvaluator} - implements 'not' evaluation
 *   <li>{@link OrEvaluator} - implements OR evaluation
 * </ul>
 */
public interface ConditionEvaluator
{
    /**
     * Performs in-memory evaluation to ensure that the object meets the criteria of the
     * condition used to create the evaluator.
     *
     * @param object the object to be evaluated.
     * @param timeRange the applicable time range to use for time-specific WCF-DO queries.
     * @return true if the condition evaluates to true.
     * @throws DataSourceException if an error occurs talking to the underlying data source.
     */
    boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException;
}
