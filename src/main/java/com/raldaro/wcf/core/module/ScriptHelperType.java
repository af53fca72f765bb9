/*
 * Pairs each of the two script helper kinds with a fixed variable name, which
 * getHelperVariableName returns unchanged.
 */
package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;

public enum ScriptHelperType {
    FUNCTION_HELPER("functionHelper"),
    TASK_SCRIPT_HELPER("taskHelper");

    private String helperVariableName;

    ScriptHelperType(@NotNull String helperVariableName) {
        this.helperVariableName = helperVariableName;
    }

    @NotNull
    public String getHelperVariableName() {
        return helperVariableName;
    }
}
