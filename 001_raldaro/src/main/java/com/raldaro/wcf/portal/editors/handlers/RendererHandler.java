package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;
import com.raldaro.wcf.portal.editors.moduleitem.RendererEditor;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for renderers.
 */
public class RendererHandler extends EntityHandler<RendererEntity> {
	private static final String[] COLUMN_NAMES = {
		"name", "id", "lastModified"
	};

	public RendererHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		super(ModuleItemType.renderer, parentPath, editorContainer, COLUMN_NAMES, 2);
	}

	@Override
	protected DefinitionEditor<RendererEntity> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final RendererEntity item) {
		return new RendererEditor(editorId, editorContainer, editorModule);
	}

	@Override
	public int getIdColumnIndex() {
		return 1;
	}

	@Override
	public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull RendererEntity renderer, final int column) {
		if (column == 0) {
			return renderer.getDisplayName(componentContext.getLocale());
		} else if (column == 1) {
			return renderer.getId();
		}
		return new Date(renderer.getTimestamp());
	}
}
