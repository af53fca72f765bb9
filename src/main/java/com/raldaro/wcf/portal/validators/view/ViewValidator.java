package com.raldaro.wcf.portal.validators.view;

import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.validators.ContextEntityValidator;

import org.jetbrains.annotations.NotNull;

/**
 * Validator of views: a name and a well-formed, resolvable context.
 */
public class ViewValidator<T extends View> extends ContextEntityValidator<T> {
    public ViewValidator(@NotNull LogBuffer log) {
        super(log);
    }
}
