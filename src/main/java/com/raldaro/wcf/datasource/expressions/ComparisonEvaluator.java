package com.raldaro.wcf.datasource.expressions;

import com.raldaro.wcf.data.query.ConditionComparison;

import org.jetbrains.annotations.NotNull;

/** Evaluator that answers whether a context object satisfies a
 * {@link ConditionComparison} condition.
 * 
 * @see AndEvaluator
 * @see ConditionComparison
 * 
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.ComparisonEvaluator}
 */
@Deprecated
public class ComparisonEvaluator extends com.raldaro.wcf.datasupport.query.ComparisonEvaluator
{
  /** Class constructor
   * @param helper An {@link EvaluatorHelper} for resolving path expressions
   * @param condition The top level {@link ConditionComparison} to evaluate
   */
  @Deprecated
  public ComparisonEvaluator(EvaluatorHelper helper, @NotNull ConditionComparison condition)
  {
    // Adds no behavior; accepting only this package's EvaluatorHelper narrows which helpers the
    // inherited evaluator can receive.
    super(helper, condition);
  }
}
