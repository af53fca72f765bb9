/*
 * Marks an Action as a statement of the language that an ExecutionEnvironment can run.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.ui.core.actions.Action;

public interface Statement extends Action {
}
