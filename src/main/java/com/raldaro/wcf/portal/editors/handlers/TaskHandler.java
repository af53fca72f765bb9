/*
 * Lists tasks in a table with name, component, id and last-modified columns, adds a dialog for
 * creating tasks, and opens a TaskEditor for a chosen task. The id and timestamp cells are built
 * here, while the name and component cells come from DefinitionUtils in the caller's locale.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.portal.editors.componententity.TaskEditor;
import com.raldaro.wcf.portal.editors.dialogs.NewTask;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for tasks.
 */
public class TaskHandler extends EntityHandler<Task> {
	private static final String[] COLUMN_NAMES = {
		"name", "component", "id", "lastModified"
	};

	public TaskHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		// The 3 matches the position of lastModified in COLUMN_NAMES.
		super(ModuleItemType.task, parentPath, editorContainer, COLUMN_NAMES, 3);
		addComponent(new NewTask(path));
	}

	@Override
	protected DefinitionEditor<Task> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final Task item) {
		return new TaskEditor(editorId, editorContainer, editorModule);
	}

	@Override
	public int getIdColumnIndex() {
		return 2;
	}
	
	@Override
	public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull Task task, final int column) {
		// Column 2 holds the raw id and column 3 turns the millisecond timestamp into a Date;
		// columns 0 and 1 fall through to DefinitionUtils.
		if (column == 2) {
			return task.getId();
		} else if (column == 3) {
			return new Date(task.getTimestamp());
		}

		return DefinitionUtils.getTaskColumnValue(task, column, componentContext.getLocale());
	}
}
