package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Module;

import org.jetbrains.annotations.NotNull;

/**
 * An editor that holds a configuration editor: it gives the module being edited and the
 * definition with the edits made so far.
 */
public interface ConfigurationEditorContainer<T extends Definition> {
    @NotNull
    Module getModule();

    T getUpdatedDefinition();
}
