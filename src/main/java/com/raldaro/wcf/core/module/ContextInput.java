package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents one input to the context of an entity. Each of these may have a default value that it is bound to if the
 * caller did not provide one explicitly.
 */
public interface ContextInput extends TypedInput {

    void setName(@NotNull String newValue);

    /**
     * Takes a TriState rather than a boolean, and the value must not be null.
     */
    void setList(@NotNull TriState newValue);

    /**
     * Returns the Display Name for this Context Input.  The Display Name typically provides additional information
     * about the purposes of this Context Input.
     *
     * @return the Display Name for this entry or <code>null</code> if there was no Display Name specified
     */
    @Nullable
    String getDisplayName();

    void setDisplayName(@Nullable String displayName);

    /**
     * The value type must not be null.
     */
    void setValueType(@NotNull Type valueType);

    boolean isImplicit();

    boolean isRequired();

    void setUsage(@NotNull TypedInput.Usage usage);

    /**
     * The value bound when the caller gives none explicitly. It may be null, meaning there is no
     * default.
     */
    @Nullable
    Object getDefaultValue();

    /**
     * Passing null clears the default.
     */
    void setDefaultValue(@Nullable Object newValue);

    /**
     * Returns <code>true</code> if this ContextInput is able to be used in place of the parameter.
     *
     * @param otherInput the other ContextInput to check for assignability
     * @return whether this ContextInput can be used in place of <var>otherInput</var> or <code>false</code> if it
     *         cannot.
     */
    boolean isAssignableFrom(@Nullable ContextInput otherInput);
}
