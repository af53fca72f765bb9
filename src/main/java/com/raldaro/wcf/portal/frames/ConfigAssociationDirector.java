package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.portal.components.WizardDirector;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard director that exposes the question association being configured.
 */
public interface ConfigAssociationDirector extends WizardDirector {
    @NotNull
    QuestionAssociation getCurrentQuestion();
}
