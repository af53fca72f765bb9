package com.raldaro.wcf.datasource.expressions;

/** Abstract evaluator that answer whether a set of subject objects satisfy
 * a condition defined in a WCF Condition document.
 *
 * @see AndEvaluator
 * @see ComparisonEvaluator
 *
 * @deprecated use {@link com.raldaro.wcf.datasupport.query.ConditionEvaluator}
 */
@Deprecated
public interface ConditionEvaluator extends com.raldaro.wcf.datasupport.query.ConditionEvaluator
{
}
