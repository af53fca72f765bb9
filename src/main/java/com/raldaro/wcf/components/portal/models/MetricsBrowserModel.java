/*
 * Turns a runtime-value root into the object it yields only for the length of the inherited
 * refresh, then puts the runtime value back, so every refresh evaluates it again in the current
 * context.
 */
package com.raldaro.wcf.components.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.FilterController;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.models.DataBrowserModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data browser for choosing metrics: the tree of data objects under a root that may also be a runtime value, evaluated on
 * each refresh.
 */
public class MetricsBrowserModel extends DataBrowserModel {

    private final boolean onlyReloadableAllowed;

    public MetricsBrowserModel(@NotNull String[] columnNames, @Nullable FilterController filterController, boolean onlyReloadableAllowed) {
        super(columnNames, filterController);
        this.onlyReloadableAllowed = onlyReloadableAllowed;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        // The root is saved so that the finally block can restore it even when super.refresh
        // throws; without that restore, the next refresh would find an evaluated object and would
        // not evaluate the value again.
        Object source = rootObject;
        if (source instanceof RuntimeValue) {
            try {
                rootObject = ((RuntimeValue) source).getValue(componentContext);
            } catch (RuntimeValueException e) {
                // A failed evaluation is thrown before the tree is rebuilt, and rootObject still
                // holds the runtime value.
                throw new TreeModelException("Error evaluating root runtime value", e);
            }
        }
        try {
            super.refresh(componentContext);
        } finally {
            rootObject = source;
        }
    }

    @Override
    public boolean onlyReloadableAllowed() {
        return onlyReloadableAllowed;
    }
}
