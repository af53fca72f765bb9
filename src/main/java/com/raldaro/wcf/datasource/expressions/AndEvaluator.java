package com.raldaro.wcf.datasource.expressions;

import com.raldaro.wcf.data.query.ConditionsAnd;

import org.jetbrains.annotations.NotNull;

/** Evaluator that answers whether a context object satisfies an
 * {@link ConditionsAnd} condition (a logical AND of sub-conditions).
 *
 * @see ComparisonEvaluator
 * @see ConditionsAnd
 *
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.AndEvaluator}
 */
@Deprecated
public class AndEvaluator extends com.raldaro.wcf.datasupport.query.AndEvaluator
{
  /** Class constructor
   * @param helper An {@link EvaluatorHelper} for resolving path expressions
   * @param condition The top level {@link ConditionsAnd} to evaluate
   */
  @Deprecated
  public AndEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionsAnd condition)
  {
    // Adds no behavior; accepting only this package's EvaluatorHelper narrows which helpers the
    // inherited evaluator can receive.
    super(helper, condition);
  }
}
