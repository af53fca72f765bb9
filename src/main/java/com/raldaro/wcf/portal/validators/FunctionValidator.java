/*
 * Validates functions with only the inherited name check, since no validateDefinition of its own
 * is added.
 */
package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.module.function.impl.AbstractFunction;
import com.raldaro.wcf.core.util.LogBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Validator of functions.
 */
public class FunctionValidator extends DefinitionValidator<AbstractFunction> {
    public FunctionValidator(@NotNull LogBuffer log) {
        super(log);
    }
}
