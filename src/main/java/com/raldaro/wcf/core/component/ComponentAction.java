package com.raldaro.wcf.core.component;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For any given set of component properties an identical {@link ComponentAction} instance will be returned. This is
 * required because these interfaces are going to be used as Map keys.
 */
public interface ComponentAction
{
    /**
     *
     * @return The name of this component action.
     */
    @NotNull
    String getName();

    /**
     * @return The group for this action. This can be used for organizing this in the UI.
     */
    @Nullable
    String getGroup();

    /**
     * @return true if this action is allowed in the portal.  In general the decision to show a portal action is based
     *         on the executing module, the module that defines the MDO type for the generated context and this property.
     */
    boolean isPortalAction();

    /**
     * Returns the context with a given name as an active use
     * @param name the name of the context
     * @return The generated context for the passed in name
     */
    @NotNull
    GeneratedContext getGeneratedContext(@NotNull final String name);

    /**
     * Returns the generated contexts needed for the action to be enabled.
     * @return The collection of required generated contexts
     */
    @NotNull
    Collection<GeneratedContext> getGeneratedContext();
}
