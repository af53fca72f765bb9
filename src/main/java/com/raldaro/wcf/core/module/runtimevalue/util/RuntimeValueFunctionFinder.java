package com.raldaro.wcf.core.module.runtimevalue.util;

import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link com.raldaro.wcf.core.module.runtimevalue.util.AbstractRuntimeValueEntityReplacementFinder} implementation
 * that visits {@link com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue}s.
 */
public class RuntimeValueFunctionFinder extends AbstractRuntimeValueEntityReplacementFinder<Function>
{
    /**
     * Create a new RuntimeValueFunctionFinder.
     *
     * @param functionId        The id of the function to match.
     * @param replacementEntity The function to replace the function identified by {@link #entityId}.
     */
    public RuntimeValueFunctionFinder(@NotNull final String functionId,
                                      @Nullable final Function replacementEntity)
    {
        super(functionId, replacementEntity);
    }

    /**
     * found is set before the rewrite. With no replacement, done is then already true and nested
     * parameters are skipped. With one, the function id becomes the replacement's fully qualified
     * id and the walk continues.
     */
    @Override
    public void visit(final FunctionRuntimeValue functionRV)
    {

        if (!done)
        {
            if (entityId.equals(functionRV.getFunctionId()))
            {
                setFound(true);

                if (replacementEntity != null)
                {
                    functionRV.setFunctionId(replacementEntity.getFullyQualifiedId());
                }
            }

            // Checked again because setFound may have just ended the visit.
            if (!done)
            {
                visitParamsAndOnNull(functionRV);
            }
        }
    }
}
