package com.raldaro.wcf.data.query;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a series of conditions to be performed with a "AND"
 */
public interface ConditionsAnd extends Condition {
    /**
     * Declared non-null; the interface sets no minimum list size.
     */
    @NotNull
    List<Condition> getConditions();
}
