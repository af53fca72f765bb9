package com.raldaro.wcf.core.module.runtimevalue.util;

import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link com.raldaro.wcf.core.module.runtimevalue.util.AbstractRuntimeValueEntityReplacementFinder} implementation
 * that visits {@link com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue}s.
 */
public class RuntimeValueIconFinder extends AbstractRuntimeValueEntityReplacementFinder<Icon>
{
    /**
     * Create a new RuntimeValueIconFinder.
     *
     * @param iconId            The id of the icon to match.
     * @param replacementEntity The icon to replace the icon identified by {@link #entityId}.
     */
    public RuntimeValueIconFinder(@NotNull final String iconId,
                                  @Nullable final Icon replacementEntity)
    {
        super(iconId, replacementEntity);
    }

    /**
     * Here the id is rewritten before setFound. The order does not change the outcome, since
     * setFound only ends the visit when there is no replacement.
     */
    @Override
    public void visit(final IconRuntimeValue iconRV)
    {
        if (!done)
        {
            if (entityId.equals(iconRV.getIconId()))
            {
                if (replacementEntity != null)
                {
                    iconRV.setIconId(replacementEntity.getFullyQualifiedId());
                }
                setFound(true);
            }

            // Checked again so that nested parameters and the on-null branch are skipped once a
            // match without a replacement has finished the visit.
            if (!done)
            {
                visitParamsAndOnNull(iconRV);
            }
        }
    }
}
