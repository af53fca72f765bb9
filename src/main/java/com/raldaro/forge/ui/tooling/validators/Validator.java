package com.raldaro.forge.ui.tooling.validators;

import org.jetbrains.annotations.NotNull;

/**
 * Validates a definition and collects the results in a log.
 */
public interface Validator
{
    /**
     * Call validate() before getLog(); the log holds whatever validate() recorded.
     */
    public void validate();
    @NotNull
    public ValidationLog getLog();
}
