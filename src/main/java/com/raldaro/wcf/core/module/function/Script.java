package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.module.ScriptFunction;

/**
 * Script function.
 */
public interface Script extends ScriptFunction {

}
