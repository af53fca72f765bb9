package com.raldaro.wcf.core.module.runtimevalue.util;

import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link com.raldaro.wcf.core.module.runtimevalue.util.AbstractRuntimeValueEntityReplacementFinder} implementation
 * that visits {@link com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue}s.
 */
public class RuntimeValueQueryFinder extends AbstractRuntimeValueEntityReplacementFinder<QueryEntity>
{
    /**
     * Create a new RuntimeValueQueryFinder.
     *
     * @param queryId           The id of the query to match.
     * @param replacementEntity The query to replace the query identified by {@link #entityId}.
     */
    public RuntimeValueQueryFinder(@NotNull final String queryId,
                                   @Nullable final QueryEntity replacementEntity)
    {
        super(queryId, replacementEntity);
    }

    /**
     * Matches on the query id held by the selection value. On a match, found is set first, and the
     * query is then rewritten to the replacement's fully qualified id when a replacement is given.
     */
    @Override
    public void visit(final QuerySelectionRuntimeValue querySelectionRV)
    {
        if (!done)
        {
            if (entityId.equals(querySelectionRV.getQuery()))
            {
                setFound(true);

                if (replacementEntity != null)
                {
                    querySelectionRV.setQuery(replacementEntity.getFullyQualifiedId());
                }
            }

            // Checked again because the match above ends the visit when there is no replacement.
            if (!done)
            {
                visitParamsAndOnNull(querySelectionRV);
            }
        }
    }
}
