package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;

/**
 * A representation of a requirement than an arbitrary object be within a certain range of values. Valid types
 * must have a defined default ordering. The UI of WCF will represent this as if it was a pair of conditions of
 * "Greater or Equals" and "Less", but will be treated as a single Condition.
 */
public interface ConditionInRange extends Condition {
    /**
     * @return a reference to the subject of the comparison
     */
    @NotNull
    Object getValue();

    /**
     * @return a reference to the low end of the comparison range
     */
    @NotNull
    Object getStart();

    /**
     * @return a reference to the top end of the comparison range
     */
    @NotNull
    Object getEnd();

    /**
     * @deprecated same as getValue
     * @see #getValue()
     */
    @Deprecated
    @NotNull
    Object getLHS();
}
