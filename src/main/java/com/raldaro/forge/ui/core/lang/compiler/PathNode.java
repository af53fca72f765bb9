/*
 * Compiles a path literal: starting from a resolved root type, each name in turn is looked up as a
 * property of the current type, and that property's value type becomes the type searched for the
 * next name. The root type and the collected properties form an AbsolutePath, returned as a
 * constant with the shared INFO as its type.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.util.AbsolutePath;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles path values.
 *
 */
class PathNode extends ExpressionNode
{
    /**
     * Shared type info for every compiled path, since the result type does not depend on the root
     * or the properties.
     */
    private static final TypeArgument INFO = new TypeArgument(AbsolutePath.TYPE);

    private final Symbol type;
    private final Symbol elements;

    public PathNode(@NotNull Symbol type, @NotNull Symbol elements)
    {
        this.type = type;
        this.elements = elements;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log)
    {
        final Type resolvedType = resolveType(this.type, namespace, scope, log);

        if (resolvedType == null) {
            return null;
        }

        // Each element symbol holds a String property name; an empty list yields a path with no
        // properties.
        @SuppressWarnings("unchecked")
        final List<Symbol> symbols = (List<Symbol>) this.elements.value;

        final List<Property> properties = new ArrayList<Property>(symbols.size());

        Type currentType = resolvedType;
        for (final Symbol symbol : symbols) {
            final String name = (String) symbol.value;

            final Property property = currentType.getProperty(name);

            if (property == null) {
                log.error(symbol, "Property '" + name + "' not found in type '" + currentType.getResolvablePath()
                        + '\'');
                return null;
            }

            // Advancing the current type lets a path like a.b look up b on the value type of a.
            currentType = property.getValueType();

            // A property of unknown type cannot be followed, so it is rejected even when it is the
            // last element.
            if (currentType == StandardType.UNKNOWN) {
                log.error(symbol, "The type of the property '" + name + "' is unknown");
                return null;
            }

            properties.add(property);
        }

        this.typeInfo = INFO;
        return new Constant(new AbsolutePath(resolvedType, properties));
    }
}
