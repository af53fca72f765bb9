/*
 * Groups several conditions into one, where the list from getConditions is combined with OR.
 */
package com.raldaro.wcf.data.query;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * @see com.raldaro.wcf.data.query.Condition
 */
public interface ConditionsOr extends Condition {
    @NotNull
    List<Condition> getConditions();
}
