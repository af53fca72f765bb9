package com.raldaro.wcf.services.script;

/**
 * The <code>ScriptOrigin</code> represents the possible origins of a script.
 */
public enum ScriptOrigin {
    /**
     * The constants are lowercase, so name() and valueOf use these exact spellings.
     */
    function,
    testCase,
    task,
    type,
    ;
}
