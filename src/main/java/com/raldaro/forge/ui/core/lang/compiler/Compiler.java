package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compiles source code into executable statements.
 *
 */
public class Compiler {

    private static final Log LOG = LogFactory.getLog(Compiler.class);

    /**
     * Holds only static methods and is never instantiated.
     */
    private Compiler() {
    }

    @NotNull
    public static Map<String, Resolvable> resolveImports(@NotNull final Log log, @Nullable final List<String> imports,
                                                         @NotNull final Namespace namespace) {
        return resolveImports(log, imports, namespace, null);
    }

    @NotNull
    public static Map<String, Resolvable> resolveImports(@NotNull final Log log, @Nullable final List<String> imports,
                                                         @NotNull final Namespace namespace,
                                                         @Nullable final String objectName) {
        // With no imports the result is an immutable empty map.
        if (imports == null) {
            return Collections.emptyMap();
        }
        // Names the importing object in messages, e.g. "Cannot resolve import 'x.Y' in
        // 'path.obj'".
        final String suffix = objectName == null ? "" : "' in '" + namespace.getResolvablePath() + '.' + objectName;
        final Map<String, Resolvable> resolvedImports = new HashMap<String, Resolvable>();
        for (String qName : imports) {
            // Splits on the last dot: "a.b.C" gives namespace "a.b" and name "C".
            final int i = qName.lastIndexOf('.');
            if (i == -1) {
                log.warn("Ignoring non-qualified import '" + qName + suffix + '\'');
            } else {
                final String namespaceName = qName.substring(0, i);
                // Same-namespace imports only warn and are left out of the result.
                if (namespace.getResolvablePath().equals(namespaceName)) {
                    log.warn("Redundant import for item in the same namespace '" + qName + suffix + '\'');
                } else {
                    Resolvable object = null;
                    final String name = qName.substring(i + 1);
                    final Resolvable tmp = (Resolvable) NameRegistry.getObject(namespaceName);
                    if (tmp instanceof Namespace) {
                        final Namespace ns = (Namespace) tmp;
                        object = (Resolvable) ns.getObject(name);
                        // A name such as "MetaFoo" that is not found falls back to the type of the
                        // object "Foo".
                        if (object == null && name.startsWith("Meta")) {
                            object = (Resolvable) ns.getObject(name.substring("Meta".length()));
                            if (object != null) {
                                object = object.getType();
                            }
                        }
                    }
                    if (object == null) {
                        // Failures go to the commons Log, not a CompilationLog, and the remaining
                        // imports are still resolved.
                        log.error("Cannot resolve import '" + qName + suffix + '\'');
                    } else {
                        // Keyed by simple name, so a later import with the same simple name
                        // replaces an earlier one.
                        resolvedImports.put(name, object);
                    }
                }
            }
        }
        return resolvedImports;
    }

    /**
     * Compiles script into code block.
     * @param script script to compile
     * @param container parent code container (optional)
     * @param namespace object namespace
     * @param type the object type
     * @param imports resolved imports of the object
     * @param parameters list of parameters of the object
     * @param expectedType expected type of the result
     * @param expectedNullable whether the expected result can be null
     * @param log log of the compilation
     * @return compiled code block or null in the case of an error
     */
    @Nullable
    public static CodeBlock compileStatements(@NotNull final String script, @Nullable final CodeContainer container,
                                              @NotNull final Namespace namespace, @NotNull final Type type,
                                              @NotNull final Map<String, Resolvable> imports,
                                              @NotNull final List<? extends Parameter> parameters,
                                              @Nullable final Type expectedType, final boolean expectedNullable,
                                              @NotNull final CompilationLog log) {
        // Build a scope
        final Scope scope = new Scope(type, container, imports);
        // Parameters enter the scope in list order, before any variable of the script.
        for (Parameter parameter : parameters) {
            final Type valueType = parameter.getValueType();
            final String name = parameter.getName();
            // One parameter of unknown type aborts the whole compilation.
            if (valueType == StandardType.UNKNOWN) {
                log.error(0, 0, "Value type for parameter '" + name + "' not found");
                return null;
            } else {
                scope.add(name, valueType, parameter.isNullable(), false);
            }
        }

        // Parse code
        final Parser parser = new Parser();
        // Syntax errors are reported to the log through this handler, which is why a
        // beaver.Parser.Exception can be ignored below.
        parser.setReport(new Events(log));
        CompilationUnit node = null;
        try {
            node = (CompilationUnit) parser.parse(new Scanner(script));
        } catch (IOException e) {
            // should never happen
            throw new IllegalStateException("Unexpected exception", e);
        } catch (beaver.Parser.Exception e) {
            // ignore, handled by event handler
        } catch (RuntimeException e) {
            // The node stays null, so the compile step below returns null.
            log.error(0, 0, "Unexpected error: " + e.getMessage());
            LOG.warn("Unexpected error", e);
        }

        // Compile AST
        try {
            // A null expected type means the result type of the block is not checked.
            return node == null ? null : node.compile(expectedType == null ? null : new TypeArgument(expectedType,
                    expectedNullable), namespace, scope, log);
        } catch (RuntimeException e) {
            log.error(0, 0, "Unexpected error: " + e.getMessage());
            LOG.warn("Unexpected error", e);
            return null;
        }
    }

