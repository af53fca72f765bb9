package com.raldaro.wcf.core.component;

import org.jetbrains.annotations.Nullable;

/**
 * Returns the context of the nested Render2 component by the source side association so that
 * values of the context keys of this nested component can be resolved.
 * <p/>
 * This is used only for nested Render2 using RV sources.
 * <p/>
 * Client should supply the class name of the corresponding class.
 */
public interface AssociationContextProvider
{
    /**
     * Returns the context.
     * @param targetComponent the target component
     * @return context, may be {@code null} if it cannot be determined, i.e. empty RV
     */
    @Nullable
    Context getContext(ViewComponent targetComponent);
}
