/*
 * Lists a module's associations in four columns (name, usage, id and last change) and opens an
 * association editor on one of them. The columns come from getColumnValue, and the table reads the
 * id and timestamp columns by index.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.portal.editors.contextentity.AssociationEditor;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for associations.
 */
public class AssociationHandler extends EntityHandler<Association> {
	private static final String[] COLUMN_NAMES = {
		"name", "usage", "id", "lastModified"
	};

	public AssociationHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		// The 3 is the index of the last-change column in COLUMN_NAMES.
		super(ModuleItemType.association, parentPath, editorContainer, COLUMN_NAMES, 3);
	}

	@Override
	protected DefinitionEditor<Association> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final Association item) {
		// The action context and the item are not used here; DefinitionHandler passes the item to
		// the new editor afterwards through setCurrentDefinition.
		return new AssociationEditor(editorId, editorContainer, editorModule);
	}

	@Override
	public int getIdColumnIndex() {
		// Index of "id" in COLUMN_NAMES.
		return 2;
	}

	@Override
	public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull Association association, final int column) {
		if (column == 0) {
			return association.getDisplayName(componentContext.getLocale());
		} else if (column == 1) {
			return association.getUsage().name(componentContext.getLocale());
		} else if (column == 2) {
			return association.getId();
		}
		// Column 3, and any index above it, shows the timestamp in milliseconds as a Date.
		return new Date(association.getTimestamp());
	}
}
