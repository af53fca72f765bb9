package com.raldaro.wcf.datasource.expressions;

import com.raldaro.wcf.data.query.ConditionInRange;

import org.jetbrains.annotations.NotNull;

/** Evaluator that completes a condition tree by answering whether the context
 * objects represent an item in a range (handles the "inRange" type of sub-
 * condition).
 *
 * @see ConditionEvaluator
 *
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.InRangeEvaluator}
 */
@Deprecated
public class InRangeEvaluator extends com.raldaro.wcf.datasupport.query.InRangeEvaluator
{
  /** Class constructor
   * @param helper An {@link EvaluatorHelper} for resolving path expressions
   * @param condition The top level {@link ConditionInRange} to evaluate
   */
  @Deprecated
  public InRangeEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionInRange condition)
  {
    // Adds no behavior; the range check is inherited, and the helper is limited to this package's
    // EvaluatorHelper.
    super(helper, condition);
  }
}
