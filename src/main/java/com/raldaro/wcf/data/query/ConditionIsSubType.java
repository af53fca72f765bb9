package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;

/**
 * A Condition verifying against the type of object accessed through the supplied reference. The path reference
 * (when resolved) must reference a single object of any type compatible with the type name referred by the
 * typename attribute.
 */
public interface ConditionIsSubType extends Condition {
    /**
     * @return the qualified type name that the object will be compared against to see if they are compatible.
     */
    @NotNull
    String getTypeName();
}
