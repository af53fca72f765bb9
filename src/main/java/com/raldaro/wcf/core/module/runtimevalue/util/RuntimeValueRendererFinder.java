package com.raldaro.wcf.core.module.runtimevalue.util;

import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link com.raldaro.wcf.core.module.runtimevalue.util.AbstractRuntimeValueEntityReplacementFinder} implementation
 * that visits {@link com.raldaro.wcf.core.module.runtimevalue.RuntimeValue}s.
 */
public class RuntimeValueRendererFinder extends AbstractRuntimeValueEntityReplacementFinder<RendererEntity>
{
    /**
     * Create a new RuntimeValueRendererFinder.
     *
     * @param rendererId        The id of the renderer to match.
     * @param replacementEntity The renderer to replace the renderer identified by {@link #entityId}.
     */
    public RuntimeValueRendererFinder(@NotNull final String rendererId,
                                      @Nullable final RendererEntity replacementEntity)
    {
        super(rendererId, replacementEntity);
    }

    /**
     * Any runtime value can carry a renderer id, so this overrides the generic hook rather than a
     * type-specific visit. The renderer id is rewritten only when a replacement exists, but found
     * is set on every match.
     */
    @Override
    protected void visitRuntimeValue(final RuntimeValue rv)
    {
        if (!done)
        {
            if (entityId.equals(rv.getRendererId()))
            {
                if (replacementEntity != null)
                {
                    rv.setRendererId(replacementEntity.getFullyQualifiedId());
                }
                setFound(true);
            }
        }
    }
}
