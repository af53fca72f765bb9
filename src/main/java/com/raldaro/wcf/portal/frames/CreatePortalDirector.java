package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.portal.components.WizardDirector;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard director that exposes the composite view it generates.
 */
public interface CreatePortalDirector extends WizardDirector {
    @NotNull
    CompositeView getGeneratedView();
}
