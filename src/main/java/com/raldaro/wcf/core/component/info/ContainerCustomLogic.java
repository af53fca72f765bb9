/*
 * Declares the hooks that a container component's custom logic adds on top of
 * ComponentCustomLogic: deciding whether a composite view keeps each contained view, switching and
 * running an overall validation that reports into a LogBuffer, and saying whether windows support
 * scrollbars.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentCustomLogic;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.util.LogBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContainerCustomLogic extends ComponentCustomLogic {

    boolean filterContainedView(CompositeView parent, View.FilterBy type, @Nullable Window window, View view, ContextKeyMetaDataProvider metaData, LogBuffer errorBuffer, ComponentContext componentContext);

    void setOverallValidation(boolean performOverallValidation);

    void doOverallValidation(CompositeView parent, @NotNull LogBuffer errorBuffer, @NotNull ComponentContext componentContext);

    boolean supportsScrollbarsOnWindows();
}
