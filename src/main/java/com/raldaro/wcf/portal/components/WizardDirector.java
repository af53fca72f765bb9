package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Leads a {@link Wizard}: it gives the panels in turn, tells when the user may go on or finish, and does the work at the end.
 */
public interface WizardDirector {
    /**
     * Starts the wizard again from its first panel.
     */
    void restart();

    /**
     * Returns the first panel.
     *
     * @param componentContext The context of the request.
     * @param path The path of the wizard.
     *
     * @return The first panel.
     */
    @NotNull
    WizardPanel getFirstPanel(@NotNull ComponentContext componentContext, @NotNull String path);

    /**
     * Returns the panel after the current one.
     *
     * @param actionContext The context of the action.
     * @param current The current panel, whose input was taken.
     * @param path The path of the wizard.
     *
     * @return The next panel.
     */
    @NotNull
    WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path);

    /**
     * Returns whether the user may go on from the current panel.
     *
     * @param current The current panel.
     *
     * @return <code>true</code> when the next button is enabled.
     */
    boolean enableNext(@NotNull WizardPanel current);

    /**
     * Returns whether the user may finish from the current panel.
     *
     * @param current The current panel.
     *
     * @return <code>true</code> when the finish button is enabled.
     */
    boolean enableFinish(@NotNull WizardPanel current);

    /**
     * Does the work of the wizard.
     *
     * @param actionContext The context of the action.
     * @param current The current panel, whose input was taken.
     *
     * @return The path to render afterwards, or <code>null</code>.
     *
     * @throws IOException An error occurred doing the work.
     */
    @Nullable
    String finish(@NotNull ActionContext actionContext, @NotNull WizardPanel current) throws IOException;
}
