/*
 * Marks a condition on the object returned by getObject, the subject tested for null.
 */
package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;

public interface ConditionIsNull extends Condition {
    @NotNull
    Object getObject();
}