    /**
     * Compiles script into a function evaluating an expression.
     * @param script script to compile
     * @param namespace object namespace
     * @param type the object type
     * @param property the object property to evaluate
     * @param imports resolved imports of the script
     * @param log log of the compilation
     * @return compiled function or null in the case of an error
     */
    @Nullable
    public static Function compileExpression(@NotNull final String script, @NotNull final Namespace namespace,
                                             @NotNull final Type type, @NotNull final Property property,
                                             @NotNull final CompilationLog log,
                                             @NotNull final Map<String, Resolvable> imports) {
        // A symbol with no position is used, since a property error has no place in the script.
        final TypeArgument propertyInfo = ExpressionNode.extractPropertyInfo(new Symbol(null), property, log);
        if (propertyInfo == null) {
            return null;
        }
        return compileExpression(script, namespace, type, propertyInfo, log, imports);
    }

    /**
     * Compiles script into a function evaluating an expression.
     * @param script script to compile
     * @param namespace object namespace
     * @param type the object type
     * @param expectedInfo expected type of the result
     * @param imports resolved imports of the script
     * @param log log of the compilation
     * @return compiled function or null in the case of an error
     */
    @Nullable
    public static Function compileExpression(@NotNull final String script, @NotNull final Namespace namespace,
                                             @NotNull final Type type, @NotNull final TypeArgument expectedInfo,
                                             @NotNull final CompilationLog log,
                                             @NotNull final Map<String, Resolvable> imports) {
        // Build a scope
        final Scope scope = new Scope(type, imports);

        // Parse code as a single expression
        final Parser parser = new Parser();
        parser.setReport(new Events(log));
        ExpressionNode node = null;
        try {
            // The result is cast to ExpressionNode; a ClassCastException falls into the
            // RuntimeException branch and is logged.
            node = (ExpressionNode)parser.parse(new Scanner(script), Parser.AltGoals.expr);
        } catch (IOException e) {
            // should never happen
            throw new IllegalStateException("Unexpected exception", e);
        } catch (beaver.Parser.Exception e) {
            // ignore, handled by event handler
        } catch (RuntimeException e) {
            log.error(0, 0, "Unexpected error: " + e.getMessage());
            LOG.warn("Unexpected error", e);
        }
        if (node == null) {
            return null;
        }

        // Compile AST
        Expression expr = null;
        try {
            // The node itself serves as the type symbol for messages.
            expr = node.compileForAssignment(namespace, scope, log, node, expectedInfo);
        } catch (RuntimeException e) {
            log.error(0, 0, "Unexpected error: " + e.getMessage());
            LOG.warn("Unexpected error", e);
        }
        if (expr == null) {
            return null;
        }
        final TypeArgument info = node.getTypeInfo();
        // The final type is checked after compiling, since compileForAssignment may return an
        // expression of another type.
        if (!ASTNode.isAssignableTo(info, expectedInfo)) {
            log.error(node.getStart(), node.getEnd(), "Type mismatch, expecting '" + expectedInfo + "', found '" + info + '\'');
            return null;
        }
        // Assigning a null literal to a non-nullable property is only a warning.
        if (!expectedInfo.isNullable() && info == ASTNode.NULL) {
            log.warn(0, 0, "'null' is assigned to a non-nullable property");
        }
        // scope.size() covers every slot the expression may use, so invoke can size its variable
        // array.
        return new ExpressionFunction(scope.size(), expr);
    }

    /**
     * Function implementation based on an expression.
     *
     */
    private static final class ExpressionFunction implements Function {

        private final int count;

        private final Expression expression;

        private ExpressionFunction(final int count, @NotNull final Expression expression) {
            this.count = count;
            this.expression = expression;
        }

        public Object invoke(final Object ... arguments) throws InvocationException {
            // Arguments fill the leading slots; passing more than count of them makes
            // System.arraycopy throw IndexOutOfBoundsException.
            final Object[] vars = new Object[count];
            if (arguments.length != 0) {
                System.arraycopy(arguments, 0, vars, 0, arguments.length);
            }
            try {
                return expression.getValue(vars);
            } catch (EvaluationException e) {
                // Evaluation failures surface to callers as InvocationException, keeping the
                // cause.
                throw new InvocationException("Error evaluating expression", e);
            }
        }
    }
}
