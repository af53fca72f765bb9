package com.raldaro.wcf.core.module.runtimevalue.util;

import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.runtimevalue.AbstractRuntimeValueVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract visitor that is used to replace references to module entities in {@link com.raldaro.wcf.core.module.runtimevalue.RuntimeValue}s.
 */
public abstract class AbstractRuntimeValueEntityReplacementFinder<T extends Entity> extends AbstractRuntimeValueVisitor
{
    /**
     * The id of the entity to match.
     */
    @SuppressWarnings({"ProtectedField"})
    protected final String entityId;
    /**
     * The entity to replace the entity identified by {@link #entityId}.
     */
    @SuppressWarnings({"ProtectedField"})
    protected final T replacementEntity;

    /**
     * Set only through setFound. Once set to true, later calls with false clear it but do not undo
     * a done flag already raised.
     */
    private boolean found;

    /**
     * Create a new AbstractRuntimeValueEntityReplacementFinder.
     *
     * @param entityId          The id of the entity to match.
     * @param replacementEntity The entity to replace the entity identified by {@link #entityId}.
     */
    protected AbstractRuntimeValueEntityReplacementFinder(@NotNull final String entityId,
                                                          @Nullable final T replacementEntity)
    {
        this.entityId = entityId;
        this.replacementEntity = replacementEntity;
    }

    /**
     * Determine if the entity identified by {@link #entityId} was found.
     *
     * @return True if the entity identified by {@link #entityId} was found.
     */
    public boolean isFound()
    {
        return found;
    }

    /**
     * Records a match. With no replacement there is nothing to rewrite, so the first match ends
     * the visit. With a replacement the walk keeps going so that every reference gets rewritten.
     */
    protected void setFound(final boolean found)
    {
        this.found = found;
        if (found && replacementEntity == null)
        {
            // if the replacement entity is null, then the visitation process
            // for this visitor is complete.
            done = true;
        }
    }

    /**
     * Returning this means the on-null branch and every parameter are visited by this same finder.
     * Nested matches therefore share one found flag and one done state.
     */
    @Override
    protected AbstractRuntimeValueVisitor getOnNullVisitor()
    {
        return this;
    }

    @Override
    protected AbstractRuntimeValueVisitor getParameterVisitor(final int paramNum)
    {
        return this;
    }
}
