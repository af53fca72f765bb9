package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.ui.core.context.ContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Expression for property getters. The target expression should be wrapped with
 * a Structure-based object which defines a property with the given name.
 * This implementation collaborates on the 'get' method in the Structure
 * interface, and will produce the same value.
 */
public class GetProp implements Expression {

    private final Expression expression;
    private final String propertyName;
    private final boolean localized;

    public GetProp(@NotNull Expression expression,
                   @NotNull String propertyName) {
        this(expression, propertyName, false);
    }

    public GetProp(@NotNull Expression expression,
                   @NotNull String propertyName,
                   boolean localized) {
        this.expression = expression;
        this.propertyName = propertyName;
        this.localized = localized;
    }

    /**
     * A null target yields null, so property access is null-safe.
     */
    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        // Get the object
        Object value = expression.getValue(variables);
        if ( value == null )
            return null;
        // Anything other than a Structure is rejected, and the message names its class.
        if ( !(value instanceof Structure) )
            throw new EvaluationException("Cannot get property '" + propertyName +
                    "' of an object which is not a Structure but a " + value.getClass());

        // When localized, the property is read through the locale-taking overload using the
        // current context's locale. Otherwise the plain get is used.
        Structure object = (Structure) value;

        // Get the property value
        return localized ? object.get(propertyName, ContextManager.getContext().getLocale()) : object.get(propertyName);
    }

}
