package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.LogBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Validator of associations: a name and a well-formed, resolvable context.
 */
public class AssociationValidator extends ContextEntityValidator<Association> {
    public AssociationValidator(@NotNull LogBuffer log) {
        super(log);
    }
}
