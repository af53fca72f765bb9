/*
 * Resolves a type written in terms of baseType's type parameters against the runtime type of the
 * object in slot 0 of the frame chosen by level. TypeUtils.collectTypeArguments finds the
 * arguments that this runtime type binds for baseType. ReplaceableType.replace then substitutes
 * them for baseType's parameters within type.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ReplaceableType;
import com.raldaro.forge.ui.core.data.TypeUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReplaceTypeParameters extends LocalHandler implements Expression {
    private final Type baseType;
    private final Type type;

    public ReplaceTypeParameters(final int level, @NotNull final Type baseType, @NotNull final Type type) {
        super(level);
        this.baseType = baseType;
        this.type = type;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Type currentType = TypeUtils.getType(getFrame(vars)[0]);
        final List<TypeArgument> typeArguments = TypeUtils.collectTypeArguments(baseType, currentType);
        // A null result means the current type does not extend baseType. This case raises
        // IllegalStateException, not EvaluationException.
        if (typeArguments == null) {
            throw new IllegalStateException("The current type '" + currentType + "' doesn't extend the expected type '" + baseType + '\'');
        }
        // type must be a ReplaceableType, or the cast fails.
        return ((ReplaceableType)type).replace(baseType.getTypeParameters(), typeArguments);
    }
}
