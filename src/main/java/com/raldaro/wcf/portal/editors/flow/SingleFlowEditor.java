/*
 * Edits one reaction and acts as the context key provider of its own reaction editor, because
 * createReactionEditor passes this object. Keys come from the wrapped provider with the parent
 * reactions' keys added. Metadata is looked up in the parent context first and only then in the
 * provider. Time range keys come only from the provider. The view and task filters made in the
 * constructor judge a target's inputs with checkInput against the context currently held by the
 * context editor. They ignore the provider and the context they are handed.
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.models.flow.SingleReactionModel;
import com.raldaro.wcf.portal.validators.AbstractTaskFlowFilter;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;
import com.raldaro.wcf.portal.validators.flow.ComponentEntityFlowValidationHelper;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Flow editor of a single reaction, such as one held in a configuration property: the reaction
 * reads the keys of the given provider, and of the reactions above the one edited; the views and
 * tasks it may go to must find their inputs there.
 */
public class SingleFlowEditor extends FlowEditor<Reaction> implements ContextKeyProvider {
    /**
     * The outer key source, and also the metadata parent that getParent reports.
     */
    private final ContextKeyProvider provider;
    private final Module module;
    /**
     * Passed to each reaction editor this class creates, to choose the set of reaction kinds it
     * offers.
     */
    private final ReactionOptions options;

    public SingleFlowEditor(@NotNull String id, @NotNull String parentPath, @NotNull ContextKeyProvider provider,
                            @NotNull SingleReactionModel model, @NotNull Module module, @NotNull ReactionOptions options) {
        super(id, parentPath, model);
        this.provider = provider;
        this.module = module;
        this.options = options;
        // createReactionEditor hands these inherited filter fields to each reaction editor, so
        // they must be assigned before it is called.
        viewFilter = new ViewFilter(module);
        taskFilter = new TaskFilter(module);
    }

    @NotNull
    public Module getModule() {
        return module;
    }

    @Override
    @NotNull
    protected ReactionEditor createReactionEditor() {
        // Passing this routes the reaction editor's key and metadata queries through the methods
        // below rather than straight to the provider.
        return new ReactionEditor(path, viewFilter, taskFilter, this, module, options);
    }

    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
        Set<String> keys = provider.getContextKeys(componentContext, canUseCurrentParameter);
        // The parent reactions' keys are added into the set the provider returned.
        addParentContextKeys(keys);
        return keys;
    }

    @NotNull
    public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext) {
        return provider.getTimeRangeKeys(componentContext);
    }

    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        // If a key is known both from a parent reaction and from the provider, the parent
        // reaction's metadata wins; the provider is asked only when the parent lookup gives null.
        ValueMetaData metaData = getParentContextMetaData(componentContext, contextKey);
        return metaData != null ? metaData : provider.getMetaData(contextKey, componentContext);
    }

    @Nullable
    public ContextKeyMetaDataProvider getParent() {
        return provider;
    }

    /** An input may be filled when it is the choose-type key, or an entry of the edited context. */
    private boolean checkInput(ContextInput contextInput, ComponentContext componentContext) {
        // The context is read at check time, so the check follows the entries edited so far in the
        // reaction being edited.
        Map<String, Object> context = getContextEditor().getContext();
        // An input passes if it is the choose-type key, even without a matching entry. Otherwise
        // it must be a valid entry of the context, judged with this editor as the metadata
        // provider so that the keys of parent reactions count.
        return ComponentEntityFlowValidationHelper.checkForChooseTypeKey(contextInput, context, componentContext)
               || ContextUtils.isValidContextEntry(contextInput, context, this, componentContext);
    }

    private class ViewFilter extends AbstractViewFlowFilter {
        private ViewFilter(Module currentModule) {
            super(currentModule);
        }

        @Override
        protected boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider provider,
                                       @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext) {
            // The provider and context arguments are not used; the check always goes through the
            // editor's own context.
            return checkInput(contextInput, componentContext);
        }
    }

    private class TaskFilter extends AbstractTaskFlowFilter {
        private TaskFilter(Module currentModule) {
            super(currentModule);
        }

        @Override
        protected boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider provider,
                                       @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext) {
            return checkInput(contextInput, componentContext);
        }
    }
}
