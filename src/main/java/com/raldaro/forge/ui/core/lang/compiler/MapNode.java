/*
 * Compiles a map literal either into a `NewMap` expression or, when the expected type has no map
 * type arguments, into a new object built from the same name/value pairs. Without an expected
 * type, `compile` targets the standard string-to-object map. `compileForAssignment` asks
 * `TypeUtils` for the expected type's map arguments, insists on string keys, and then routes to
 * the private `compile`. Otherwise it passes the entries to `compileNewObject`. In both routes
 * `typeInfo` is set only on success.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.NewMap;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MapNode extends BaseNewNode {

    /**
     * Symbol whose value is the parsed `List<KeyValue>`; a null value stands for an empty literal.
     */
    private final Symbol entries;

    public MapNode(@NotNull Symbol entries) {
        this.entries = entries;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
        // A literal with no target type defaults to the standard string-to-object map type.
        return compile(namespace, scope, log, new TypeArgument(StandardType.STRING_OBJECT_MAP));
    }

    @Override
    public Expression compileForAssignment(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
        @NotNull Symbol type, @NotNull TypeArgument expectedInfo) {
        Type expectedType = expectedInfo.getType();
        // A non-null result means the expected type is seen as a `MAP`; index 0 is its key type
        // and index 1 its value type.
        List<TypeArgument> arguments = TypeUtils.collectTypeArguments(StandardType.MAP, expectedType);
        if (arguments != null) {
            // The key check is by identity with `STRING`, so any other key type is rejected with
            // an error.
            if (arguments.get(0).getType() != StandardType.STRING) {
                log.error(this, "Only string keys are supported");
                return null;
            }
            return compile(namespace, scope, log, expectedInfo);
        }
        // With no map arguments, the entries are treated as property assignments for a new object,
        // and the returned pair supplies both the type info and the expression.
        @SuppressWarnings("unchecked") List<KeyValue> items = (List<KeyValue>) entries.value;
        Pair<TypeArgument, ? extends Expression> pair = compileNewObject(namespace, scope, log, type, expectedType, items);
        if (pair == null) {
            return null;
        }
        typeInfo = pair.getFirst();
        return pair.getSecond();
    }

    @Nullable
    private Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
                               @NotNull TypeArgument expectedInfo) {
        Type expectedType = expectedInfo.getType();
        @SuppressWarnings("unchecked") List<KeyValue> items = (List<KeyValue>) entries.value;
        // An empty literal becomes an empty map of the expected type without consulting the value
        // type.
        if (items == null) {
            typeInfo = expectedInfo;
            return new NewMap(expectedType, Collections.<String, Expression>emptyMap());
        }
        // Index 1 is the map's value type argument, collected from the expected type as a map, so
        // the expected type must be a map or a subtype of one.
        TypeArgument valueType = TypeUtils.collectTypeArguments(StandardType.MAP, expectedType).get(1);
        Map<String, Expression> result = new HashMap<String, Expression>();
        for (KeyValue entry : items) {
            Symbol name = entry.getName();
            String nameText = (String) name.value;
            // A duplicate key only warns; the later `put` replaces the earlier value, so `{a: 1,
            // a: 2}` yields `a` mapped to the expression for 2.
            if (result.containsKey(nameText)) {
                log.warn(name.getStart(), name.getEnd(), "Duplicated key '" + nameText + '\'');
            }
            Symbol expr = entry.getExpr();
            // A value that is not an expression node aborts the whole literal without logging
            // here.
            if (!(expr instanceof ExpressionNode)) {
                return null;
            }
            // Each value is compiled against the map's value type, with its key symbol as the type
            // symbol; any failure discards the whole map.
            Expression expression = ((ExpressionNode) expr).compileForAssignment(namespace, scope, log, name, valueType);
            if (expression == null) {
                return null;
            }
            result.put(nameText, expression);
        }
        typeInfo = expectedInfo;
        return new NewMap(expectedType, result);
    }
}
