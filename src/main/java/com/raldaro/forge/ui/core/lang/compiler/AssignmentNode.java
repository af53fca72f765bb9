/*
 * Compiles an assignment expression into a set operation chosen by the shape of the target. A
 * field access becomes SetProp on the compiled receiver. An array access becomes SetListItem after
 * the receiver is checked to be a list and the index an integer. A dotted name path becomes
 * SetLocal for a lone local, or otherwise SetProp after GetProp reads along the intermediate
 * properties. The right-hand side is compiled against the target's expected type by
 * compileExpression, which also records that type as this node's type info. Failures return null,
 * most after logging an error.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.GetLocal;
import com.raldaro.forge.ui.core.lang.expressions.GetProp;
import com.raldaro.forge.ui.core.lang.expressions.SetListItem;
import com.raldaro.forge.ui.core.lang.expressions.SetLocal;
import com.raldaro.forge.ui.core.lang.expressions.SetProp;
import com.raldaro.forge.ui.core.util.Pair;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AssignmentNode extends ExpressionNode {

    private final Symbol target;
    private final Symbol expr;

    public AssignmentNode(@NotNull Symbol target, @NotNull Symbol expr) {
        this.target = target;
        this.expr = expr;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {

        // For a field access, the receiver is compiled first, and its static type decides where
        // the property is looked up; access checks apply.
        if (target instanceof FieldAccessNode) {
            FieldAccessNode n = (FieldAccessNode) target;

            ExpressionNode e = n.getExpression();
            Expression expr = e.compile(namespace, scope, log);
            if (expr == null)
                return null;

            TypeArgument info = e.getTypeInfo();
            Type type = info.getType();

            return buildSetProperty(namespace, scope, log, type, n.getName(), expr, true);
        }

        if (target instanceof ArrayAccessNode) {
            ArrayAccessNode n = (ArrayAccessNode) target;

            ExpressionNode e = n.getExpression();
            Expression expr = e.compile(namespace, scope, log);
            if (expr == null)
                return null;

            TypeArgument eInfo = e.getTypeInfo();
            Type eType = eInfo.getType();
            // The receiver must be a list or a type assignable to it; the error names the list
            // type and the type found.
            if (!StandardType.LIST.isAssignableFrom(eType)) {
                log.error(e, "Type mismatch, expecting '" + StandardType.LIST + "', found '" + eInfo + '\'');
                return null;
            }

            Symbol index = n.getIndex();
            if (!(index instanceof ExpressionNode))
                return null;

            ExpressionNode iNode = (ExpressionNode) index;
            Expression iExpr = iNode.compile(namespace, scope, log);
            if (iExpr == null)
                return null;

            TypeArgument iInfo = iNode.getTypeInfo();
            if (!StandardType.INTEGER.isAssignableFrom(iInfo.getType())) {
                log.error(index, "Type mismatch, expecting '" + StandardType.INTEGER + "', found '" + iInfo + '\'');
                return null;
            }

            // A tuple type takes its element type from its super type's first type argument, while
            // other list types use their own first type argument.
            Type type = eType instanceof TupleType ? eType.getSuperType() : eType;
            assert type != null : "The super type shouldn't be null";

            // The right-hand side must fit the element type, and the whole target symbol is passed
            // as the name.
            Expression e2 = compileExpression(namespace, scope, log, target, type.getTypeArguments().get(0), "variable");
            if (e2 == null)
                return null;

            return new SetListItem(expr, iExpr, e2);
        }

        // Otherwise the target carries a dotted name path as a list of symbols, such as a.b.c.
        List<Symbol> path = ((List<Symbol>) target.value);
        int size = path.size();

        Symbol name = path.get(0);
        // Only the first name is looked up among the locals, and a null result means it is not a
        // local.
        Pair<VariableInfo, Integer> i = scope.get((String) name.value);
        // A single name is either a local variable or a property of this.
        if (size == 1) {
            if (i != null)  // local variable
                return buildSetVariable(namespace, scope, log, i, name);
            else {
                // field access (this)
                i = scope.getThis();
                // The property of this is written without access checks.
                return buildSetProperty(namespace, scope, log, i.getFirst().getType(), name, new GetLocal(i.getSecond(), 0), false);
            }
        }

        // For a longer path, from marks the first symbol that names a property. With a local a in
        // a.b.c, from is 1, the loop walks [b], and then c is set. If a is not a local, from is 0,
        // the loop walks [a, b] starting at this, and then c is set.
        boolean checkAccess;
        int from;
        if (i != null) {
            from = 1;        // local variable
            // Access checks start on the first hop unless the local is named this.
            checkAccess = !"this".equals(name.value);
        } else {
            i = scope.getThis();    // field access (this)
            from = 0;
            checkAccess = false;
        }

        Type type = i.getFirst().getType();
        Expression expr = new GetLocal(i.getSecond(), i.getFirst().getIndex());

        // The loop walks every symbol except the last, replacing type and expr with each
        // property's value type and a GetProp read.
        if (size > (from + 1)) {
            for (Symbol s : path.subList(from, size - 1)) {
                String n = (String) s.value;

                Property property = type.getProperty(n);
                if (property == null) {
                    log.error(s.getStart(), s.getEnd(), "Property '" + n + "' not found in type '" + type.getResolvablePath() + '\'');
                    return null;
                }

                // allowReadOnly is true here because intermediate properties are only read, not
                // written; protected ones are still rejected.
                if (checkAccess && checkAccess(s, n, property, log, true))
                    return null;

                type = property.getValueType();
                // An unknown value type stops the walk, since the next lookup would have no type
                // to search.
                if (type == StandardType.UNKNOWN) {
                    log.error(s.getStart(), s.getEnd(), "The type of the property '" + n + "' is unknown");
                    return null;
                }
                if (property.get("deprecated") == Boolean.TRUE)
                    log.warn(s, "The property '" + property.getName() + "' is deprecated");
                expr = new GetProp(expr, n);

                // After the first hop, every later property is access-checked, even on paths
                // rooted at this.
                checkAccess = true;
            }
        }

        // The last symbol is the property being written, on the type the walk reached.
        return buildSetProperty(namespace, scope, log, type, path.get(size - 1), expr, checkAccess);
    }

    /**
     * Rejects read-only locals before compiling the right-hand side, then builds SetLocal from the
     * pair's second element and the variable's index.
     */
    @Nullable
    private Expression buildSetVariable(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
            @NotNull Pair<VariableInfo, Integer> varInfo, @NotNull Symbol name) {

        VariableInfo info = varInfo.getFirst();

        if (info.isReadOnly()) {
            log.error(name.getStart(), name.getEnd(), "The variable '" + name.value + "' is read-only");
            return null;
        }

        Expression expr = compileExpression(namespace, scope, log, name, info, "variable");
        if (expr == null)
            return null;

        return new SetLocal(varInfo.getSecond(), info.getIndex(), expr);
    }

    /**
     * Looks up the property on the given type and applies access checks when asked, with read-only
     * disallowed. It then takes the expected type from extractPropertyInfo, warns on deprecation,
     * and compiles the value against that type.
     */
    @Nullable
    private Expression buildSetProperty(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
        @NotNull Type type, @NotNull Symbol name, @NotNull Expression expr, boolean checkAccess) {

        String n = (String) name.value;
        Property property = type.getProperty(n);
        if (property == null) {
            log.error(name.getStart(), name.getEnd(), "Property '" + n + "' not found in type '" + type.getResolvablePath() + "'");
            return null;
        }

        if (checkAccess && checkAccess(name, n, property, log, false))
            return null;

        TypeArgument pInfo = extractPropertyInfo(name, property, log);
        if (pInfo == null)
            return null;

        // The warning fires only when the deprecated metadata is exactly Boolean.TRUE.
        if (property.get("deprecated") == Boolean.TRUE)
            log.warn(name, "The property '" + property.getName() + "' is deprecated");

        Expression expr2 = compileExpression(namespace, scope, log, name, pInfo, "property");
        if (expr2 == null)
            return null;

        return new SetProp(expr, n, expr2);
    }

    @Nullable
    private Expression compileExpression(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log, @NotNull Symbol name,
            @NotNull TypeArgument info, @NotNull String text) {

        // At this point expr still names the right-hand-side field, because the local of the same
        // name is declared below; that is why later lines use this.expr for positions.
        if (!(expr instanceof ExpressionNode))
            return null;

        ExpressionNode expressionNode = (ExpressionNode) expr;
        Expression expr = expressionNode.compileForAssignment(namespace, scope, log, name, info);
        if (expr == null)
            return null;

        TypeArgument exprInfo = expressionNode.getTypeInfo();
        // The compiled right-hand side's type must be assignable to the target's declared type.
        if (!isAssignableTo(exprInfo, info)) {
            log.error(this.expr.getStart(), this.expr.getEnd(), "Type mismatch, expecting '" + info.toString() + "', found '" + exprInfo + "'");
            return null;
        }

        // Assigning the null literal to a non-nullable target is only a warning, not an error.
        if (!info.isNullable() && exprInfo == NULL)
            log.warn(this.expr.getStart(), this.expr.getEnd(), "'null' is assigned to a non-nullable " + text);

        // The assignment's type becomes the declared target type, not the right-hand side's own
        // type.
        typeInfo = info;
        return expr;
    }

    /**
     * Returns true when an error was logged, so callers return null. A property whose type has no
     * "access" property always passes.
     */
    private static boolean checkAccess(@NotNull Symbol name, @NotNull String propertyName, @NotNull Property property, @NotNull CompilationLog log, boolean allowReadOnly) {

        Property prop = property.getType().getProperty("access");
        if (prop != null) {
            Object access = property.get(prop);
            // Read-only blocks only writes, while protected blocks both reads and writes.
            if (!allowReadOnly && access == StandardType.READ_ONLY) {
                log.error(name, "The property '" + propertyName + "' is read-only");
                return true;
            }
            if (access == StandardType.PROTECTED) {
                log.error(name, "The property '" + propertyName + "' is protected");
                return true;
            }
        }

        return false;
    }

}
