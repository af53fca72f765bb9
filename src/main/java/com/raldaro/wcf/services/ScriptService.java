package com.raldaro.wcf.services;

import com.raldaro.wcf.services.script.ScriptInfo;
import com.raldaro.wcf.services.script.ScriptType;

import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs scripts with the given bindings. eval is expected to be long running, so avoid calling it
 * while holding locks other threads need. It may return null, and any script failure is reported
 * as ScriptException.
 */
public interface ScriptService {

    /**
     * Evaluates the script with the name of the process and passes it the bindings
     * passed in.  If a missing compiled process with the specified name is found,
     * an attempt to compile the process will be made.  It is expected that this
     * is a long running operation and that the bindings represent metadata necessary
     * to run the process.
     *
     * @param script        The source of the script to run.
     * @param scriptInfo    Information about the script, primarily its name.
     * @param parameterMap  The bindings to pass to the script.  These should contain
     *                      data for the process.
     * @return The return value of the script.
     * @throws javax.script.ScriptException Thrown for all sorts of reasons.  See the exception's
     * message for specific details.
     */
    @Nullable
    Object eval(String script, @NotNull ScriptInfo scriptInfo, @NotNull Bindings parameterMap) throws ScriptException;


    /**
     * Gets all the supported types.
     *
     * @return The supported types.
     */
    @NotNull
    Set<ScriptType> getSupportedTypes();

    /**
     * Gets the default process type.
     *
     * @return The default process type.
     */
    @NotNull
    ScriptType getDefaultType();

}
