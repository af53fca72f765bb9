/*
 * Lets a user pick a data path from a tree built over the properties of a type that is worked out
 * from the editor's metadata. init creates the tree once and passes this editor as the model's
 * DataPropertyTreeModelUpdater, so updateDataPropertyTreeModel loads the model with pathType.
 * setRenderData resolves pathType from either a view or a renderer definition, and it must run
 * before renderBody for the tree to have data. renderBody refreshes the model and preselects the
 * current value. It then draws either the tree or a message explaining why there is nothing to
 * pick, and records whether a save button belongs.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentInfoUtils;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.renderer.RendererMetaDataProvider;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.tree.FilterableTreeContainer;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModel;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModelUpdater;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reusable content path picker.
 *
 * Specify the path or property to pick into the "property" editor option.
 *
 * Editor adds save button only if there are paths to choose from - so if rendered it should be wrapped with appropriate form.
 *
 * Set the "hide-list-nodes" editor option if you need to hide list nodes from tree view.
 */
public class PathEditor extends AbstractTypeEditor<String> implements DataPropertyTreeModelUpdater {

    /**
     * Id under which getComponent exposes the tree; the same constant is given to the tree in
     * init, so the two always match.
     */
    private static final String PROPERTIES_TREE_ID = "propertiesTree";

    /**
     * Root type of the tree; stays null until setRenderData resolves it, and null makes renderBody
     * show a message instead of the tree.
     */
    @Nullable
    private Type pathType;
    /**
     * Error text from resolving the "property" option, set only when that lookup yields no type;
     * renderBody shows it HTML-escaped.
     */
    private String metaDataError;
    private Tree tree;
    /**
     * Stays null unless setRenderData received ConfigurationEditorMetaData, in which case
     * renderBody reports that the editor is not on a view.
     */
    private ConfigurationEditorMetaData configEditorMetaData;
    /**
     * Written by renderBody and read by renderSaveButton, so the answer reflects the most recent
     * render; true only when the tree root has children.
     */
    private boolean renderSave;

    public PathEditor() {
        super("path");
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // Only the tree is addressable; any other id, or any id before init has run, yields null.
        if (PROPERTIES_TREE_ID.equals(componentId)) {
            return tree;
        }
        return null;
    }

    @Override
    public void init(@NotNull String parentPath, Type currentType, @NotNull TriState currentList) {
        super.init(parentPath, currentType, currentList);
        // The tree is built only on the first init, so later init calls keep its model options and
        // selection; it uses the inherited path field, so it is created after super.init.
        if (tree == null) {
            TreeModel model = new DataPropertyTreeModel(this, false);
            tree = new Tree(path, PROPERTIES_TREE_ID, model);
            tree.setTreeNodeRenderer(new FilterableTreeContainer.NameRenderer());
            tree.setOption("fake", "true");
        }
    }

    @Override
    public void updateDataPropertyTreeModel(DataPropertyTreeModel model, ComponentContext componentContext) {
        // With no resolved type the model is left with whatever data it already holds.
        if (pathType != null) {
            model.setData(pathType, null, null, false);
        }
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);

        // Other metadata types leave pathType, metaDataError and configEditorMetaData unchanged
        // from any earlier call.
        if (valueMetaData instanceof ConfigurationEditorMetaData) {
            configEditorMetaData = (ConfigurationEditorMetaData)valueMetaData;
            ConfigurationEditorMetaData md = (ConfigurationEditorMetaData)valueMetaData;
            Definition definition = md.getCurrentDefinition();

            if (definition instanceof View) {

                View view = (View)definition;
                ContextKeyMetaDataProvider provider = new ProviderFromComponentEntity(view);
                ConfigDataObject config = view.getConfiguration();

                // The "property" option names configuration properties of the view whose combined
                // metadata type becomes the tree root; without it the view's primary context input
                // type is used, if there is one.
                String relProp = md.getProperty().getEditorOption("property");
                if (relProp != null) {
                    ValueMetaData metaData = ComponentInfoUtils.getMetaDataFromProperties(
                            Collections.singleton(relProp), config, provider, componentContext);
                    pathType = metaData.getDataObjectType();

                    if (pathType == null) {
                        metaDataError = metaData.getErrorMessage();
                    }

                } else {
                    ContextInput primaryContextInput = view.getPrimaryContextInput();
                    if (primaryContextInput != null) {
                        pathType = primaryContextInput.getValueType();
                    }
                }

                // These two tree options are applied only for views and only when the option is
                // exactly "true"; for example "show-only-top-level" limits children to one level
                // below the root.
                String hideListNodes = md.getProperty().getEditorOption("hide-list-nodes");
                if ("true".equals(hideListNodes)) {
                    ((DataPropertyTreeModel)tree.getModel()).setHideListChildren(true);
                }

                String showOnlyTopLevel = md.getProperty().getEditorOption("show-only-top-level");
                if ("true".equals(showOnlyTopLevel)) {
                    ((DataPropertyTreeModel)tree.getModel()).setMaxLevelChildren(1);
                }

            } else if (definition instanceof RendererEntity) {
                RendererEntity renderer = (RendererEntity)definition;
                // For renderers the type comes from the configuration value bound to the "value"
                // input key; with no such binding pathType stays as it was.
                ContextRuntimeValue binding = getValueBinding(renderer);
                if (binding != null) {
                    RendererMetaDataProvider provider = new RendererMetaDataProvider();
                    provider.setRendererEntity(renderer);
                    ValueMetaData vmd = binding.getMetaData(componentContext, provider, true);
                    pathType = vmd.getDataObjectType();
                }
            }
        }
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        TreeModel model = tree.getModel();
        // A TreeModelException from refresh or getNode is swallowed, so the body still renders
        // from whatever root the model then reports.
        try {
            model.refresh(renderContext);

            // The stored path is selected only if the refreshed model still has that node, so a
            // stale path leaves no selection.
            if (valueToRender != null) {
                Object selectedNode = model.getNode(valueToRender);
                if (selectedNode != null) {
                    tree.setSelectedNodeId(valueToRender);
                }
            }

        } catch (TreeModelException ignored) {}

