package com.raldaro.wcf.core.component;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Renders a script into an appendable; running the rendered script activates an action.
 */
public interface ActionScriptRenderer
{
    /**
     * Renders the java script to activate the action
     *
     * @param appendable StringBuilder where to append the script
     * @throws IOException If anything goes wrong appending to {@code appendable}.
     */
    void render(@NotNull Appendable appendable) throws IOException;
}
