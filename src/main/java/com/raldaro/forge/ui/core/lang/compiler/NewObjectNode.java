/*
 * Turns a parsed 'new' expression into a compiled expression: the named type is resolved, its type
 * arguments are applied, and the resulting base type decides the branch. List and set types are
 * built directly and reject any property initializers, while every other type goes with the
 * property list to the inherited compileNewObject. Each successful path records the produced type
 * in typeInfo, and any failure is logged and yields null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.New;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles 'new' object expressions.
 * 
 */
class NewObjectNode extends BaseNewNode
{
    private final Symbol type;
    private final Symbol arguments;
    private final Symbol properties;

    public NewObjectNode(@NotNull Symbol type, @NotNull Symbol arguments, @NotNull Symbol properties)
    {
        this.type = type;
        this.arguments = arguments;
        this.properties = properties;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log)
    {
        final Type baseType = resolveType(this.type, namespace, scope, log);

        if (baseType == null) {
            return null;
        }

        // Type arguments are applied on top of the base type; null means the problem was already
        // logged, so this node returns without adding its own error.
        final Type fullType = TypeArgumentNode.compileList(this.type, baseType, this.arguments, namespace, scope, log);

        if (fullType == null) {
            return null;
        }

        // The property list may be null, meaning no initializers were written; both null and an
        // empty list pass the list and set checks below.
        @SuppressWarnings("unchecked")
        List<KeyValue> list = (List<KeyValue>) this.properties.value;

        if (baseType == StandardType.LIST) {
            if (list != null && !list.isEmpty()) {
                log.error(this.properties, "Properties are not allowed for lists");
                return null;
            }

            // For a list, the type info and the runtime List both carry the full type with its
            // arguments applied.
            this.typeInfo = new TypeArgument(fullType);
            return new New.List(fullType);
        }

        if (baseType == StandardType.SET) {
            if (list != null && !list.isEmpty()) {
                log.error(this.properties, "Properties are not allowed for sets");
                return null;
            }

            this.typeInfo = new TypeArgument(fullType);
            return new New.Set();
        }

        // Property initializers are applied only on this path; the pair holds the type info first
        // and the compiled expression second.
        final Pair<TypeArgument, ? extends Expression> pair = compileNewObject(namespace, scope, log, this.type,
                fullType, list);

        if (pair == null) {
            return null;
        }

        this.typeInfo = pair.getFirst();
        return pair.getSecond();
    }
}
