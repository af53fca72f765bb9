package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.WizardDirector;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.editors.ConfigurationEditorContainer;
import com.raldaro.wcf.portal.editors.DefaultKeyProvider;
import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.models.ConfigurationTreeModel;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Director of the "stamp views" wizard of the views list: the user picks views of the handler's module that have
 * the same kind of configuration, then sets the values to stamp on them in a configuration editor in stamp mode,
 * where an optional property may instead be marked to be cleared. At the end each picked view takes the set values,
 * loses the values marked to be cleared, and the module is stored.
 */
class StampDirector implements WizardDirector {
    private static final Log LOG = LogFactory.getLog(StampDirector.class);

    private final ViewHandler handler;
    private final SelectViews selectViews = new SelectViews();
    private StampPanel stampPanel;

    StampDirector(@NotNull ViewHandler handler) {
        this.handler = handler;
    }

    public void restart() {
        selectViews.views.clear();
        selectViews.error = null;
        stampPanel = null;
    }

    @NotNull
    public WizardPanel getFirstPanel(@NotNull ComponentContext componentContext, @NotNull String path) {
        return selectViews;
    }

    @NotNull
    public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path) {
        if (current == selectViews) {
            stampPanel = new StampPanel(path, selectViews.views.get(0));
        }
        return stampPanel;
    }

    public boolean enableNext(@NotNull WizardPanel current) {
        return current == selectViews;
    }

    public boolean enableFinish(@NotNull WizardPanel current) {
        return current == stampPanel;
    }

    /**
     * Stamps each picked view: a copy that keeps its id takes the stamp and replaces the view in the module, which is
     * stored once all are done.
     */
    public String finish(@NotNull ActionContext actionContext, @NotNull WizardPanel current) throws IOException {
        Module module = stampPanel.module;
        ConfigDataObject stamp = stampPanel.editor.getConfiguration();
        try {
            for (View view : selectViews.views) {
                View copy = (View) view.createCopy(null, actionContext.getLocale());
                stamp(stamp, copy.getConfiguration());
                module.replaceDefinition(copy);
            }
            ModuleManager.storeModule(module);
        } catch (ModuleOperationException e) {
            LOG.error("Error stamping views of module " + module.getFullyQualifiedId(), e);
            actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorSavingView"));
        } catch (IOException e) {
            LOG.error("Error storing module " + module.getFullyQualifiedId(), e);
            actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "errorSavingView"));
        }
        return handler.getEditorContainerPath();
    }

    /**
     * Puts the properties set in the stamp into the target and unsets there those that the stamp marks to be cleared.
     */
    static void stamp(@NotNull ConfigDataObject stamp, @NotNull ConfigDataObject target) {
        for (ConfigProperty property : stamp.getType().getPublicProperties()) {
            if (stamp.isClearIfSet(property)) {
                target.unset(property.getName());
            } else if (stamp.isSetOnCurrent(property)) {
                target.set(property, stamp.get(property));
            }
        }
    }

    /**
     * The views of the handler's module that have a configuration, one check box each.
     */
    private class SelectViews extends AbstractComponent implements WizardPanel {
        private final List<View> views = new ArrayList<View>();
        private String error;

        private SelectViews() {
            super("selectViews");
        }

        /**
         * Takes the checked views; at least one must be checked, and all must have the configuration type of the first.
         */
        public boolean processInput(@NotNull ComponentContext componentContext) {
            views.clear();
            error = null;
            Module module = handler.getModule();
            String[] ids = componentContext.getParameterValues("view");
            if (module != null && ids != null) {
                for (String id : ids) {
                    try {
                        views.add(module.getView(id));
                    } catch (DefinitionNotFoundException e) {
                        LOG.warn("View not found: " + id, e);
                    }
                }
            }
            if (views.isEmpty()) {
                error = "selectionRequired";
            } else {
                for (View view : views) {
                    if (view.getConfiguration().getType() != views.get(0).getConfiguration().getType()) {
                        error = "stampViewsSameConfiguration";
                    }
                }
            }
            return error == null;
        }

        public void render(@NotNull RenderContext renderContext) throws IOException {
            Writer out = renderContext.getOut();
            Locale locale = renderContext.getLocale();
            RenderUtils.renderLabel(out, Constants.I18N, locale, "views");
            out.append("<div class=\"nested\" style=\"height: 30em; overflow: auto;\">");
            Module module = handler.getModule();
            if (module != null) {
                for (View view : module.getViews(true)) {
                    if (view.getConfiguration() != null) {
                        out.append("<div>");
                        RenderUtils.renderCheckboxField(out, null, null, view.getDisplayName(locale) + " (" + view.getComponentId() + ')',
                                "view", view.getId(), null, views.contains(view), false, null);
                        out.append("</div>");
                    }
                }
            }
            out.append("</div>");
            if (error != null) {
                List<String> errors = new ArrayList<String>();
                errors.add(Constants.I18N.getString(locale, error));
                RenderUtils.renderErrors(out, errors);
            }
        }
    }

    /**
     * The configuration to stamp, an empty one of the picked views' configuration type, in a configuration editor in
     * stamp mode.
     */
    private class StampPanel extends AbstractContainer implements WizardPanel, ConfigurationEditorContainer<View> {
        private final Module module;
        private final View first;
        private final ConfigurationEditor editor;

        private StampPanel(@NotNull String parentPath, @NotNull View first) {
            super("stamp", parentPath);
            this.module = handler.getModule();
            this.first = first;
            editor = new ConfigurationEditor.Builder(this, DefaultKeyProvider.INSTANCE, path)
                    .mode(ConfigurationTreeModel.Mode.STAMP).build();
            editor.setConfig(new ConfigDataObjectImpl(first.getConfiguration().getType()));
            addComponent(editor);
        }

        @NotNull
        public Module getModule() {
            return module;
        }

        public View getUpdatedDefinition() {
            return first;
        }

        public boolean processInput(@NotNull ComponentContext componentContext) {
            return true;
        }

        public void render(@NotNull RenderContext renderContext) throws IOException {
            editor.render(renderContext);
        }
    }
}
