package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog that starts a new task: as {@link NewView}, with the task components to choose from.
 */
public class NewTask extends NewView {

    public NewTask(@NotNull String parentPath) {
        super(parentPath, "newTask", "newTask");
    }

    @Override
    protected Collection<ComponentInfo> getComponentInfos() {
        return ComponentManager.getTaskComponentInfos();
    }
}
