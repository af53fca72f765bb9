package com.raldaro.wcf.datasource.expressions;

import com.raldaro.wcf.data.query.ConditionsOr;

import org.jetbrains.annotations.NotNull;

/** This is an evaluator to answer whether a context objects satisfy an
 * {@link ConditionsOr} condition (a logical OR of sub-conditions).
 *
 * @see ComparisonEvaluator
 * @see ConditionsOr
 *
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.OrEvaluator}
 */
@Deprecated
public class OrEvaluator extends com.raldaro.wcf.datasupport.query.OrEvaluator
{
  /** Class constructor
   * @param helper An {@link EvaluatorHelper} for resolving path expressions
   * @param condition The top level {@link ConditionsOr} to evaluate
   */
  @Deprecated
  public OrEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionsOr condition)
  {
    // Adds no behavior; accepting only this package's EvaluatorHelper narrows which helpers the
    // inherited evaluator can receive.
    super(helper, condition);
  }
}
