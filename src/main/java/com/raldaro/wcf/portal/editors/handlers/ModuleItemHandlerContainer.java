package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor container as the item handlers see it: beside the tabs it holds the search filter
 * of the item lists, finds the open editor of an item, opens one for an item of any kind, and
 * tells whether the user may change a module.
 */
public interface ModuleItemHandlerContainer extends ModuleItemEditorContainer {
    @NotNull
    FilterForm getFilterForm();

    @Nullable
    ModuleItemEditor getEditorForItem(@NotNull Module module, @NotNull Object item);

    void createEditorTab(@NotNull Object item, @NotNull Module module, @NotNull ActionContext actionContext);

    boolean canChangeModule(@NotNull Module module);
}
