/*
 * Edits the type flows of a type mapping as a tree, building on the generic flow editor, and
 * supplies the context keys and metadata that reactions in those flows may use. The view and task
 * filters set up in the constructor both send their input checks to checkInput. checkInput accepts
 * an input if the mapping's working copy satisfies it, if a choose-type key covers it, or if the
 * editor's context holds a valid entry for it. Adding a flow starts at the rendered add image,
 * whose click handler opens the client-side dialog backed by the addTypeFlow component, and ends
 * in processAddTypeFlow, which asks the tree model for the tagged flow and saves.
 */
package com.raldaro.wcf.portal.editors.typemapping;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.TypeFlow;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.DefaultKeyProvider;
import com.raldaro.wcf.portal.editors.flow.FlowEditor;
import com.raldaro.wcf.portal.editors.flow.ReactionEditor;
import com.raldaro.wcf.portal.validators.AbstractTaskFlowFilter;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;
import com.raldaro.wcf.portal.validators.flow.ComponentEntityFlowValidationHelper;
import com.raldaro.wcf.portal.validators.typemapping.TypeFlowValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeMappingFlowEditor extends FlowEditor<TypeFlow> implements ContextKeyProvider
{
    /**
     * Attributes for the add image rendered after the tree: clicking calls the client-side script
     * that shows the add dialog, and the mouse handlers pass hover events to ImageHover.
     */
    private static final String[][] ADD_FLOW_ATTRS =
    {
        {"style", "cursor: pointer; margin: 5px;"},
        {"onclick", "TypeMappingEditor.showAddTypeFlowDialog()"},
        {"onmouseover", "ImageHover.mouseOver(event)"},
        {"onmouseout", "ImageHover.mouseOut(event)"}
    };

    private final TypeMappingEditor typeMappingEditor;
    /**
     * Null until the first request for "addTypeFlow", then reused for every later request.
     */
    private AddTypeFlow addTypeFlow;

    /**
     * The inherited viewFilter and taskFilter fields are assigned here from the mapping editor's
     * module, and both route their input checks back to this editor's checkInput.
     */
    TypeMappingFlowEditor(String id, TypeMappingEditor typeMappingEditor)
    {
        super(id, typeMappingEditor.getPath(), new TypeFlowTreeModel(id));
        this.typeMappingEditor = typeMappingEditor;
        Module module = typeMappingEditor.getModule();
        viewFilter = new ViewFilter(module);
        taskFilter = new TaskFilter(module);
    }

    public Component getComponent(@NotNull String componentId)
    {
        // Only the add-flow dialog is resolved here; every other id goes to the generic flow
        // editor.
        if ("addTypeFlow".equals(componentId))
        {
            if (addTypeFlow == null)
            {
                // Built lazily with this editor's path and reaction editor, so all later calls
                // return the same instance.
                addTypeFlow = new AddTypeFlow(getPath(), getReactionEditor());
            }
            return addTypeFlow;
        }
        return super.getComponent(componentId);
    }

    @NotNull
    protected ReactionEditor createReactionEditor()
    {
        return new ReactionEditor(path, viewFilter, taskFilter, this, typeMappingEditor.getModule());
    }

    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter)
    {
        // The set from the default provider is added to here, so it must be modifiable; the
        // mapping's default context key and the parent context keys are added on top of the
        // default keys.
        Set<String> keys = DefaultKeyProvider.INSTANCE.getContextKeys(componentContext, canUseCurrentParameter);
        keys.add(typeMappingEditor.getWorkingCopy().getDefaultContextKey());
        addParentContextKeys(keys);
        return keys;
    }

    @NotNull
    public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext)
    {
        return DefaultKeyProvider.INSTANCE.getTimeRangeKeys(componentContext);
    }

    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext)
    {
        ValueMetaData metaData;
        TypeMapping typeMapping = typeMappingEditor.getWorkingCopy();
        // Lookup order is the working-copy type mapping first, then the parent context, then the
        // default provider, each used only if the earlier ones return null. For example, a key
        // declared both in the mapping and in a parent context resolves to the mapping's metadata.
        metaData = TypeFlowValidator.getMetaDataFromTypeMapping(typeMapping, contextKey);
        if (metaData != null)
        {
            return metaData;
        }
        metaData = getParentContextMetaData(componentContext, contextKey);
        if (metaData != null)
        {
            return metaData;
        }
        return DefaultKeyProvider.INSTANCE.getMetaData(contextKey, componentContext);
    }

    @Nullable
    public ContextKeyMetaDataProvider getParent()
    {
        // Always the default provider, the same provider used as the last fallback for keys and
        // metadata.
        return DefaultKeyProvider.INSTANCE;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException
    {
        // The add image is written after the inherited tree output, 9 by 9, with a URL built from
        // the theme's request URL, the image name and the user agent's image extension.
        super.render(renderContext);
        Writer out = renderContext.getOut();
        String contextPath = renderContext.getContextPath();
        Locale locale = renderContext.getLocale();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();
        RenderUtils.renderImage(out, contextPath, Constants.I18N, locale,
                themePath + "/images/actions/addItem" + imageExt, "add", null, "9", "9", ADD_FLOW_ATTRS);
    }

    @ProcessAction("addTypeFlow")
    public String processAddTypeFlow(ActionContext actionContext) throws IOException
    {
        String tag = actionContext.getParameter("tag");
        // The model adds a flow for the requested tag and handleSave receives the result; only the
        // "rows" part is re-rendered afterwards, and the tree's path is returned as the target.
        handleSave(actionContext, ((TypeFlowTreeModel) model).addTypeFlow(tag));
        actionContext.setPart("rows");
        return flowEditorTree.getPath();
    }

    @ProcessAction("checkDisplayName")
    public String checkDisplayName(ActionContext actionContext) throws IOException
    {
        // Only top-level nodes are checked, and each one is cast to TypeFlowNode; the first tag
        // that matches the proposed name triggers a single duplicate warning and stops the loop.
        // The method returns null whether or not a duplicate was found, and a null name never
        // matches.
        SimpleTreeNode root = model.getRoot();
        List<? extends SimpleTreeNode> children = root.getChildren();
        String tag = actionContext.getParameter("name");
        for (SimpleTreeNode node : children)
        {
            if (((TypeFlowNode) node).getTypeFlow().getTag().equals(tag))
            {
                actionContext.sendWarning(Constants.I18N, "validation.tag.duplicated");
                break;
            }
        }
        return null;
    }

    private boolean checkInput(ContextInput contextInput, ComponentContext componentContext)
    {
        TypeMapping typeMapping = typeMappingEditor.getWorkingCopy();
        // The checks run in order and stop at the first success: an input the mapping already
        // satisfies skips the context lookups entirely, and the editor's context is read only when
        // that check fails.
        if (typeMapping.satisfiesInput(contextInput))
        {
            return true;
        }
        Map<String, Object> context = getContextEditor().getContext();
        if (ComponentEntityFlowValidationHelper.checkForChooseTypeKey(contextInput, context, componentContext))
        {
            return true;
        }
        return ContextUtils.isValidContextEntry(contextInput, context, this, componentContext);
    }

    /**
     * Both inner filters ignore the provider and context arguments they receive and call
     * checkInput, so views and tasks are judged by the same rule.
     */
    private class ViewFilter extends AbstractViewFlowFilter
    {
        public ViewFilter(Module currentModule)
        {
            super(currentModule);
        }

        protected boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider provider,
                @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext)
        {
            return checkInput(contextInput, componentContext);
        }
    }

    private class TaskFilter extends AbstractTaskFlowFilter
    {
        protected TaskFilter(Module currentModule)
        {
            super(currentModule);
        }

        protected boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider provider,
                @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext)
        {
            return checkInput(contextInput, componentContext);
        }
    }
}
