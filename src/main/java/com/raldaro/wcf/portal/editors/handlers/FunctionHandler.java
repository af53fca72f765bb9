/*
 * Lists the functions a module stores under the function item type and opens function editors on
 * them. The inherited add action and item opening both call createDefinitionEditor, then point the
 * editor at an existing or new definition.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.function.impl.AbstractFunction;
import com.raldaro.wcf.portal.editors.function.FunctionEditor;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for functions.
 */
public class FunctionHandler extends NamedEntityHandler<AbstractFunction> {
	public FunctionHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		super(ModuleItemType.function, parentPath, editorContainer);
	}

	@Override
	protected DefinitionEditor<AbstractFunction> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final AbstractFunction item) {
		// The item is not passed on: createEditorForItem sets an existing one with
		// setCurrentDefinition, and processAdd calls addDefinition for a new one.
		return new FunctionEditor(editorId, editorContainer, editorModule);
	}
}
