/*
 * Drives a wizard that creates a portal. After the option panel, the generated view's context and
 * context inputs are cleared, and the flow branches to input selection, application-object
 * selection, or straight to the properties panel. The properties panel always leads to the layout
 * panel. The properties and layout panels are built lazily once around the generated view. finish
 * replaces the generated view with the layout panel's result when finishing from the layout panel,
 * runs the superclass finish and sets done.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.wizards.panels.PortalLayoutPanel;
import com.raldaro.wcf.components.portal.wizards.panels.PortalPropertiesPanel;
import com.raldaro.wcf.components.portal.wizards.panels.ReportOptionPanel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreatePortalDirectorImpl extends AbstractPortalDirectorImpl {

    private PortalPropertiesPanel propertieslPanel;
    private PortalLayoutPanel layoutPanel;

    public CreatePortalDirectorImpl(@NotNull String wizardPath, @NotNull CompositeView generatedView, @Nullable ViewComponent viewComponent) {
        super(wizardPath, generatedView, viewComponent);
        createPortal = true;
    }

    @Override
    @NotNull
    public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path) {
        if (current == optionPanel) {
            // Cleared on every pass through the option panel, so the chosen branch starts from an
            // empty context.
            generatedView.getContext().clear();
            generatedView.getContextInputs().clear();
            // depending on the selected option, return the next panel
            String option = optionPanel.getOption();
            // The inputs branch needs an input view; without one, option 2 falls through to the
            // properties panel.
            if (ReportOptionPanel.OPTIONS[2].equals(option) && inputView != null) {
                return getSelectInputsPanel(actionContext.getLocale());
            } else if (ReportOptionPanel.OPTIONS[1].equals(option)) {
                // guiding to create application object
                return getSelectAppObjectPanel();
            } else {
                return getPropertiesPanel();
            }
        } else if (current == selectObjects || current == selectAppObject) {
            return getPropertiesPanel();
        } else if (current == propertieslPanel) {
            return getLayoutPanel();
        } else {
            // Any other panel, including the layout panel where Next is disabled, has no
            // successor.
            throw new IllegalStateException("Unknown current panel: " + current.getId());
        }
    }

    @Override
    public boolean enableNext(@NotNull WizardPanel current) {
        // Next is allowed on every panel except the final layout panel.
        return current != layoutPanel;
    }

    @Override
    public boolean enableFinish(@NotNull WizardPanel current) {
        // Finishing from the properties panel skips layout and keeps the generated view unchanged.
        return current == propertieslPanel || current == layoutPanel;
    }

    @Override
    public String finish(@NotNull ActionContext actionContext, @NotNull WizardPanel current) throws IOException {
        if (current == layoutPanel) {
            // generatedView is replaced before super.finish runs, so the superclass finish sees
            // the view built by the layout panel.
            generatedView = layoutPanel.getGeneratedView(actionContext);
        }
        super.finish(actionContext, current);
        done = true;
        return null;
    }

    @NotNull
    protected WizardPanel getPropertiesPanel() {
        if (propertieslPanel == null) {
            // Bound to the generated view as it is when the panel is first built.
            propertieslPanel = new PortalPropertiesPanel(wizardPath, generatedView);
        }
        return propertieslPanel;
    }

    @NotNull
    protected WizardPanel getLayoutPanel() {
        if (layoutPanel == null) {
            layoutPanel = new PortalLayoutPanel(generatedView);
        }
        return layoutPanel;
    }
}
