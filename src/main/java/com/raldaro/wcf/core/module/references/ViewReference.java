/*
 * Declares a reference to a View entity by view id, narrows getEntity to return a View, and adds a
 * nested-view flag with its setter.
 */
package com.raldaro.wcf.core.module.references;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.View;

import org.jetbrains.annotations.NotNull;

/**
 * Used by entities that store a View reference.
 */
public interface ViewReference extends EntityReference<View>
{
    @NotNull
    String getViewId();

    void setViewId( @NotNull String viewId );

    @NotNull
    View getEntity() throws DefinitionNotFoundException;

    public boolean isViewNested();

    public void setNestedView( View view );
}
