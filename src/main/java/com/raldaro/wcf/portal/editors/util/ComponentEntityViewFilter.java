/*
 * Specialises the context-managing view filter for component entities: context key metadata is
 * read from the entity itself, and the filter holds an is-many index list for callers to set and
 * read.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ComponentEntityFilter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"JavadocReference"})
public class ComponentEntityViewFilter extends ContextManagingEntityViewFilter<ComponentEntity> implements ComponentEntityFilter
{
    // Stored and returned as given, and null until setIsManyIndex is called.
    private List<Integer> isManyIndex;

    /**
     * @see com.raldaro.wcf.portal.editors.util.ContextManagingEntityViewFilter#getProvider(ContextManagingEntity)
     */
    protected ContextKeyMetaDataProvider getProvider(@NotNull ComponentEntity e)
    {
        // Overrides the base provider so metadata comes from the component entity rather than from
        // its context.
        return new ProviderFromComponentEntity(e);
    }

    public boolean isRequestIsManyIndex()
    {
        // Always false, so this filter reports that it does not request the is-many index.
        return false;
    }

    public List<Integer> getIsManyIndex()
    {
        return isManyIndex;
    }

    public void setIsManyIndex(List<Integer> manyIndex)
    {
        isManyIndex = manyIndex;
    }
}
