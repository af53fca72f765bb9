package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.function.impl.AbstractFunction;
import com.raldaro.wcf.portal.editors.function.FunctionEditor;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for functions.
 */
public class FunctionHandler extends EntityHandler<AbstractFunction> {
	private static final String[] COLUMN_NAMES = {
		"name", "id", "lastModified"
	};

	public FunctionHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		super(ModuleItemType.function, parentPath, editorContainer, COLUMN_NAMES, 2);
	}

	@Override
	protected DefinitionEditor<AbstractFunction> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final AbstractFunction item) {
		return new FunctionEditor(editorId, editorContainer, editorModule);
	}

	@Override
	public int getIdColumnIndex() {
		return 1;
	}

	@Override
	public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull AbstractFunction function, final int column) {
		if (column == 0) {
			return function.getDisplayName(componentContext.getLocale());
		} else if (column == 1) {
			return function.getId();
		}
		return new Date(function.getTimestamp());
	}
}
