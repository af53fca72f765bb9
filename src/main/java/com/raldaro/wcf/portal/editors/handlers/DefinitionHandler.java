package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditor;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler for the definitions a module stores by item type: lists them and opens a definition editor on one, or on a new one.
 */
public abstract class DefinitionHandler<T extends Definition> extends AbstractModuleItemHandler<T> {

    protected DefinitionHandler(@NotNull ModuleItemType itemType, @NotNull String parentPath,
                                @NotNull ModuleItemHandlerContainer editorContainer, @NotNull String[] columnNames,
                                int timestampColumnIndex) {
        super(itemType, parentPath, editorContainer, columnNames, timestampColumnIndex);
    }

    @Override
    @NotNull
    public Collection<T> getItems(@NotNull ComponentContext componentContext) {
        return module.getDefinitions(getItemType());
    }

    @Override
    @Nullable
    public String canAdd(Locale locale) {
        return module.canStore(locale);
    }

    /**
     * The editor shows the item; it may be edited when the container lets the user change the module.
     */
    @Override
    @NotNull
    protected ModuleItemEditor createEditorForItem(ActionContext actionContext, @NotNull String editorId, @NotNull T item) {
        DefinitionEditor<T> editor = createDefinitionEditor(actionContext, editorId, module, item);
        editor.setCurrentDefinition(item);
        editor.setDefinitionAuth(editorContainer.canChangeModule(module));
        return editor;
    }

    /**
     * Opens an editor in a new tab on a new definition of the current module.
     */
    @ProcessAction("add")
    public String processAdd(@NotNull ActionContext actionContext) {
        String editorId = editorContainer.getNextTabId();
        DefinitionEditor<T> editor = createDefinitionEditor(actionContext, editorId, module, null);
        editor.setDefinitionAuth(editorContainer.canChangeModule(module));
        editor.addDefinition(actionContext);
        editorContainer.addTab(editor, true);
        return editorContainer.getPath();
    }

    /**
     * Creates the editor for the item, or for a new definition when the item is null.
     */
    protected abstract DefinitionEditor<T> createDefinitionEditor(ActionContext actionContext, String editorId,
                                                                  Module editorModule, @Nullable T item);
}
