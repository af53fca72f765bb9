package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;

/**
 * Gives a data property tree the type whose properties it shows, read from the request, each time
 * the tree is refreshed.
 */
public interface DataPropertyTreeModelUpdater {
    void updateDataPropertyTreeModel(DataPropertyTreeModel model, ComponentContext componentContext);
}
