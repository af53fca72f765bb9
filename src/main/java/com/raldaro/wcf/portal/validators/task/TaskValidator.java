package com.raldaro.wcf.portal.validators.task;

import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.validators.ContextEntityValidator;

import org.jetbrains.annotations.NotNull;

/**
 * Validator of tasks: a name and a well-formed, resolvable context.
 */
public class TaskValidator extends ContextEntityValidator<Task> {
    public TaskValidator(@NotNull LogBuffer log) {
        super(log);
    }
}
