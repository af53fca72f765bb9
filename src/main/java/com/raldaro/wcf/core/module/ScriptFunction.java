package com.raldaro.wcf.core.module;

import com.raldaro.wcf.services.script.ScriptType;

import org.jetbrains.annotations.NotNull;

/**
 * Script that when called will execute the application logic contained in the function.
 * <p/>
 * The constants name the bindings for the locale, the resource bundle and the specific time range,
 * and the location of the script files.
 *
 */
public interface ScriptFunction extends FunctionWithInputs {
    String LOCALE = "locale";
    String RESOURCE_BUNDLE = "resourceBundle";
    String SPECIFIC_TIME_RANGE = "specificTimeRange";
    /**
     * The trailing slash matters: file names are appended directly. This matches the "scripts/"
     * prefix PSConversionTarget uses when storing script files.
     */
    String SCRIPTS_LOCATION = "scripts/";
    /**
     * Retrieve type of the function script.
     * @return type of the script of this function. Can't be <code>null</code>.
     */
    @NotNull ScriptType getScriptType();

    /**
     * Set type of the function script.
     * @param type of the function script. Can't be <code>null</code>.
     */
    void setScriptType(@NotNull ScriptType type);

    /**
     * Returns the script text.
     *
     * @return the script text.
     */
    String getScriptText();

    /**
     * Replaces any previous script text with the given script text.
     *
     * @param scriptText the new script text.
     */
    void setScriptText(@NotNull String scriptText);
}
