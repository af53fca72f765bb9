/*
 * A condition that wraps one other condition, returned by getCondition.
 */
package com.raldaro.wcf.data.query;

/**
 * @see com.raldaro.wcf.data.query.Condition
 */
public interface ConditionNot extends Condition {
    Condition getCondition();
}
