/*
 * Compiles a method or function call whose target is a dotted name path. A single name is looked
 * up in turn among function-typed locals, methods and function-typed properties of `this`,
 * imported functions, namespace functions, and methods of the namespace type. A longer path is
 * first resolved as an absolute name that must end in a function. Otherwise the prefix is resolved
 * as a receiver, and the last segment is matched against built-in string, list, set, map or
 * type-descriptor methods, then the receiver type's methods and function-typed properties.
 * Failures are recorded in a shared `NameNode.State`, which keeps the deepest unresolved segment
 * for the error message.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.GetLocal;
import com.raldaro.forge.ui.core.lang.expressions.GetObject;
import com.raldaro.forge.ui.core.lang.expressions.GetProp;
import com.raldaro.forge.ui.core.lang.expressions.TypedFunction;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles a method invocation.
 */
class NameMethodNode extends BaseMethodNode {
    
    /**
     * Name segments; the last one is the called name. The list must not be empty, since element 0
     * is read unconditionally.
     */
    private final List<Symbol> path;

    public NameMethodNode(@NotNull List<Symbol> path, @NotNull Symbol arguments) {
        super(arguments);
        this.path = path;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
        // A plain compile uses the `OBJECT` expectation and this node as the type symbol.
        return compileForAssignment(namespace, scope, log, this, OBJECT);
    }

    @Override
    public Expression compileForAssignment(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
        @NotNull Symbol typeSymbol, @NotNull TypeArgument expectedInfo) {
        Symbol name = path.get(0);
        String nameText = (String) name.value;
        int size = path.size();
        if (size == 1) {
            return compileSingleName(name, nameText, namespace, scope, log, expectedInfo);
        }

        // The state starts on the first segment, so if nothing deeper fails, the error names the
        // head.
        NameNode.State state = new NameNode.State(name);
        NameNode fullNameNode = new NameNode(path);
        // The whole path, last segment included, is tried as an absolute name first, so a fully
        // qualified function such as `a.b.f` resolves through the namespaces.
        if (fullNameNode.resolveAbsoluteName(state, namespace, scope, log)) {
            Expression expression = state.getExpression();
            assert expression != null : "The expression shouldn't be null";
            Symbol lastName = path.get(size - 1);
            String lastNameText = (String) lastName.value;
            // A namespace-held `TypedFunction` is invoked by its name; any other expression is
            // invoked only if its type is assignable to `FUNCTION`.
            if (expression instanceof GetObject) {
                Object object = ((GetObject) expression).getObject();
                if (object instanceof TypedFunction) {
                    return buildInvokeFunction(namespace, scope, log, lastName, lastNameText, (TypedFunction) object, expectedInfo);
                }
            }
            Type type = fullNameNode.getTypeInfo().getType();
            if (StandardType.FUNCTION.isAssignableFrom(type)) {
                return buildInvokeFunction(namespace, scope, log, lastName, expression, type, expectedInfo);
            }
            // When the absolute path resolves but is not callable, the error is final and no
            // relative lookup is attempted.
            log.error(lastName, "The object '" + lastNameText + "' is not a function");
            return null;
        }

        int lastIndex = size - 1;
        NameNode nameNode = new NameNode(path.subList(0, lastIndex));
        // The receiver is every segment but the last; relative lookup is tried before absolute,
        // and both share the state so the deepest failure is kept.
        if (nameNode.resolveName(state, namespace, scope, log) || nameNode.resolveAbsoluteName(state, namespace, scope, log)) {
            Expression expression = state.getExpression();
            // Resolution can report success after logging its own error without setting an
            // expression; returning null then avoids a second message.
            if (expression == null) {
                return null;
            }
            Symbol lastName = path.get(lastIndex);
            TypeArgument info = nameNode.getTypeInfo();
            Type type = info.getType();
            // `STRING` is matched by identity and the other kinds by assignability. When a handler
            // returns false, lookup falls through to the receiver type's own methods and
            // properties.
            if (StandardType.STRING == type) {
                if (handleStringMethod(namespace, scope, log, state, lastName, lastIndex, expression, info)) {
                    return state.getExpression();
                }
            } else if (StandardType.LIST.isAssignableFrom(type)) {
                if (handleListMethod(namespace, scope, log, state, lastName, lastIndex, expression, info)) {
                    return state.getExpression();
                }
            } else if (StandardType.SET.isAssignableFrom(type)) {
                if (handleSetMethod(namespace, scope, log, state, lastName, lastIndex, expression, info)) {
                    return state.getExpression();
                }
            } else if (StandardType.MAP.isAssignableFrom(type)) {
                if (handleMapMethod(namespace, scope, log, state, lastName, lastIndex, expression, nameNode.getTypeInfo(), expectedInfo)) {
                    return state.getExpression();
                }
            } else if (StandardType.TYPE_DESCRIPTOR.isAssignableFrom(type)) {
                if (handleTypeMethod(namespace, scope, log, state, lastName, lastIndex, expression,
                    new Symbol((short) 0, path.get(0).getStart(), path.get(lastIndex - 1).getEnd()), info, expectedInfo)) {
                    return state.getExpression();
                }
            }

            String lastNameText = (String) lastName.value;
            // A method takes precedence over a property of the same name, and a property is used
            // only if its value type is a function.
            Method method = type.getMethod(lastNameText);
            if (method != null) {
                return handleMethod(namespace, scope, log, lastName, expression, method, expectedInfo);
            }
            Property property = type.getProperty(lastNameText);
            if (property != null) {
                Type valueType = property.getValueType();
                if (StandardType.FUNCTION.isAssignableFrom(valueType)) {
                    return buildInvokeFunction(namespace, scope, log, lastName, new GetProp(expression, lastNameText),
                        valueType, expectedInfo);
                }
            }
            // Nothing matched the last segment; it is recorded as unresolved only if no deeper
            // segment already failed.
            state.addUnresolved(lastIndex, lastName);
        }
        // The reported symbol is the deepest segment that failed in any attempt.
        Symbol symbol = state.getSymbol();
        log.error(symbol.getStart(), symbol.getEnd(), "Cannot resolve symbol '" + symbol.value + '\'');
        return null;
    }

