package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.providers.ProviderFromContext;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.LogBuffer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Validator of entities that manage a context: the context keys must be well formed, and each
 * runtime value in the context must resolve against the entity's inputs and context.
 */
public class ContextEntityValidator<T extends ContextManagingEntity> extends DefinitionValidator<T> {
    public ContextEntityValidator(@NotNull LogBuffer log) {
        super(log);
    }

    @Override
    protected void validateDefinition(@NotNull T entity, @NotNull ComponentContext componentContext) {
        Map<String, Object> context = entity.getContext();
        ValidatorUtils.validateContext(context, false, log, componentContext.getLocale());
        RuntimeValueValidator rvValidator = new RuntimeValueValidator(entity.getId(), entity.getModule(),
                ProviderFromContext.getProvider(entity), log, componentContext);
        for (Object value : context.values()) {
            if (value instanceof RuntimeValue) {
                ((RuntimeValue) value).accept(rvValidator);
            }
        }
    }
}
