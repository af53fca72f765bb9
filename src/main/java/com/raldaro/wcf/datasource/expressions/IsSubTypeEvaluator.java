package com.raldaro.wcf.datasource.expressions;

import com.raldaro.wcf.data.query.ConditionIsSubType;

import org.jetbrains.annotations.NotNull;

/** Evaluator that answers whether a context object satisfies a
 * {@link ConditionIsSubType} condition.
 * 
 * @see AndEvaluator
 * @see ConditionIsSubType
 * 
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.IsSubTypeEvaluator}
 */
@Deprecated
public class IsSubTypeEvaluator extends com.raldaro.wcf.datasupport.query.IsSubTypeEvaluator
{
  /** Class constructor
   * @param helper An {@link EvaluatorHelper} for resolving path expressions
   * @param condition The top level {@link ConditionIsSubType} to evaluate
   */
  @Deprecated
  public IsSubTypeEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionIsSubType condition)
  {
    // Adds no behavior; the subtype check is inherited, and the helper is limited to this
    // package's EvaluatorHelper.
    super(helper, condition);
  }
}