    @Nullable
    private Expression compileSingleName(@NotNull Symbol name, @NotNull String nameText, @NotNull Namespace namespace, @NotNull Scope scope,
                                         @NotNull CompilationLog log, @NotNull TypeArgument expectedInfo) {
        // A local of that name that is not a function does not stop the search; lookup moves on to
        // `this`.
        Pair<VariableInfo, Integer> info = scope.get(nameText);
        if (info != null) {
            Type type = info.getFirst().getType();
            if (StandardType.FUNCTION.isAssignableFrom(type)) {
                // The scope pair gives the scope level, and the variable info gives the slot
                // within it.
                return buildInvokeFunction(namespace, scope, log, name, new GetLocal(info.getSecond(), info.getFirst().getIndex()),
                    type, expectedInfo);
            }
        }
        // `this` always lives in slot 0 at the level the scope returns for it.
        info = scope.getThis();
        Type type = info.getFirst().getType();
        Method method = type.getMethod(nameText);
        if (method != null) {
            return handleMethod(namespace, scope, log, name, new GetLocal(info.getSecond(), 0), method, expectedInfo);
        }
        Property property = type.getProperty(nameText);
        if (property != null) {
            Type valueType = property.getValueType();
            if (StandardType.FUNCTION.isAssignableFrom(valueType)) {
                return buildInvokeFunction(namespace, scope, log, name, new GetProp(new GetLocal(info.getSecond(), 0), nameText),
                    valueType, expectedInfo);
            }
        }
        // Imports are checked before namespace objects, so an imported function shadows a
        // namespace function with the same name.
        Resolvable object = scope.getImport(nameText);
        if (object instanceof TypedFunction) {
            return buildInvokeFunction(namespace, scope, log, name, nameText, (TypedFunction) object, expectedInfo);
        }
        object = (Resolvable) namespace.getObject(nameText);
        if (object instanceof TypedFunction) {
            return buildInvokeFunction(namespace, scope, log, name, nameText, (TypedFunction) object, expectedInfo);
        }
        method = namespace.getType().getMethod(nameText);
        if (method != null) {
            // Last resort: a method of the namespace's own type, invoked with the namespace itself
            // as a constant receiver.
            return handleMethod(namespace, scope, log, name, new Constant(namespace), method, expectedInfo);
        }
        log.error(name.getStart(), name.getEnd(), "Cannot resolve symbol '" + nameText + "' as method or function");
        return null;
    }
}
