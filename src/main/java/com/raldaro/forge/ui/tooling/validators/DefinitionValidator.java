/*
 * Validator that also returns the definition it checks, never null.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.ui.core.data.editable.Editable;

import org.jetbrains.annotations.NotNull;

public interface DefinitionValidator<T extends Editable> extends Validator
{
    @NotNull
    T getDefinition();
}
