/*
 * Where a script comes from; FUNCTION is the only value.
 */
package com.raldaro.forge.ui.core.services.script;

public enum ScriptOrigin {
    FUNCTION
}
