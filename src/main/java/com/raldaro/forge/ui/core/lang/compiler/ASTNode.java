package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ReplaceableType;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeParameter;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the compiler's syntax nodes. It extends the parser's Symbol so grammar actions can hold
 * nodes directly. The static helpers log each problem and return null on failure. They keep going
 * after the first error so one pass reports every error.
 */
class ASTNode extends Symbol {

    /**
     * The type info used to report a {@code null} expression.
     */
    public static final TypeArgument NULL = new TypeArgument(StandardType.NULL, true);

    protected static final TypeArgument BOOLEAN = new TypeArgument(StandardType.BOOLEAN);

    protected static final TypeArgument INTEGER = new TypeArgument(StandardType.INTEGER);

    protected static final TypeArgument LONG = new TypeArgument(StandardType.LONG);

    protected static final TypeArgument FLOAT = new TypeArgument(StandardType.FLOAT);

    protected static final TypeArgument DOUBLE = new TypeArgument(StandardType.DOUBLE);

    protected static final TypeArgument STRING = new TypeArgument(StandardType.STRING);

    protected static final TypeArgument VOID = new TypeArgument(StandardType.VOID);

    protected static final TypeArgument OBJECT = new TypeArgument(StandardType.OBJECT);

    /**
     * Tests if a type can be assigned to a receiver under the
     * rules of assignment conversion.
     *
     * @param source The source type.
     * @param receiver The type to verify if source is assignable to.
     * @return {@code true} when source is assignable to receiver.
     */
    protected static boolean isAssignableTo(@NotNull TypeArgument source,
            @NotNull TypeArgument receiver) {
        Type receiverType = receiver.getType();
        // NULL is matched by identity, so a null literal must report this exact instance. It is
        // accepted by any receiver whatever its nullability, and callers only warn when the
        // receiver is non-nullable. Every type is accepted by object.
        return source == NULL || receiverType == StandardType.OBJECT ||
                receiverType.isAssignableFrom(source.getType());
    }

    /**
     * Compiles a list of statement nodes.
     *
     * @param namespace The root namespace to resolve types in.
     * @param scope The scope of the expression.
     * @param log The compilation log.
     * @param bodyNode The node of the whole body requiring the list of
     * statements.
     * @param expectedInfo The required type information of the statements
     * in the list. This might be a {@code null} parameter when the
     * tested statements do not return a value.
     * @param returnInfo The return information for the block of statements.
     * @param nodes The statements to test or {@code null} when no statements
     * exist.
     * @return A list of compiled statements or {@code null} when an error
     * occurs.
     */
    @Nullable
    protected static List<Statement> compileStatements(@NotNull Namespace namespace,
            @NotNull Scope scope, @NotNull CompilationLog log, @Nullable Symbol bodyNode,
            @Nullable TypeArgument expectedInfo, @Nullable StatementReturnInfo returnInfo,
            @Nullable List<Symbol> nodes) {
        //Empty list
        if (nodes == null || nodes.isEmpty()) {
            // A missing or empty body yields an empty list, not null, so null keeps meaning that
            // compilation failed.
            return Collections.emptyList();
        }

        //Test statements
        boolean errors = false;
        List<Statement> result = new ArrayList<Statement>(nodes.size());
        // Compilation continues past a failed statement so later statements still log their own
        // errors.
        for (Symbol node : nodes) {
            // A symbol that is not a statement node is counted as an error without adding a log
            // entry here.
            if (!(node instanceof StatementNode)) {
                errors = true;
            } else {
                Statement statement = ((StatementNode)node).compile(namespace, scope,
                        log, bodyNode, expectedInfo, returnInfo);
                if (statement == null) {
                    errors = true;
                } else {
                    result.add(statement);
                }
            }
        }

        // One bad statement discards the whole list, even though the good ones compiled.
        return errors ? null : result;
    }

