package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter of the tasks a flow may run: beside the checks of every entity filter, the task's
 * required inputs must be fillable from the flow's context, as the subclass decides in
 * isValidInput.
 */
public abstract class AbstractTaskFlowFilter extends NonDeprecatedEntityFilter<Task> {
    protected AbstractTaskFlowFilter(@Nullable Module currentModule) {
        super(currentModule);
    }

    /** Whether the flow, with the given context, may run the task. */
    public boolean isValidTarget(@NotNull Task task, @Nullable ContextKeyMetaDataProvider provider,
                                 @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext) {
        for (ContextInput input : task.getContextInputs().values()) {
            if (input.isRequired() && !isValidInput(input, provider, context, componentContext)) {
                return false;
            }
        }
        return true;
    }

    protected abstract boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider provider,
                                         @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext);
}
