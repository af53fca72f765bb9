/*
 * Gives the named entities three shared columns: display name, id and last change. Subclasses only
 * name their item type and create their editor.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for the entities that are listed by their name, their id and their last change (queries, functions, renderers).
 */
public abstract class NamedEntityHandler<T extends Entity> extends EntityHandler<T> {
	private static final String[] COLUMN_NAMES = {
		"name", "id", "lastModified"
	};

	protected NamedEntityHandler(final @NotNull ModuleItemType itemType, final @NotNull String parentPath,
			final @NotNull ModuleItemHandlerContainer editorContainer) {
		// The 2 is the index of "lastModified" in COLUMN_NAMES.
		super(itemType, parentPath, editorContainer, COLUMN_NAMES, 2);
	}

	@Override
	public int getIdColumnIndex() {
		return 1;
	}

	@Override
	public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull T entity, final int column) {
		if (column == 0) {
			return entity.getDisplayName(componentContext.getLocale());
		} else if (column == 1) {
			return entity.getId();
		}
		// Column 2, or any higher index, shows the timestamp in milliseconds as a Date.
		return new Date(entity.getTimestamp());
	}
}
