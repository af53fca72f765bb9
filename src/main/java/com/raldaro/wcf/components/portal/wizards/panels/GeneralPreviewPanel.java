package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.module.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel that shows the view built by the previous steps, as it will stand in the portal,
 * before its data is filtered. It has no fields of its own.
 */
public class GeneralPreviewPanel extends AbstractPreviewPanel {

    public GeneralPreviewPanel(@NotNull String wizardPath, @NotNull String id, @Nullable View currentView) {
        super(id, wizardPath, currentView, false);
    }

    public void setCurrentView(@NotNull View view) {
        currentView = view;
    }

    @Override
    protected void processField(@NotNull ActionContext actionContext, @NotNull String fieldName, @Nullable String fieldValue) {
        // the preview offers no fields to set
    }
}
