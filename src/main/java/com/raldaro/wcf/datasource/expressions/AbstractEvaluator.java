package com.raldaro.wcf.datasource.expressions;

import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.datasupport.query.BaseEvaluator;

import org.jetbrains.annotations.NotNull;

/** Generic subclass of {@link ConditionEvaluator} that implements common 
 * members.
 *
 * @see ConditionEvaluator
 *
 * @deprecated use {@link BaseEvaluator}
 */
@Deprecated
public abstract class AbstractEvaluator extends BaseEvaluator<Condition> implements ConditionEvaluator
{

  /** Class constructor
   * @param helper An {@link EvaluatorHelper} for resolving path expressions
   */
  @Deprecated
  protected AbstractEvaluator(@NotNull EvaluatorHelper helper)
  {
    // Passes null as the second argument, whereas the concrete evaluators here pass their
    // condition through.
    super(helper, null);
  }
}
