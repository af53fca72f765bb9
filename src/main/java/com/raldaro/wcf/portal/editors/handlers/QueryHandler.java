/*
 * Lists the queries of a module and opens a query editor on one of them. It overrides processAdd
 * so that a new query starts with a selection type.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;
import com.raldaro.wcf.portal.editors.query.QueryEditor;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for queries.
 */
public class QueryHandler extends NamedEntityHandler<QueryEntity> {
	public QueryHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		super(ModuleItemType.query, parentPath, editorContainer);
	}

	@Override
	protected DefinitionEditor<QueryEntity> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final QueryEntity item) {
		// The action context and the item are not used here; DefinitionHandler sets the item on
		// the editor afterwards.
		return new QueryEditor(editorId, editorContainer, editorModule);
	}

	/**
	 * A new query starts with its selection type: the parameter "type", a qualified type name, or else any object.
	 */
	@Override
	public String processAdd(@NotNull final ActionContext actionContext) {
		// The editor is built directly instead of through createDefinitionEditor, and goes into
		// the next free tab.
		final QueryEditor editor = new QueryEditor(editorContainer.getNextTabId(), editorContainer, module);
		editor.setDefinitionAuth(editorContainer.canChangeModule(module));
		editor.addDefinition(actionContext);
		final String type = actionContext.getParameter("type");
		// Without a "type" parameter, the query selects any object.
		editor.setSelectedType(type == null ? TypeRegistry.WCF_OBJECT : TypeRegistry.getType(type));
		editorContainer.addTab(editor, true);
		// The container path is returned, so the action leads back to the editor container.
		return editorContainer.getPath();
	}
}
