/*
 * Dialog for one window of the composite view being edited: it edits the window's context and,
 * when the window's view has a configuration, its configuration override. processEditWindow takes
 * the window from the editor's working copy by id, loads its values into the context and
 * configuration editors, and makes the dialog the next path shown. Submitting the rendered form
 * sends the "save" action to processSave, which writes the editors' values back into that window
 * and returns to the view editor.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.context.ContextEditor;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that edits the properties of one window of the composite view being edited: its context and its
 * configuration override, with the editor's window context and configuration editors.
 */
public abstract class AbstractWindowProperties extends Dialog implements Container {
    protected final CompositeViewEditor viewEditor;
    private final ContextEditor contextEditor;
    private final ConfigurationEditor configurationEditor;
    @Nullable
    private Window window;
    /**
     * Set on each editWindow action. It decides both whether the configuration editor is rendered
     * and whether save touches the configuration override.
     */
    private boolean configurable;

    protected AbstractWindowProperties(@NotNull CompositeViewEditor viewEditor, @NotNull ContextEditor contextEditor,
                                       @NotNull ConfigurationEditor configurationEditor) {
        // The dialog sits under the view editor's path. Its form submit goes through
        // DefinitionsTab.submitAndRefresh with the dialog's own path.
        super(viewEditor.getPath(), "windowProperties", Constants.I18N, "windowProperties", null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + viewEditor.getPath() + "/windowProperties')"}});
        this.viewEditor = viewEditor;
        this.contextEditor = contextEditor;
        this.configurationEditor = configurationEditor;
    }

    /**
     * The window being edited; null when none is.
     */
    @Nullable
    public Window getWindow() {
        return window;
    }

    public void cleanup() {
        // After this, processSave changes nothing until the next editWindow action sets a window
        // again.
        window = null;
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // No child is found by id: the two editors are used directly rather than as children
        // looked up by id.
        return null;
    }

    /**
     * Starts editing the window (parameter "windowId") of the working copy.
     */
    @ProcessAction("editWindow")
    public String processEditWindow(@NotNull ActionContext actionContext) throws DefinitionNotFoundException {
        // The window comes from the working copy, so saving changes the copy being edited, not the
        // stored view.
        window = viewEditor.getWorkingCopy().getWindow(actionContext.getParameter("windowId"));
        contextEditor.setContext(window.getContext());
        ConfigDataObject configuration = window.getView().getConfiguration();
        configurable = configuration != null;
        // The configuration editor is loaded only when the window's view has a configuration.
        // Otherwise it keeps whatever it last held and is neither rendered nor saved.
        if (configuration != null) {
            configurationEditor.setConfigOverride(window.getConfigOverride(), configuration);
        }
        // Returning the dialog's path makes it the next component shown.
        return path;
    }

    /**
     * Puts the edited context and configuration override into the window.
     */
    @ProcessAction("save")
    public String processSave(@NotNull ActionContext actionContext) {
        if (window != null) {
            window.setContext(contextEditor.getContext());
            // The override is written only when the view is configurable and either the window
            // already has an override or the editor holds a configuration. This leaves a window
            // without an override untouched when the editor has none.
            if (configurable && (window.getConfigOverride() != null || configurationEditor.getConfiguration() != null)) {
                window.setConfigOverride(configurationEditor.getConfiguration());
            }
        }
        return viewEditor.getPath();
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        // This hidden field makes the form's submit reach processSave.
        RenderUtils.renderHidden(renderContext.getOut(), "_action", "save");
        contextEditor.render(renderContext);
        if (configurable) {
            configurationEditor.render(renderContext);
        }
    }
}
