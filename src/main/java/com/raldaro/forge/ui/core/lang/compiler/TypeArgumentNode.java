/*
 * Turns a written type reference (a name, an optional argument list and a nullable flag) into a
 * TypeArgument. getArgument resolves the base name and then hands it to compileList. compileList
 * calls getArgument on each nested argument node, so nested generics resolve recursively. It then
 * either builds a TupleType or checks the argument count and constraints before constructing the
 * generic type. Each failure is logged and becomes a null that propagates through the enclosing
 * arguments.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.data.TypeParameter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TypeArgumentNode extends ASTNode {
    private final Symbol name;
    private final Symbol arguments;
    private final boolean nullable;

    public TypeArgumentNode(@NotNull Symbol name,
                            @NotNull Symbol arguments,
                            boolean nullable) {
        this.name = name;
        this.arguments = arguments;
        this.nullable = nullable;
    }

    @Nullable
    public TypeArgument getArgument(@NotNull Namespace namespace,
                                    @NotNull Scope scope,
                                    @NotNull CompilationLog log) {
        Type type = resolveType(name, namespace, scope, log);
        if (type == null) return null;

        type = compileList(name, type, arguments, namespace, scope, log);
        if (type == null) return null;

        return new TypeArgument(type, nullable);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static Type compileList(@NotNull Symbol typeSymbol,
                                   @NotNull Type baseType,
                                   @NotNull Symbol arguments,
                                   @NotNull Namespace namespace,
                                   @NotNull Scope scope,
                                   @NotNull CompilationLog log) {
        // The argument symbol's value holds the parsed argument nodes; null means no argument list
        // was written, so the base type is returned unchanged.
        List<TypeArgumentNode> argumentNodes = (List<TypeArgumentNode>) arguments.value;
        if (argumentNodes == null) return baseType;

        int size = argumentNodes.size();
        TypeArgument[] argumentArray = new TypeArgument[size];
        boolean errors = false;

        // Every argument is resolved before checking for errors, so all bad arguments in one list
        // are logged together.
        for (int i = 0; i < size; i++) {
            TypeArgumentNode node = argumentNodes.get(i);
            TypeArgument argument = node.getArgument(namespace, scope, log);

            argumentArray[i] = argument;
            if (argument == null) errors = true;
        }

        if (errors) return null;

        // A tuple accepts any number and kind of arguments, so no count or constraint check is
        // done for it.
        if (baseType == StandardType.TUPLE) {
            baseType = new TupleType(argumentArray);
        } else {
            DataList<? extends Type> parameters = baseType.getTypeParameters();
            int expectedSize = parameters.size();
            int actualSize = argumentArray.length;

            // Example: a type with one parameter written with two arguments logs "expects 1
            // argument(s), found 2"; a type with no parameters logs "is not generic".
            if (expectedSize != actualSize) {
                log.error(typeSymbol, "The type '" + baseType + (expectedSize == 0 ?
                        "' is not generic" : "' expects " + expectedSize + " argument(s), found " + actualSize));
                return null;
            }

            TypeParameter parameter;
            Type parameterType;

            for (int i = 0; i < expectedSize; i++) {
                // Each parameter is cast to TypeParameter, and its constraint must accept the
                // argument's type; every mismatch is logged before returning null.
                parameter = (TypeParameter) parameters.get(i);
                parameterType = parameter.getConstraint();
                TypeArgument argument = argumentArray[i];

                if (!parameterType.isAssignableFrom(argument.getType())) {
                    log.error(argumentNodes.get(i), "Type mismatch on argument '" + parameter.getName() + "', expecting '" + parameterType +
                            "', found '" + argument.getType() + '\'');
                    errors = true;
                }
            }

            if (errors) return null;

            // A non-tuple base that passed the checks is cast to StandardType, so a base of any
            // other class throws ClassCastException here.
            baseType = ((StandardType) baseType).construct(argumentArray);
        }

        return baseType;
    }
}
