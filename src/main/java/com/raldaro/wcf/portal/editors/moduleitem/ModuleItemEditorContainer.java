package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.portal.Container;

import org.jetbrains.annotations.NotNull;

/**
 * The tabbed area that holds the open module item editors: editors are added, shown, pinned and
 * removed as tabs, and a definition can be opened in a tab of its own.
 */
public interface ModuleItemEditorContainer extends Container {
    @NotNull
    String getNextTabId();

    void addTab(@NotNull ModuleItemEditor editor, boolean select);

    void removeTab(@NotNull ModuleItemEditor editor);

    void pinTab(@NotNull ModuleItemEditor editor);

    void setCurrentTab(@NotNull ModuleItemEditor editor);

    ModuleItemEditor getCurrentTab();

    /** Opens an editor on the item, or selects the one already open, and returns the path to refresh. */
    String displayDefinition(@NotNull ActionContext actionContext, @NotNull Object item);

    @NotNull
    ModuleItemEditor getOrCreateEditor(@NotNull ActionContext actionContext, @NotNull Object item);
}
