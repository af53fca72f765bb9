/*
 * Supplies a flow validator with the component entity's context keys, the keys each action
 * generates, view and task filters, and a metadata provider. setDefinition must run before any
 * other instance method, because they all read componentEntity. Both filters route input checks to
 * checkInput, which accepts an input when it matches the choose-type key, provider metadata, the
 * entity's context, or its context inputs. The static choose-type check resolves context runtime
 * values back to a parent key named by a component parameter or attribute.
 */
package com.raldaro.wcf.portal.validators.flow;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.util.component.ComponentContextUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveSet;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.validators.AbstractTaskFlowFilter;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;
import com.raldaro.wcf.portal.validators.FlowValidationHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper used to validate flow for a {@link ComponentEntity}
 */
public class ComponentEntityFlowValidationHelper<T extends ComponentEntity> implements FlowValidationHelper<Action, T>
{
    private static final Log LOG = LogFactory.getLog(ComponentEntityFlowValidationHelper.class);

    /**
     * Built without an entity and bound by setDefinition. The same instance is returned to callers
     * and is used by checkInput for context entries.
     */
    private final ProviderFromComponentEntity metaDataProvider = new ProviderFromComponentEntity(null);
    private T componentEntity;

    @Override
    public void setDefinition(@NotNull T componentEntity)
    {
        this.componentEntity = componentEntity;
        metaDataProvider.setComponentEntity(componentEntity);
    }

    @Override
    public Set<String> getTopLevelContextKeys(ComponentContext componentContext)
    {
        // The set is case-insensitive, so keys that differ only in case collapse into one entry.
        Set<String> keys = new CaseInsensitiveSet();
        keys.add("currentParameter");
        keys.addAll(componentEntity.getContextInputs().keySet());
        keys.addAll(componentEntity.getContext().keySet());
        // Adds the mapped names (values), because those are the keys the generated context is
        // stored under.
        keys.addAll(componentEntity.getGlobalGeneratedContextMappings().values());
        return keys;
    }

    @Override
    public Reaction addKeysForValidation(@NotNull Action action, @NotNull Set<String> parentContextKeys, @NotNull ComponentContext componentContext)
    {
        // Mutates the caller's set. Generated keys are added only when the action has a reaction,
        // and a null return means none were added.
        Reaction reaction = action.getReaction();
        // get the generated context
        if (reaction != null)
        {
            Map<String, String> gcMappings = action.getGeneratedContextMappings();
            parentContextKeys.addAll(gcMappings.values());
        }
        return reaction;
    }

    @Override
    public AbstractViewFlowFilter getViewFilter()
    {
        // A new filter is built on each call, bound to the entity's module as it is at that
        // moment.
        return new ViewFilter(componentEntity.getModule());
    }

    @Override
    public AbstractTaskFlowFilter getTaskFilter()
    {
        return new TaskFilter(componentEntity.getModule());
    }

    @Override
    public ContextKeyMetaDataProvider getContextKeyMetaDataProvider()
    {
        return metaDataProvider;
    }

    /**
     * Return true if this input key is the "chooseType" key and types match.
     * @param contextInput the input to check.
     * @param context  the current context.
     * @param componentContext the component context.
     * @return true if this input key is the "chooseType" key.
     */
    public static boolean checkForChooseTypeKey(ContextInput contextInput, Map<String, Object> context, ComponentContext componentContext)
    {
        if (isParentChooseTypeKey(contextInput.getName(), context, componentContext))
        {
            // Comes from the component parameters or attributes; when it is absent, the input
            // cannot match and the method returns false.
            String dataType = ComponentContextUtils.getParameterOrAttribute("caseDataType", componentContext);
            if (dataType != null)
            {
                Type keyType = TypeRegistry.getType(dataType);
                if (keyType != null)
                {
                    // The input must accept the configured type, checked with the input's type as
                    // the target and the configured type as the source.
                    if (TypeSupport.isAssignableFrom(contextInput.getValueType(), keyType))
                    {
                        // an indeterminate list setting matches either form
                        TriState list = contextInput.getList();
                        if (list == TriState.INDETERMINATE)
                        {
                            return true;
                        }
                        // Only the exact string "true" means a list; a missing value or any other
                        // value means a single value. For example, with caseIsList absent, an
                        // input with list FALSE matches and one with TRUE does not.
                        boolean isList = "true".equals(ComponentContextUtils.getParameterOrAttribute(
                                                         "caseIsList", componentContext));
                        if (isList)
                        {
                            return list == TriState.TRUE;
                        }
                        else
                        {
                            return list == TriState.FALSE;
                        }
                    }
                }
                else
                {
                    // An unregistered type name makes the input fail the choose-type check.
                    LOG.debug("Type not found: " + dataType);
                }
            }
        }
        return false;
    }

