package com.raldaro.wcf.core.component;

import org.jetbrains.annotations.NotNull;

/**
 * Extends the renderer so that a configured handler can render its own script. The parameter
 * setters return this so calls can be chained.
 */
public interface ActionScriptHandler extends ActionScriptRenderer
{
    /**
     * Kind of script being requested. FragmentObjectCache.getActionScriptHandler takes one of
     * these together with a fragment key. The constants are ordered, so adding one in the middle
     * changes the ordinal() values.
     */
    public enum Type
    {
        normal,
        dwell,
        form
    }
    
    /**
     * Sets the parameter on this {@link ActionScriptHandler}
     * @param name The name of the parameter to set
     * @param value The new value of the parameter
     * @return {@code this} for chaining.
     */
    @NotNull
    ActionScriptHandler setParameter(@NotNull String name, @NotNull String value);

    /**
     * Sets the parameter on this {@link ActionScriptHandler}
     * @param name The name of the parameter to set
     * @param value The new value of the parameter
     * @param clear {@code true} to clear any other extant parameters with the same name
     * @return {@code this} for chaining.
     */
    @NotNull
    ActionScriptHandler setParameter(@NotNull String name, @NotNull String value, boolean clear);

    /**
     * Clears all parameters from this {@link ActionScriptHandler}
     */
    void clearParameters();
    
    /**
     * Removes a parameter from this {@link ActionScriptHandler}
     * @param name The name of the parameter to remove
     */
    void removeParameter(@NotNull String name);
    
    /**
     * Gets an escaped string version of this action script. Returns same value as {@link Object#toString()}
     * except it will escape all string literals. This is useful in XML processing where the chars need to be parsed
     * out to properly associate the script correctly in the client code
     * @return An escaped string representation of this action script
     */
    @NotNull
    String toEscapedString();
}
