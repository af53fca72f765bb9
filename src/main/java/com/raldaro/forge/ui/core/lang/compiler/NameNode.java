/*
 * Resolves dotted names into expressions. `resolveName` tries relative bindings in turn: the
 * `this` keyword, locals, properties of `this`, imports, current-namespace objects, and language
 * objects, including `Meta`-prefixed names that map to an object's type. `resolveAbsoluteName`
 * walks namespaces down from `ROOT`. Both hand any remaining segments to `compileFields`, which
 * follows properties segment by segment while `typeInfo` tracks the current type and ends as the
 * result type. A shared `State` keeps the deepest unresolved segment and the final expression, and
 * `NameMethodNode` reuses both resolvers for call targets.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.GetCurrentNamespaceObject;
import com.raldaro.forge.ui.core.lang.expressions.GetLocal;
import com.raldaro.forge.ui.core.lang.expressions.GetObject;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles look-ups for names.
 */
class NameNode extends ExpressionNode {

    /**
     * Name segments in source order; the list must not be empty, since element 0 is read
     * unconditionally.
     */
    private final List<Symbol> names;

    public NameNode(@NotNull List<Symbol> names) {
        this.names = names;
    }

    @NotNull
    public List<Symbol> getNames() {
        return names;
    }

    @Override
    @Nullable
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
        // Relative lookup runs first, then absolute, on one state, so the error names the deepest
        // segment either attempt reached.
        State state = new State(names.get(0));
        if (resolveName(state, namespace, scope, log)) {
            return state.getExpression();
        }
        if (resolveAbsoluteName(state, namespace, scope, log)) {
            return state.getExpression();
        }
        Symbol symbol = state.getSymbol();
        log.error(symbol.getStart(), symbol.getEnd(), "Cannot resolve symbol '" + symbol.value + '\'');
        return null;
    }

    protected boolean resolveName(@NotNull State state, @NotNull Namespace namespace, @NotNull Scope scope,
                                  @NotNull CompilationLog log) {
        int size = names.size();
        Symbol name = names.get(0);
        String nameText = (String) name.value;
        // The `this` keyword alone yields slot 0. With more segments, the second must be a
        // property of `this`'s type; otherwise it is recorded as unresolved at index 1 and no
        // other binding is tried.
        if ("this".equals(nameText)) {
            Pair<VariableInfo, Integer> info = scope.getThis();
            Integer level = info.getSecond();
            if (size == 1) {
                typeInfo = info.getFirst();
                state.setExpression(new GetLocal(level, 0));
                return true;
            }
            Type type = info.getFirst().getType();
            Symbol secondName = names.get(1);
            String secondNameText = (String) secondName.value;
            Property property = type.getProperty(secondNameText);
            if (property != null) {
                // The first property is already consumed, so remaining fields start at index 2.
                return compileFieldsOfThis(secondName, level, property, 2, size, state, log);
            }
            state.addUnresolved(1, secondName);
            return false;
        }

        Pair<VariableInfo, Integer> info = scope.get(nameText);
        // Each candidate binding is tried in turn; if its field chain fails, the next kind of
        // binding may still succeed.
        if (info != null) {
            typeInfo = info.getFirst();
            if (compileFields(new GetLocal(info.getSecond(), info.getFirst().getIndex()), 1, size, state, log)) {
                return true;
            }
        }
        info = scope.getThis();
        Type type = info.getFirst().getType();
        Property property = type.getProperty(nameText);
        if (property != null) {
            if (compileFieldsOfThis(name, info.getSecond(), property, 1, size, state, log)) {
                return true;
            }
        }
        TypedObject object = scope.getImport(nameText);
        if (object != null) {
            // `typeInfo` must be set before `compileFields`, which reads it to look up each
            // following segment.
            typeInfo = new TypeArgument(object.getType());
            if (compileFields(new Constant(object), 1, size, state, log)) {
                return true;
            }
        }
        object = (TypedObject) namespace.getObject(nameText);
        if (object != null) {
            typeInfo = new TypeArgument(object.getType());
            // Objects of the current namespace are accessed through `GetCurrentNamespaceObject`,
            // while imports and language objects are embedded as constants.
            if (compileFields(new GetCurrentNamespaceObject(namespace, nameText, object), 1, size, state, log)) {
                return true;
            }
        }
        object = (TypedObject) StandardType.LANG.getObject(nameText);
        if (object != null) {
            typeInfo = new TypeArgument(object.getType());
            if (compileFields(new Constant(object), 1, size, state, log)) {
                return true;
            }
        } else if (nameText.startsWith("Meta")) {
            object = (TypedObject) StandardType.LANG.getObject(nameText.substring(4));
            if (object != null) {
                object = object.getType();
                typeInfo = new TypeArgument(object.getType());
                if (compileFields(new Constant(object), 1, size, state, log)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean resolveAbsoluteName(@NotNull State state, @NotNull Namespace namespace, @NotNull Scope scope,
                                          @NotNull CompilationLog log) {
        int size = names.size();
        Symbol name = names.get(0);
        String nameText = (String) name.value;
        // Absolute names always start from the `ROOT` namespace.
        Resolvable resolvable = (Resolvable) StandardType.ROOT.getObject(nameText);
        if (resolvable != null) {
            Expression expression = new GetObject(new Constant(StandardType.ROOT), nameText, resolvable);
            int i = 1;
            // Descent continues only while the current object is a namespace; remaining segments
            // after the first non-namespace are compiled as fields.
            while (i < size && resolvable instanceof Namespace) {
                Symbol nextName = names.get(i);
                String nextNameText = (String) nextName.value;
                Resolvable object = (Resolvable) ((Namespace) resolvable).getObject(nextNameText);
                // The same `Meta` prefix rule applies inside nested namespaces.
                if (object == null && nextNameText.startsWith("Meta")) {
                    object = (Resolvable) ((Namespace) resolvable).getObject(nextNameText.substring(4));
                    if (object != null) {
                        object = object.getType();
                    }
                }
                resolvable = object;
                if (resolvable == null) {
                    state.addUnresolved(i, nextName);
                    return false;
                }
                // Warns when a segment is imported under that name, or belongs to the current
                // namespace and is either not a namespace or the last segment. The warning is
                // skipped when `this`'s type has a method with the segment's name.
                if (((scope.getImport(nextNameText) == resolvable) || (resolvable.getNamespace() == namespace &&
                    (!(resolvable instanceof Namespace) || i == size - 1))) &&
                    scope.getThis().getFirst().getType().getMethod(nextNameText) == null) {
                    log.warn(name.getStart(), nextName.getEnd(), "Unnecessary qualification of name '" +
                        resolvable.getResolvablePath() + '\'');
                }
                expression = new GetObject(expression, nextNameText, resolvable);
                i++;
            }
            // The type of the last resolved object becomes the type info, and the path is complete
            // when every segment has been consumed.
            typeInfo = new TypeArgument(resolvable.getType());
            if (i == size) {
                state.setExpression(expression);
                return true;
            }
            if (compileFields(expression, i, size, state, log)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Expression compileForAssignment(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
        @NotNull Symbol type, @NotNull TypeArgument expectedInfo) {
        Type expectedType = expectedInfo.getType();
        // A single bare name with a `KEYED_OBJECT` target is first looked up as a property of the
        // expected type's type. When found, it compiles to the constant value the expected type
        // holds for that property.
        if (StandardType.KEYED_OBJECT.isAssignableFrom(expectedType) && names.size() == 1) {
            String enumName = (String) names.get(0).value;
            Property property = expectedType.getType().getProperty(enumName);
            if (property != null) {
                typeInfo = new TypeArgument(expectedType);
                return new Constant(expectedType.get(property));
            }
        }
        return super.compileForAssignment(namespace, scope, log, type, expectedInfo);
    }

    private boolean compileFieldsOfThis(@NotNull Symbol name, int level, @NotNull Property property, int from, int size,
                                        @NotNull State state, @NotNull CompilationLog log) {
        Expression expression = compileFieldAccess(name, new GetLocal(level, 0), property, false, log);
        // A failed field access still returns true, so no other binding is tried and the state's
        // expression stays unset.
        return expression == null || compileFields(expression, from, size, state, log);
    }

    private boolean compileFields(@NotNull Expression expression, int from, int size, @NotNull State state,
                                  @NotNull CompilationLog log) {
        // Index 0 is the head name, already resolved by the caller.
        assert from != 0 : "The initial field should not be zero";
        Expression result = expression;
        for (int i = from; i < size; i++) {
            Symbol name = names.get(i);
            String nameText = (String) name.value;
            Type type = typeInfo.getType();
            // String, list and set receivers use built-in property helpers, and a null result
            // there means the name is unknown.
            if (type == StandardType.STRING) {
                result = compileStringProperty(nameText, result);
                if (result == null) {
                    state.addUnresolved(i, name);
                    return false;
                }
                continue;
            }
            if (StandardType.LIST.isAssignableFrom(type)) {
                result = compileListProperty(nameText, result);
                if (result == null) {
                    state.addUnresolved(i, name);
                    return false;
                }
                continue;
            }
            if (StandardType.SET.isAssignableFrom(type)) {
                result = compileSetProperty(nameText, result);
                if (result == null) {
                    state.addUnresolved(i, name);
                    return false;
                }
                continue;
            }
            Property property = type.getProperty(nameText);
            if (property == null) {
                state.addUnresolved(i, name);
                return false;
            }
            Object access = property.get("access");
            // A protected property is reported as unresolved, the same as a missing one.
            if (access == StandardType.PROTECTED) {
                state.addUnresolved(i, name);
                return false;
            }
            // A write-only property logs its own error and returns true without an expression,
            // ending resolution.
            if (access == StandardType.WRITE_ONLY) {
                log.error(name, "Property '" + nameText + "' in type '" + type.getResolvablePath() + "' is write-only");
                return true;
            }
            // A null result means the access failed; returning true stops further lookup and
            // leaves the state's expression unset.
            result = compileFieldAccess(name, result, property, false, log);
            if (result == null) {
                return true;
            }
        }
        state.setExpression(result);
        return true;
    }

    protected static class State {

        /**
         * Deepest unresolved segment so far; it starts as the head name with index 0.
         */
        private Symbol symbol;

        private int index;

        private Expression expression;

        public State(@NotNull Symbol symbol) {
            this.symbol = symbol;
        }

        @NotNull
        public Symbol getSymbol() {
            return symbol;
        }

        /**
         * Only a strictly deeper index replaces the record. For `a.b.c`, a failure at `c` (index
         * 2) survives a later failure at `b` (index 1).
         */
        public void addUnresolved(int i, @NotNull Symbol s) {
            if (i > index) {
                symbol = s;
                index = i;
            }
        }

        public void setExpression(@Nullable Expression expression) {
            this.expression = expression;
        }

        @Nullable
        public Expression getExpression() {
            return expression;
        }
    }
}
