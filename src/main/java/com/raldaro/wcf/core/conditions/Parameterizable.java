/*
 * Lets a type report the parameter names it references, as a non-null set.
 */
package com.raldaro.wcf.core.conditions;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface Parameterizable {

    @NotNull
    Set<String> getReferencedParameterNames();

}
