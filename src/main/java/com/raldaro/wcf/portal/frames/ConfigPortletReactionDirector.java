package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.portal.components.WizardDirector;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard director that exposes the flow action being configured.
 */
public interface ConfigPortletReactionDirector extends WizardDirector {
    @NotNull
    Action getAction();
}