    /**
     * Compiles the function or method arguments. The calling context
     * is rendered by the target name used to log errors in case the
     * types of the arguments don't match the types of the parameters.
     *
     * @param namespace The root namespace of the program to compile.
     * @param scope The scope of the expression.
     * @param log The compilation log.
     * @param targetName The expression node reprenting the target expression
     * or name.
     * @param parameters The parameters of the types that will receive the
     * arguments. Notice that the parameter types must not be converted
     * from type parameters. They are the raw list of parameters of the
     * target.
     * @param typeParameters The type parameters of the function or method.
     * The list might not be an empty list or {@code null} in case the
     * target has no type parameter.
     * @param typeArguments The type arguments to receive the type arguments
     * extracted from the target arguments. It might not be an empty list
     * or {@code null} in case the target has no type parameter.
     * @param args The arguments.
     * @return The compiled arguments or {@code null} in case of errors.
     */
    @Nullable
    protected static List<Expression> compileArguments(@NotNull Namespace namespace,
            @NotNull Scope scope, @NotNull CompilationLog log, @NotNull Symbol targetName,
            @NotNull List<? extends Parameter> parameters,
            @NotNull List<? extends Type> typeParameters,
            @NotNull List<TypeArgument> typeArguments, @NotNull Symbol args) {
        // The argument node list; null means the call was written with no arguments.
        List<?> argumentNodes = (List<?>)args.value;
        int parameterCount = parameters.size();
        int argumentCount = argumentNodes == null ? 0 : argumentNodes.size();

        //Check the number of arguments
        if (argumentCount != parameterCount) {
            log.error(targetName.getStart(), targetName.getEnd(), "Expecting " +
                    parameterCount + " argument(s) but found " + argumentCount);
            return null;
        }

        //Empty list
        if (parameterCount == 0) {
            // Reaching here with zero parameters means zero arguments too, since the counts are
            // equal.
            return Collections.emptyList();
        }

        //Build an initial type arguments collection for the argument
        //type extraction in case of functions with type parameters
        List<TypeArgument> resolvedTypeArguments = null;
        int typeParameterCount = typeParameters.size();
        if (typeParameterCount != 0) {
            // Each type parameter starts as its constraint. It is narrowed as arguments are
            // compiled, so later parameters are checked against types inferred from earlier
            // arguments.
            resolvedTypeArguments = buildTypeArguments(typeParameters);
        }

        //Test arguments
        boolean errors = false;
        List<Expression> compiledArguments = new ArrayList<Expression>(parameterCount);
        for (int i = 0; i < parameterCount; ++i) {
            // argumentNodes is non-null here because argumentCount equals parameterCount, which is
            // above zero.
            Object item = argumentNodes.get(i);
            if (!(item instanceof ExpressionNode)) {
                errors = true;
            } else {
                ExpressionNode node = (ExpressionNode)item;
                Parameter parameter = parameters.get(i);
                Type parameterType = parameter.getValueType();
                // An unresolved parameter type is logged at the argument, and the argument itself
                // is not compiled.
                if (parameterType == StandardType.UNKNOWN) {
                    log.error(node.getStart(), node.getEnd(),
                            "Type for parameter '" + parameter.getName() + "' not found");
                    errors = true;
                } else {
                    //Compile the argument. The test does not use the parameter
                    //object to allow the modification of the type arguments
                    //during the compilation of the arguments
                    Type expectedType = typeParameterCount == 0 || !(parameterType instanceof ReplaceableType) ?
                            parameterType : ((ReplaceableType)parameterType).replace(
                            typeParameters, resolvedTypeArguments);
                    boolean nullable = parameter.isNullable();
                    // The expected type carries the parameter's nullability, so
                    // compileForAssignment sees both the type and whether null fits.
                    TypeArgument parameterInfo = new TypeArgument(expectedType, nullable);
                    Expression expression = node.compileForAssignment(namespace,
                            scope, log, node, parameterInfo);
                    if (expression == null) {
                        errors = true;
                    } else {
                        TypeArgument info = node.getTypeInfo();
                        if (!isAssignableTo(info, parameterInfo)) {
                            log.error(node.getStart(), node.getEnd(),
                                    "Type mismatch on argument '" + parameter.getName() +
                                    "', expecting '" + parameterInfo + "', found '" + info + '\'');
                            errors = true;
                        } else {
                            // Passing null to a non-nullable parameter is only a warning; the
                            // argument is still accepted.
                            if (!nullable && info == NULL) {
                                log.warn(node.getStart(), node.getEnd(),
                                        "'null' is assigned to the non-nullable parameter '" +
                                        parameter.getName() + '\'');
                            }
                            // Once an earlier argument has failed, later arguments are still
                            // compiled and checked for their log entries. They are neither
                            // collected nor used to infer type arguments.
                            if (!errors) {
                                compiledArguments.add(expression);
                                if (typeParameterCount != 0) {
                                    //Compute the type arguments for calling a function with type parameters
                                    Map<Type, TypeArgument> argumentMap = TypeUtils.extractTypeArguments(
                                            parameterType, info.getType());
                                    // The map is extracted from the unsubstituted parameter type,
                                    // so its keys are the type parameters themselves.
                                    // typeArguments is the caller's output list and must already
                                    // hold one entry per type parameter, because entries are
                                    // replaced with set. resolvedTypeArguments feeds the
                                    // substitution for the remaining parameters.
                                    replaceTypeArguments(typeParameterCount, typeParameters, typeArguments, argumentMap);
                                    replaceTypeArguments(typeParameterCount, typeParameters, resolvedTypeArguments, argumentMap);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Null whenever any argument failed; otherwise one expression per parameter, in order.
        return errors ? null : compiledArguments;
    }

    /**
     * Builds an initial argument list for a collection of type parameters.
     *
     * @param typeParameters The type parameters to build the arguments from.
     * @return The list of type arguments each containing the constraint of
     * the corresponding type parameter.
     */
    @NotNull
    protected static List<TypeArgument> buildTypeArguments(
            @NotNull List<? extends Type> typeParameters) {
        List<TypeArgument> typeArguments = new ArrayList<TypeArgument>(typeParameters.size());
        for (Type typeParameter : typeParameters) {
            // Every entry must be a TypeParameter, or the cast throws. Seeding with the constraint
            // means a parameter that no argument mentions keeps its constraint as its argument.
            typeArguments.add(new TypeArgument(((TypeParameter)typeParameter).getConstraint()));
        }
        return typeArguments;
    }

    /**
     * Updates the list of type arguments associated to a list of type parameters
     * filling it with a given map of argument extracted from the types
     * of the parameters of a method or function and the types of the
     * arguments passed to the method or function.
     *
     * @param typeParameterCount The number of type parameters of the function
     * or method.
     * @param typeParameters The list of type parameters of the function or method.
     * @param typeArguments The list of type arguments to update.
     * @param argumentMap The argument map extracted from the arguments.
     */
    protected static void replaceTypeArguments(int typeParameterCount,
            @NotNull List<? extends Type> typeParameters,
            @NotNull List<TypeArgument> typeArguments,
            @NotNull Map<Type, TypeArgument> argumentMap) {
        for (int i = 0; i < typeParameterCount; ++i) {
            TypeArgument typeArgument = argumentMap.get(typeParameters.get(i));
            if (typeArgument != null) {
                // Type parameters absent from the map keep their current argument. When several
                // arguments bind the same type parameter, the last one wins.
                typeArguments.set(i, typeArgument);
            }
        }
    }

    /**
     * Resolves a type starting from its symbol.
     *
     * @param symbol The name symbol.
     * @param namespace The root name to find types in.
     * @param scope The scope of the compilation.
     * @param log The error log.
     * @return The resolved type.
     */
    @Nullable
    protected static Type resolveType(@NotNull Symbol symbol, @NotNull Namespace namespace,
            @NotNull Scope scope, @NotNull CompilationLog log) {
        //Take the names
        List<Symbol> names;
        // Names come either from a name node or from a raw list of name symbols in the symbol's
        // value.
        if (symbol instanceof NameNode) {
            names = ((NameNode)symbol).getNames();
        } else {
            Object value = symbol.value;
            if (!(value instanceof List)) {
                // A symbol with no value yields null without a log entry.
                if (value == null) {
                    return null;
                }
                log.error(symbol, "Unexpected type expression");
                return null;
            }
            List<Symbol> symbols = (List<Symbol>)value;
            names = symbols;
        }

        //Type resolution
        Type type = null;
        int length = names.size();
        // A simple name is looked up in order: type parameters of this, imports, the source
        // namespace, the standard language namespace, then the Meta prefix rule.
        if (length == 1) {
            Symbol symbol0 = names.get(0);
            String name = (String)symbol0.value;

            //Find in the type parameters of 'this', that might
            //shadow an imported or standard type
            for (Type typeParameter : scope.getThis().getFirst().getType().getTypeParameters()) {
                if (name.equals(typeParameter.getName())) {
                    return typeParameter;
                }
            }

            //Try with imports
            Resolvable object = scope.getImport(name);
            // An import shadows same-named types in the source and standard namespaces.
            if (object instanceof Type) {
                type = (Type)object;
            } else {
                if (object == null) {
                    Object found = namespace.getObject(name); //Source file scope
                    if (found == null) {
                        found = StandardType.LANG.getObject(name);
                    }
                    if (found != null && !(found instanceof Type)) {
                        log.error(symbol0, "Object '" + name + "' is not a type");
                        return null;
                    }
                    type = (Type)found;
                    // The Meta rule is tried only after the full name fails, so a real type named
                    // MetaX wins. The base name is looked up in the source and standard namespaces
                    // only, not imports. For example, "MetaList" resolves "List" and returns its
                    // meta-type.
                    if (type == null && name.startsWith("Meta")) {
                        //Resolve "MetaX" as the meta-type of type "X"
                        String baseName = name.substring(4);
                        Object base = namespace.getObject(baseName);
                        if (base == null) {
                            base = StandardType.LANG.getObject(baseName);
                        }
                        if (base instanceof Type) {
                            type = ((Type)base).getType(); //Wrap in a meta-type
                        }
                    }
                    if (type == null) {
                        log.error(symbol0, "Type '" + name + "' not found");
                    }
                } else {
                    log.error(symbol0, "Imported object '" + name + "' is not a type");
                }
            }
        } else {
            //Find the namespace object
            Namespace ns = StandardType.ROOT;
            // A qualified name is walked from the root. Every segment but the last must name a
            // namespace, and the first failing segment is the one logged.
            for (Symbol s : names.subList(0, length - 1)) {
                String n = (String)s.value;
                Resolvable object = (Resolvable)ns.getObject(n);
                if (object == null) {
                    log.error(s, "Namespace '" + n + "' not found");
                    return null;
                }
                if (!(object instanceof Namespace)) {
                    log.error(s, "Object '" + n + "' is not a namespace");
                    return null;
                }
                ns = (Namespace)object;
            }

            //Find the type
            Symbol s = names.get(length - 1);
            String n = (String)s.value;
            Resolvable object = (Resolvable)ns.getObject(n);
            if (object instanceof Type) {
                type = (Type)object;
                // Qualifying is flagged as unnecessary when the type already resolves in the
                // current namespace or through the same import.
                if (type.getNamespace().equals(namespace) ||
                        scope.getImport(n) == type) {
                    log.warn(symbol, "Unnecessary qualification of name '" +
                            pathToString(names) + '\'');
                }
            } else if (object == null) {
                // The Meta rule applies only when the last name is missing. A name found but not a
                // type is reported as such, without trying Meta.
                if (n.startsWith("Meta")) {
                    //Resolve "MetaX" as the meta-type of type "X"
                    object = (Resolvable) ns.getObject(n.substring(4));
                    if (object != null) {
                        type = object.getType(); //Wrap in a meta-type
                    }
                }
                if (type == null) {
                    log.error(symbol, "Type '" + pathToString(names) + "' not found");
                }
            } else {
                log.error(s, "Object '" + n + "' is not a type");
            }
        }
        // Null whenever an error was logged; a single name reports at most one error.
        return type;
    }

    /**
     * Renders a path as string with dots separating the names in it.
     *
     * @param names The list of name symbols to format and join.
     * @return The formatted path.
     */
    private static String pathToString(@NotNull List<Symbol> names) {
        // For the names a, b and C this yields "a.b.C". The capacity only sizes the buffer.
        StringBuilder sb = new StringBuilder(80);
        boolean first = true;
        for (Symbol name : names) {
            if (first) {
                first = false;
            } else {
                sb.append('.');
            }
            sb.append(name.value);
        }
        return sb.toString();
    }
}
