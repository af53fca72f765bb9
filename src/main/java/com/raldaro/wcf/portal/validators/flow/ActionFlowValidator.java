/*
 * Checks and, in the editor, repairs the implicit context inputs that a component entity's actions
 * generate. For each action, checkItem takes the generated context keys the component info
 * declares for it and resolves each one to an actual input key through the entity's global
 * mappings or the action's own mappings. It then compares the expected data object type and list
 * setting against the entity's context inputs. In the editor, missing or mismatched inputs are
 * created or updated, while outside it they are reported as errors on the log buffer.
 */
package com.raldaro.wcf.portal.validators.flow;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.BaseContextKeyMetaDataProvider;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.validators.FlowValidationHelper;
import com.raldaro.wcf.portal.validators.FlowValidator;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionFlowValidator<U extends ComponentEntity> extends FlowValidator<Action, U>
{
    /**
     * Class-level logger for internal diagnostics, separate from the LogBuffer that carries
     * user-facing validation messages.
     */
    private static final Log LOG = LogFactory.getLog(ActionFlowValidator.class);

    /**
     * Entity whose context-input map checkItem reads and, when inEditor is true, writes new inputs
     * into.
     */
    private final U componentEntity;
    /**
     * When null, checkItem logs an error and checks nothing, and the item provider always falls
     * back to the parent provider.
     */
    @Nullable
    private final ComponentInfo componentInfo;
    /**
     * Chooses between repairing inputs (true) and reporting localized errors (false) for the same
     * problems.
     */
    private final boolean inEditor;

    public ActionFlowValidator(FlowValidationHelper<Action, U> helper, @NotNull U componentEntity, @Nullable ComponentInfo componentInfo, boolean inEditor)
    {
        super(helper);
        this.componentEntity = componentEntity;
        this.componentInfo = componentInfo;
        this.inEditor = inEditor;
    }

    @Override
    protected ContextKeyMetaDataProvider getProviderForItem(final Action action)
    {
        // Wraps the helper's provider as parent so that each lookup first tries the component's
        // metadata for the action's generated keys, and only then uses the ordinary metadata.
        return new BaseContextKeyMetaDataProvider(helper.getContextKeyMetaDataProvider())
        {
            @Override
            @NotNull
            public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext)
            {
                String actionId = action.getId();
                // Translates the key into the action's standard generated key, or null if the key
                // is not generated by this action.
                String standardKey = componentEntity.getStandardGeneratedContextKey(contextKey, actionId);
                if (standardKey != null && componentInfo != null)
                {
                    // The parent provider is passed along, so the component info can resolve other
                    // keys while computing the generated key's metadata.
                    ValueMetaData metaData = componentInfo.getGeneratedContextKeyMetaData(actionId, standardKey, componentEntity, parent, componentContext);
                    if (metaData != null)
                    {
                        return metaData;
                    }
                }
                // Reached for ordinary keys, when componentInfo is null, or when the component has
                // no metadata for the generated key.
                return parent.getMetaData(contextKey, componentContext);
            }
        };
    }

    @Override
    protected void checkItem(Action action, LogBuffer log, ComponentContext componentContext)
    {
        if (componentInfo == null)
        {
            LOG.error("unable to check implicit inputs since unknown component, id=" + componentEntity.getComponentId() + " for " +
                      componentEntity.getItemType().name() + " id=" + componentEntity.getFullyQualifiedId());
            return;
        }
        ContextKeyMetaDataProvider provider = helper.getContextKeyMetaDataProvider();
        Map<String, ContextInput> contextInputs = componentEntity.getContextInputs();
        // These are the generated output keys declared for this action's id; each one is checked
        // against the entity's inputs.
        Set<String> gcForInput = componentInfo.getGeneratedContextForInput(action.getId());
        for (String outputKey : gcForInput)
        {
            String actualKey = getActualKey(outputKey, componentEntity, action);
            if (actualKey == null)
            {
                // An output that is mapped neither globally nor on the action has no input to
                // check.
                continue;
            }
            ValueMetaData metaData = componentInfo.getGeneratedContextKeyMetaData(action.getId(), outputKey, componentEntity, provider, componentContext);
            if ( metaData != null && metaData.getDataObjectType() != null )
            {
                Type dataObjectType = metaData.getDataObjectType();
                assert dataObjectType != null;
                TriState dataObjectList = metaData.getList();
                // Looked up by the resolved key, not the generated key, because the mapping
                // decides the input's name.
                ContextInput input = contextInputs.get(actualKey);
                if (input == null || !input.isImplicit())
                {
                    // not implicit or does not exist, let's create/update/overwrite
                    if (inEditor)
                    {
                        LOG.debug("creating implicit context input since it hasn't been created yet or it is not implicit. Generated context key: \"" + outputKey + "\"");
                        // An existing explicit input under the same key is replaced in the map by
                        // this new optional input.
                        input = new ContextInputImpl(actualKey, dataObjectType, dataObjectList, TypedInput.Usage.optional, true);
                        contextInputs.put(actualKey, input);
                    }
                    else
                    {
                        log.error(Constants.I18N.getString(componentContext.getLocale(),
                                                           "flow.validation.implicitCIMissing", new Object[]{ outputKey, actualKey }));
                    }
                }
                else
                {
                    // exists and is implicit, make sure they have the same type
                    if ( !dataObjectType.equals(input.getValueType()) || dataObjectList != input.getList() )
                    {
                        Locale locale = componentContext.getLocale();
                        if (inEditor)
                        {
                            log.warn(Constants.I18N.getString(locale,
                                                              "flow.validation.implicitCITypeChanged", new Object[]{ input.getName() }));
                            // The existing input is changed in place, so its name and other
                            // settings are kept.
                            input.setValueType(dataObjectType);
                            input.setList(dataObjectList);
                        }
                        else
                        {
                            // Each call returns display strings, and elements 0 and 1 of both
                            // arrays fill the message's placeholders.
                            String[] inputTypeInfo = TypeUtils.getDisplayTypeInfo(locale, input.getValueType(), input.getList());
                            String[] expectedTypeInfo = TypeUtils.getDisplayTypeInfo(locale, dataObjectType, dataObjectList);
                            log.error(Constants.I18N.getString(locale, "flow.validation.implicitCITypeError",
                                                               new Object[]{ input.getName(), inputTypeInfo[0], inputTypeInfo[1], expectedTypeInfo[0], expectedTypeInfo[1] }));
                        }
                    }
                }
            }
            else
            {
                // Reached when the component gives no metadata or no data object type, so the
                // expected type is unknown.
                LOG.debug("unable to check implicit context input since unable to determine expected type for generated context \"" + outputKey + "\"");
            }
        }
    }

    /**
     * Global entity mappings win over the action's own mappings. For example, if "result" maps
     * globally to "orderResult" and on the action to "x", this returns "orderResult". If neither
     * maps it, the result is null.
     */
    private static String getActualKey(String outputKey, ComponentEntity entity, Action action)
    {
        String customKey = entity.getGlobalGeneratedContextMappings().get(outputKey);
        if (customKey != null)
        {
            return customKey;
        }

        return action.getGeneratedContextMappings().get(outputKey);
    }

}
