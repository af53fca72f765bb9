package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;

/**
 * A parameter for input into a query.
 *
 */
public interface QueryParameter extends TypedInput {

    /**
     * Sets the parameter's name.
     *
     * @param name the parameter's name. Can't be {@code null}.
     */
    void setName(@NotNull String name);

    /**
     * Sets the parameter's value type.
     *
     * @param type the value type. Can't be {@code null}.
     */
    void setValueType(@NotNull Type type);
        
    /**
     * Sets whether this is a list parameter. A tri-state value is used so it can be told whether this was
     * explicitly set (either true or false) or left undetermined.
     *
     * @param isList whether this should be a List parameter. Can't be {@code null}.
     */
    void setList(@NotNull TriState isList);

    
    
}
