package com.raldaro.wcf.datasource.expressions;

import com.raldaro.wcf.data.query.ConditionIsNull;

import org.jetbrains.annotations.NotNull;

/** Evaluates if the property specified in the condition item non-null when
 * resolved against the objects to execute the evaluation on. <p>
 * 
 * Since all comparison is done against non-primitive object values, no special
 * case is necessary to ignore nulls in the comparison as non-applicable values
 * for the evaluation.
 * 
 * @see AndEvaluator
 * @see ConditionIsNull
 * 
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.IsNullEvaluator}
 */
@Deprecated
public class IsNullEvaluator extends com.raldaro.wcf.datasupport.query.IsNullEvaluator
{
  /** Class constructor
   * @param helper An {@link EvaluatorHelper} for resolving path expressions
   * @param condition The top level {@link ConditionIsNull} to evaluate
   */
  @Deprecated
  public IsNullEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionIsNull condition)
  {
    // Adds no behavior; the null check itself is inherited, and the helper is limited to this
    // package's EvaluatorHelper type.
    super(helper, condition);
  }
}
