package com.raldaro.wcf.datasource.expressions;

import com.raldaro.wcf.data.query.ConditionNot;

import org.jetbrains.annotations.NotNull;

/** Evaluator that answers whether a context object satisfies a
 * {@link ConditionNot} condition.
 * 
 * @see AndEvaluator
 * @see ConditionNot
 * 
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.NotEvaluator}
 */
@Deprecated
public class NotEvaluator extends com.raldaro.wcf.datasupport.query.NotEvaluator
{
  /** Class constructor
   * @param helper An {@link EvaluatorHelper} for resolving path expressions
   * @param condition The top level {@link ConditionNot} to evaluate
   */
  @Deprecated
  public NotEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionNot condition)
  {
    // Adds no behavior; the negation is inherited, and the helper is limited to this package's
    // EvaluatorHelper.
    super(helper, condition);
  }
}
