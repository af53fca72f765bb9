/*
 * Evaluates script text against the given bindings, with a ScriptInfo describing its source; the
 * result may be null, and failures surface as ScriptException.
 */
package com.raldaro.forge.ui.core.services;

import com.raldaro.forge.ui.core.services.script.ScriptInfo;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ScriptService {

    public @Nullable Object eval(String script, @NotNull ScriptInfo info, @NotNull Bindings bindings) throws ScriptException;

}
