/*
 * Filters views by whether an entity can supply every required input they declare. setEntity must
 * be called first: it stores the entity, excludes the entity itself when it is a view, and builds
 * the metadata provider that accept uses. Until an entity is set, only the inherited
 * self-reference check applies.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.providers.ProviderFromContext;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.ContextManagingEntityFilter;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.view.filters.NoSelfReferenceViewFilter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"JavadocReference"})
public class ContextManagingEntityViewFilter<E extends ContextManagingEntity> extends NoSelfReferenceViewFilter
    implements ContextManagingEntityFilter<E>
{
    private E entity;
    // Built in setEntity by the overridable getProvider, so a subclass can change where metadata
    // comes from.
    private ContextKeyMetaDataProvider provider;

    public void setEntity(@NotNull E entity)
    {
        this.entity = entity;
        if (entity instanceof View)
        {
            // A view never lists itself as a candidate.
            setViewToExclude((View) entity);
        }
        provider = getProvider(entity);
    }

    protected ContextKeyMetaDataProvider getProvider(@NotNull E e)
    {
        return ProviderFromContext.getProvider(e);
    }

    public boolean accept(View view, @NotNull ComponentContext componentContext)
    {
        if (!super.accept(view, componentContext))
        {
            return false;
        }
        // A required input passes if the entity declares a matching input, or else if the entity's
        // context holds a valid entry, or else if isPrimaryAndSatisfied allows it. The first
        // required input that fails all three rejects the view, and optional inputs are never
        // checked.
        if (entity != null)
        {
            Map<String, ContextInput> inputs = view.getContextInputs();
            if (inputs.isEmpty())
            {
                return true;
            }
            for (ContextInput input : inputs.values())
            {
                if (input.isRequired())
                {
                    if (!ContextUtils.isValidContextInput(input, entity.getContextInputs(), false))
                    {
                        if (!ContextUtils.isValidContextEntry(input, entity.getContext(), provider, componentContext))
                        {
                            if (!isPrimaryAndSatisfied(view, input))
                            {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    // Hook for subclasses; this version never rescues an input that failed the other checks.
    protected boolean isPrimaryAndSatisfied(@NotNull View view, @NotNull ContextInput input)
    {
        return false;
    }
}
