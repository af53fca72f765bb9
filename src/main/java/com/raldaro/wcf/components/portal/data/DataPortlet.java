package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A view component that exposes its data as runtime values, which getObjects must never return as
 * null.
 */
public interface DataPortlet extends ViewComponent {

    @NotNull List<RuntimeValue> getObjects();

    /**
     * Allow the portlet to perform any calculations/extra stuff with the configuration.
     * @param componentContext the context
     */
    void configurationUpdated(@NotNull ComponentContext componentContext);
}
