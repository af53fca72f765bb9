package com.raldaro.wcf.portal.editors.componententity;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.ChooseReaction;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.contextentity.ContextEntityEditor;
import com.raldaro.wcf.portal.editors.flow.FlowEditor;
import com.raldaro.wcf.portal.editors.flow.ReactionEditor;
import com.raldaro.wcf.portal.editors.models.flow.ActionsTreeModel;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.validators.flow.ComponentEntityFlowValidationHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor of an entity that a component shows or runs (views and tasks): beside the context and
 * configuration it edits the flow of the component's actions, and the keys under which the
 * component's generated context is put, which become implicit context inputs.
 */
public abstract class ComponentEntityEditor<T extends ComponentEntity> extends ContextEntityEditor<T> {
    protected static final TabInfo FLOW_TAB = new TabInfo("flow", Constants.I18N, "flow");

    protected final ActionsFlowEditor flowEditor;
    protected Map<String, String> globalGeneratedContextMappings = new LinkedHashMap<String, String>();
    /** Whether the edited entity is nested in another, as the view of a window of a composite view is. */
    protected boolean isNested;
    @Nullable
    private GeneratedContextEditor generatedContextEditor;

    protected ComponentEntityEditor(@NotNull String id, @NotNull String parentPath,
                                    @NotNull ModuleItemEditorContainer container, @NotNull Module module,
                                    @NotNull ModuleItemType itemType, boolean showExtraContextAttrs) {
        super(id, parentPath, container, module, itemType, showExtraContextAttrs);
        flowEditor = new ActionsFlowEditor();
        addComponent(flowEditor);
    }

    @Override
    protected void prepareToEdit(@NotNull ComponentContext componentContext) {
        super.prepareToEdit(componentContext);
        T entity = getWorkingCopy();
        globalGeneratedContextMappings = new LinkedHashMap<String, String>(entity.getGlobalGeneratedContextMappings());
        ComponentInfo info = getComponentInfo();
        if (info != null && !info.getGlobalGeneratedContextKeys().isEmpty()) {
            generatedContextEditor = new GeneratedContextEditor(this, info, globalGeneratedContextMappings);
            addComponent(generatedContextEditor);
        } else {
            generatedContextEditor = null;
        }
    }

    /** The context tab ends with the keys of the generated context. */
    @Override
    protected void renderContextTabFooter(RenderContext renderContext) throws IOException {
        if (generatedContextEditor != null) {
            Writer out = renderContext.getOut();
            out.append("<label>").append(Constants.I18N.getHtmlString(renderContext.getLocale(), "generatedContext"))
               .append("</label>");
            generatedContextEditor.render(renderContext);
        }
    }

    /** Loads the flow of the given component into the flow editor. */
    protected void setFlowData(@Nullable Flow flow, @Nullable ComponentInfo componentInfo) {
        flowEditor.getActionsModel().setGlobalGeneratedContext(globalGeneratedContextMappings);
        flowEditor.getActionsModel().setFlow(flow, componentInfo);
    }

    /** The flow as the flow editor holds it. */
    @NotNull
    protected Flow getEditedFlow() {
        return flowEditor.getActionsModel().getFlow();
    }

    /** Takes the configuration from the configuration editor into the working copy. */
    public void updateEntityConfiguration(@NotNull ComponentContext componentContext) {
        T entity = getWorkingCopy();
        if (entity != null && entity.getConfiguration() != null) {
            ConfigDataObject config = configurationEditor.getConfiguration();
            entity.setConfiguration(config);
        }
    }

    /** Removes the implicit input that a generated context key was mapped to. */
    public void deleteImplicitContextInput(@NotNull ActionContext actionContext, @Nullable String key) {
        if (key != null) {
            contextInputsEditor.deleteImplicitContextInput(key, actionContext);
        }
    }

    /**
     * Puts a generated context key of an action, or of the component when the action is null,
     * under a new key: the implicit input under the old key moves to the new one.
     */
    public void updateImplicitContextInput(@NotNull ActionContext actionContext, @Nullable String actionName,
                                           @NotNull String key, @Nullable String oldKey, @NotNull String newKey) {
        ComponentInfo info = getComponentInfo();
        T entity = getWorkingCopy();
        if (info == null || entity == null) {
            return;
        }
        ValueMetaData metaData = info.getGeneratedContextKeyMetaData(actionName, key, entity, contextEditor, actionContext);
        Type type = metaData != null && metaData.getDataObjectType() != null ? metaData.getDataObjectType()
                : TypeRegistry.WCF_OBJECT;
        TriState list = metaData != null ? metaData.getList() : TriState.FALSE;
        ContextInput input = new ContextInputImpl(newKey, type, list, TypedInput.Usage.optional, true);
        contextInputsEditor.addImplicitContextInput(input, oldKey, actionContext);
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        generatedContextEditor = null;
    }

    /**
     * Whether a copy of the entity in the target module may keep the flow: each reaction's context
     * must be copiable, and each view it shows and task it runs referenceable from there.
     */
    protected static boolean checkFlowForCopy(@Nullable Flow flow, @NotNull Entity entityToCopy,
                                              @NotNull Module targetModule, @NotNull ComponentContext componentContext) {
        if (flow == null) {
            return true;
        }
        for (Action action : flow.getActions()) {
            if (!checkReactionForCopy(action.getReaction(), entityToCopy, targetModule, componentContext)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkReactionForCopy(@Nullable Reaction reaction, Entity entityToCopy, Module targetModule,
                                                ComponentContext componentContext) {
        if (reaction == null) {
            return true;
        }
        if (!checkContextForCopy(reaction.getContext(), entityToCopy, targetModule, componentContext)) {
            return false;
        }
        if (reaction instanceof ShowViewReaction) {
            return checkEntityForPrivate(ModuleItemType.view, ((ShowViewReaction) reaction).getViewId(), entityToCopy,
                    targetModule, componentContext);
        }
        if (reaction instanceof InvokeTaskReaction) {
            return checkEntityForPrivate(ModuleItemType.task, ((InvokeTaskReaction) reaction).getId(), entityToCopy,
                    targetModule, componentContext);
        }
        if (reaction instanceof ChooseReaction) {
            ChooseReaction choose = (ChooseReaction) reaction;
            for (Reaction caseReaction : choose.getCases().values()) {
                if (!checkReactionForCopy(caseReaction, entityToCopy, targetModule, componentContext)) {
                    return false;
                }
            }
            return checkReactionForCopy(choose.getDefaultReaction(), entityToCopy, targetModule, componentContext);
        }
        if (reaction instanceof SequenceReaction) {
            for (Reaction child : ((SequenceReaction) reaction).getReactions()) {
                if (!checkReactionForCopy(child, entityToCopy, targetModule, componentContext)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Flow editor of the component's actions; its reactions also map generated context. */
    protected final class ActionsFlowEditor extends FlowEditor<Action> {
        private final ComponentEntityFlowValidationHelper<T> helper = new ComponentEntityFlowValidationHelper<T>();

        private ActionsFlowEditor() {
            super("flowEditor", ComponentEntityEditor.this.path, new ActionsTreeModel("flowEditor"));
        }

        ActionsTreeModel getActionsModel() {
            return (ActionsTreeModel) model;
        }

        @Override
        @NotNull
        protected ReactionEditor createReactionEditor() {
            helper.setDefinition(getWorkingCopy());
            viewFilter = helper.getViewFilter();
            taskFilter = helper.getTaskFilter();
            return new ComponentEntityReactionEditor(path, ComponentEntityEditor.this, getActionsModel(), viewFilter,
                    taskFilter, contextEditor);
        }
    }
}
