/*
 * Lists the renderers of a module and opens a renderer editor on one, using the name, id and
 * last-change columns of NamedEntityHandler.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;
import com.raldaro.wcf.portal.editors.moduleitem.RendererEditor;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for renderers.
 */
public class RendererHandler extends NamedEntityHandler<RendererEntity> {
	public RendererHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		super(ModuleItemType.renderer, parentPath, editorContainer);
	}

	@Override
	protected DefinitionEditor<RendererEntity> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final RendererEntity item) {
		// The action context and the item are not used here; DefinitionHandler gives the editor
		// its item afterwards.
		return new RendererEditor(editorId, editorContainer, editorModule);
	}
}
