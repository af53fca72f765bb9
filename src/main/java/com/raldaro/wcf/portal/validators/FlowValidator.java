/*
 * Checks the flow items of a definition by validating, for each item, the reaction its helper
 * returns, and recursing into choose and sequence reactions. The helper supplies the top-level
 * keys, the filters and the base key provider. Each reaction's context is checked for key form and
 * its runtime values are resolved. A shown view or invoked task is then looked up and checked
 * against that context. Each nested level gets a provider that layers the reaction's context over
 * its parent's. Findings go to the log, and a missing view or task is logged rather than thrown.
 */
package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.providers.ProviderFromContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.ChooseReaction;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.Constants;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks a flow: for each item, the context of its reaction and of every reaction nested in it
 * must be well formed and resolve, and each view the flow shows and task it runs must exist and
 * accept that context.
 *
 * @param <T> the items of the flow
 * @param <U> the definition that holds the flow
 */
public class FlowValidator<T, U> {
    /**
     * Set once; every call to validate takes its keys, filters and base provider from it.
     */
    protected final FlowValidationHelper<T, U> helper;

    public FlowValidator(@NotNull FlowValidationHelper<T, U> helper) {
        this.helper = helper;
    }

    public void validate(@Nullable Collection<T> items, @Nullable Module module, @NotNull LogBuffer log,
                         @NotNull ComponentContext componentContext) {
        // A null collection logs nothing, and neither does an empty one.
        if (items == null) {
            return;
        }
        // Fetched once and shared by all items and nested reactions; a null filter skips the input
        // check for that kind of target, but the lookup still runs.
        AbstractViewFlowFilter viewFilter = helper.getViewFilter();
        AbstractTaskFlowFilter taskFilter = helper.getTaskFilter();
        for (T item : items) {
            // Runs before the reaction is built, so subclasses can log item problems even when the
            // item has no reaction.
            checkItem(item, log, componentContext);
            // The top-level keys are fetched again for each item and handed to the helper with it.
            Reaction reaction = helper.addKeysForValidation(item, helper.getTopLevelContextKeys(componentContext),
                    componentContext);
            // The reaction may be null, which validateReaction treats as nothing to check.
            validateReaction(reaction, getProviderForItem(item), module, viewFilter, taskFilter, log, componentContext);
        }
    }

    /** The provider of the keys the item's reaction reads. */
    protected ContextKeyMetaDataProvider getProviderForItem(T item) {
        // By default every item reads keys through the same provider.
        return helper.getContextKeyMetaDataProvider();
    }

    /** Checks of the item itself; none by default. */
    protected void checkItem(T item, LogBuffer log, ComponentContext componentContext) {
    }

    private void validateReaction(@Nullable Reaction reaction, ContextKeyMetaDataProvider provider, @Nullable Module module,
                                  AbstractViewFlowFilter viewFilter, AbstractTaskFlowFilter taskFilter,
                                  LogBuffer log, ComponentContext componentContext) {
        // Ends the recursion too, for example for a choose reaction with no default reaction.
        if (reaction == null) {
            return;
        }
        Map<String, Object> context = reaction.getContext();
        // Values are not required here; only the keys must be well formed.
        ValidatorUtils.validateContext(context, false, log, componentContext.getLocale());
        // No entity id is passed, since a reaction is not a definition of its own.
        RuntimeValueValidator rvValidator = new RuntimeValueValidator(null, module, provider, log, componentContext);
        for (Object value : context.values()) {
            if (value instanceof RuntimeValue) {
                ((RuntimeValue) value).accept(rvValidator);
            }
        }
        // For example, a sequence whose context sets region lets a nested view read region through
        // this provider.
        ContextKeyMetaDataProvider nestedProvider = new ProviderFromContext(context, provider);
        if (reaction instanceof ShowViewReaction) {
            String viewId = ((ShowViewReaction) reaction).getViewId();
            // A view reaction without an id is not looked up.
            if (viewId != null) {
                try {
                    View view = ModuleManager.getView(viewId);
                    if (viewFilter != null && !viewFilter.isValid(view, nestedProvider, context, componentContext)) {
                        log.error(Constants.I18N.getString(componentContext.getLocale(), "flow.validation.viewInputs", viewId));
                    }
                } catch (DefinitionNotFoundException e) {
                    // Logged with the id, and the loop goes on to the next item.
                    log.error(Constants.I18N.getString(componentContext.getLocale(), "flow.validation.viewNotFound", viewId));
                }
            }
        } else if (reaction instanceof InvokeTaskReaction) {
            String taskId = ((InvokeTaskReaction) reaction).getId();
            try {
                Task task = ModuleManager.getTask(taskId);
                // With a null filter, finding the task is the only check.
                if (taskFilter != null && !taskFilter.isValidTarget(task, nestedProvider, context, componentContext)) {
                    log.error(Constants.I18N.getString(componentContext.getLocale(), "flow.validation.taskInputs", taskId));
                }
            } catch (DefinitionNotFoundException e) {
                log.error(Constants.I18N.getString(componentContext.getLocale(), "flow.validation.taskNotFound", taskId));
            }
        } else if (reaction instanceof ChooseReaction) {
            ChooseReaction choose = (ChooseReaction) reaction;
            // Every case gets the choose reaction's provider; then the default reaction is checked
            // the same way.
            for (Reaction caseReaction : choose.getCases().values()) {
                validateReaction(caseReaction, nestedProvider, module, viewFilter, taskFilter, log, componentContext);
            }
            validateReaction(choose.getDefaultReaction(), nestedProvider, module, viewFilter, taskFilter, log,
                    componentContext);
        } else if (reaction instanceof SequenceReaction) {
            // All children share the sequence's provider, so a later child does not see the
            // context of an earlier sibling.
            for (Reaction child : ((SequenceReaction) reaction).getReactions()) {
                validateReaction(child, nestedProvider, module, viewFilter, taskFilter, log, componentContext);
            }
        }
    }
}
