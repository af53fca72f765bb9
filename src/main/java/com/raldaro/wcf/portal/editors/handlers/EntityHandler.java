package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for the entities of a module (views, tasks): definitions that have a name, an id and a component.
 */
public abstract class EntityHandler<T extends Entity> extends DefinitionHandler<T> {

    protected EntityHandler(@NotNull ModuleItemType itemType, @NotNull String parentPath,
                            @NotNull ModuleItemHandlerContainer editorContainer, @NotNull String[] columnNames,
                            int timestampColumnIndex) {
        super(itemType, parentPath, editorContainer, columnNames, timestampColumnIndex);
    }
}
