package com.raldaro.wcf.core.module;

/**
 * Thrown when a {@link Definition} is looked up using a name (identifier) and definition cannot be found to match that
 * name.
 *
 */
public class DefinitionNotFoundException extends ModuleOperationException {
    /**
     * Thrown for failed lookups by name. Catching ModuleOperationException also catches this and
     * InvalidDefinitionIdException.
     */
    public DefinitionNotFoundException(String message) {
        super(message);
    }

    public DefinitionNotFoundException(Throwable cause) {
        super(cause);
    }

    public DefinitionNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