        Object root = model.getRoot();
        // A root with zero children, such as a type without properties, falls to the message
        // branch and turns the save button off.
        if (root != null && !model.getChildren(root, renderContext).isEmpty()) {

            renderSave = true;

            out.write("<div style=\"margin-left: 6px\">");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "choosePath");
            out.append("<div class=\"nested\" style=\"overflow: auto; width: 25em; height: 20em;\">");
            tree.render(renderContext);
            out.write("</div></div>"); // nested & margin

        } else {

            renderSave = false;

            out.write("<div>");
            // Messages are checked in order: no configuration metadata, then no type (the lookup
            // error if any, else a generic text), then a type that has no paths, named in the
            // user's locale.
            if (configEditorMetaData == null) {
                out.write(Constants.I18N.getHtmlString(locale, "pathEditor.notView"));
            } else if (pathType == null) {
                if (metaDataError != null) {
                    StringEscapeUtils.escapeHtml(out, metaDataError);
                } else {
                    out.write(Constants.I18N.getHtmlString(locale, "pathEditor.noType"));
                }
            } else {
                out.write(Constants.I18N.getHtmlString(locale, "pathEditor.noPaths", new Object[]{pathType.getName(locale)}));
            }
            out.write("</div>");
        }
    }

    @Override
    public String getValue(ComponentContext componentContext) {
        // The value is the tree's selected node id, which is what validate checks when nothing has
        // been chosen.
        return tree.getSelectedNodeId(componentContext);
    }

    @Override
    public boolean renderSaveButton() {
        return renderSave;
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        // isBlank treats null, empty and whitespace-only ids alike as no selection.
        if (StringUtils.isBlank(getValue(actionContext))) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "pathNotSelected"));
        }
    }

    @Nullable
    private static ContextRuntimeValue getValueBinding(@NotNull RendererEntity renderer) {
        ConfigType rootType = ConfigDataUtils.getRendererRootType(renderer.getHandler());
        if (rootType == null) {
            return null;
        }
        List<ConfigProperty> pathToValue = checkPropertiesForValueProperty(rootType.getProperties(), null);
        if (pathToValue == null || pathToValue.isEmpty()) {
            return null;
        }
        ConfigDataObject currentConfig = renderer.getConfiguration();
        if (currentConfig == null) {
            return null;
        }
        ContextRuntimeValue valueBinding = null;
        for (ConfigProperty prop : pathToValue) {
            assert currentConfig != null;
            Object val = currentConfig.get(prop);
            if (val instanceof ConfigDataObject) {
                currentConfig = (ConfigDataObject)currentConfig.get(prop);
            } else if (val instanceof ContextRuntimeValue) {
                valueBinding = (ContextRuntimeValue)val;
                break;
            }
        }
        return valueBinding;
    }

    @Nullable
    private static List<ConfigProperty> checkPropertiesForValueProperty(@NotNull Collection<ConfigProperty> properties,
                                                                        @Nullable List<ConfigProperty> path) {
        if (path == null) {
            path = new ArrayList<>();
        }
        for (ConfigProperty property : properties) {
            ConfigType propertyType = property.getValueType();
            path.add(property);
            if (!propertyType.isEnum() && !propertyType.getProperties().isEmpty()) {
                List<ConfigProperty> retPath = checkPropertiesForValueProperty(propertyType.getProperties(), path);
                if (retPath != null) {
                    return retPath;
                }
            } else {
                Object defaultValue = property.getDefault();
                if (defaultValue instanceof ContextRuntimeValue) {
                    ContextRuntimeValue contextRV = (ContextRuntimeValue)defaultValue;
                    if ("value".equals(contextRV.getInputKey())) {
                        return path;
                    }
                }
            }
            // Popping after a miss, including a failed recursive search, keeps path equal to the
            // chain of ancestors of the next property tried.
            path.remove(path.size() - 1);
        }
        return null;
    }
}