    private static boolean isParentChooseTypeKey(String inputKey, Map<String, Object> context, ComponentContext componentContext)
    {
        String parentChooseTypeKey = ComponentContextUtils.getParameterOrAttribute("parentChooseTypeKey", componentContext);
        // Matches the input name directly, ignoring case, or through a chain of context references
        // that leads to the parent key.
        return parentChooseTypeKey != null && (parentChooseTypeKey.equalsIgnoreCase(inputKey) ||
               isKeyReferenced(inputKey, parentChooseTypeKey, context));
    }

    private static boolean isKeyReferenced(String keyToMatch, String keyToMatchAgainst, Map<String, Object> context)
    {
        // A fresh visited set for each top-level call lets the recursion detect cycles.
        return isKeyReferenced(keyToMatch, keyToMatchAgainst, context, new HashSet<String>());
    }

    private static boolean isKeyReferenced(String keyToMatch, String keyToMatchAgainst, Map<String, Object> context,
                                           Set<String> visited)
    {
        // Revisiting a key ends the search with false, so a cycle such as a to b and back to a
        // terminates.
        if (!visited.add(keyToMatch))
        {
            return false;
        }
        // Only ContextRuntimeValue entries are followed; a missing key or any other value means no
        // reference.
        Object o = context.get(keyToMatch);
        if (o instanceof ContextRuntimeValue)
        {
            ContextRuntimeValue contextRV = (ContextRuntimeValue) o;
            String path = contextRV.getPath();
            if (path != null && path.length() > 0)
            {
                return false;  // the path extends to a sub element, so not the parent choose-type key
            }
            String inputKey = contextRV.getInputKey();
            // For example, with context b pointing to a and a pointing to parentKey, checking b
            // follows a and matches. The recursion is skipped when an entry points to its own key.
            return keyToMatchAgainst.equalsIgnoreCase(inputKey) ||
                   !keyToMatch.equalsIgnoreCase(inputKey) && isKeyReferenced(inputKey, keyToMatchAgainst, context, visited);
        }
        return false;
    }

    private boolean checkInput(ContextInput contextInput, ContextKeyMetaDataProvider provider, Map<String, Object> context,
                               ComponentContext componentContext)
    {
        // The checks run in order, and the first one that passes accepts the input: choose-type
        // key, the caller's provider metadata, the entity's context using this helper's own
        // provider, and finally the entity's context inputs.
        if (ComponentEntityFlowValidationHelper.checkForChooseTypeKey(contextInput, context, componentContext))
        {
            return true;
        }
        ValueMetaData md = provider.getMetaData(contextInput.getName(), componentContext);
        if (ContextUtils.isValidInput(contextInput, md))
        {
            return true;
        }
        else if (ContextUtils.isValidContextEntry(contextInput, componentEntity.getContext(), metaDataProvider, componentContext))
        {
            return true;
        }
        // Whether the entity is a CompositeView is passed through and affects only this last
        // check.
        return ContextUtils.isValidContextInput(contextInput, componentEntity.getContextInputs(), componentEntity instanceof CompositeView);
    }

    private class ViewFilter extends AbstractViewFlowFilter
    {
        private ViewFilter(Module currentModule)
        {
            super(currentModule);
        }

        @Override
        protected boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider provider,
                                       @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext)
        {
            // The provider and context may be null here and are passed on unchanged.
            return checkInput(contextInput, provider, context, componentContext);
        }
    }

    private class TaskFilter extends AbstractTaskFlowFilter
    {
        private TaskFilter(Module currentModule)
        {
            super(currentModule);
        }

        @Override
        protected boolean isValidInput(@NotNull ContextInput contextInput, @Nullable ContextKeyMetaDataProvider provider,
                                       @Nullable Map<String, Object> context, @NotNull ComponentContext componentContext)
        {
            // These assertions are only checked when the JVM runs with assertions enabled.
            assert provider != null : "The provider should not be null";
            assert context != null : "The context should not be null";
            return checkInput(contextInput, provider, context, componentContext);
        }
    }
}
