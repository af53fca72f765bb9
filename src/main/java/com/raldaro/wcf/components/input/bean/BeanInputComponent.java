package com.raldaro.wcf.components.input.bean;

import com.raldaro.wcf.components.input.InputComponent;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.messages.StatusMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An input that edits one property (pathToValue) of the object its view gets as primary
 * context input: the value entered is checked by the "validate" expression and written by the
 * "store" expression, or else set on the object itself.
 */
public interface BeanInputComponent extends InputComponent {
    /** The value the user entered; fails when the request holds none or it cannot be read. */
    @Nullable
    Object getValue(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages)
            throws InvalidBeanValueException;

    /** The expression that stores the value ("value" in its context), or null to set it on the object. */
    @Nullable
    RuntimeValue getStore();

    /** The expression that checks the value ("value" in its context), giving messages; or null. */
    @Nullable
    RuntimeValue getValidate();

    /** The path of the edited property in the input object. */
    @Nullable
    String getPathToValue(@NotNull ComponentContext componentContext);
}
