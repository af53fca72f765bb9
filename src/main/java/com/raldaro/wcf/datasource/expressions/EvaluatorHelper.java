package com.raldaro.wcf.datasource.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Simple interface to the helper methods that the WCF Condition expression
 * evaluators require to evaluate conditions.
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.EvaluatorHelper}
 */
@Deprecated
public interface EvaluatorHelper extends com.raldaro.wcf.datasupport.query.EvaluatorHelper
{
  /** Gets the value after resolving any parameters and paths.
   * @param pathValue The object containing the paths associated with objets to 
   * use in evaluating the condition.
   * @return The resolved object.
   */
  @Deprecated
  @Nullable
  Object resolvingValue(@NotNull String pathValue);
}
