/*
 * Compiles a conditional expression. The condition is always compiled against BOOLEAN; the two
 * branches are compiled either plainly or against the same expected type, depending on the entry
 * point. All three are compiled before any null check, so each one's errors get logged.
 * createExpression then checks the condition type, folds a constant condition to a single branch,
 * and works out the result type, which it stores in typeInfo for callers to read after compiling.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.Ternary;

import org.jetbrains.annotations.NotNull;

class TernaryNode extends ExpressionNode {
    private final ExpressionNode condition;
    private final ExpressionNode ifTrue;
    private final ExpressionNode ifFalse;

    public TernaryNode(@NotNull Symbol condition,
                       @NotNull Symbol ifTrue,
                       @NotNull Symbol ifFalse) {
        this.condition = (ExpressionNode) condition;
        this.ifTrue = (ExpressionNode) ifTrue;
        this.ifFalse = (ExpressionNode) ifFalse;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace,
                              @NotNull Scope scope,
                              @NotNull CompilationLog log) {
        // The condition node itself is passed as the type symbol, so a type error in the condition
        // is reported at the condition's position.
        Expression condition = this.condition.compileForAssignment(namespace, scope, log, this.condition, BOOLEAN);
        Expression ifTrue = this.ifTrue.compile(namespace, scope, log);
        Expression ifFalse = this.ifFalse.compile(namespace, scope, log);

        if ((condition == null) || (ifTrue == null) || (ifFalse == null)) return null;

        return createExpression(condition, ifTrue, ifFalse, log);
    }

    @Override
    public Expression compileForAssignment(@NotNull Namespace namespace,
                                           @NotNull Scope scope,
                                           @NotNull CompilationLog log,
                                           @NotNull Symbol type,
                                           @NotNull TypeArgument expectedInfo) {
        Expression condition = this.condition.compileForAssignment(namespace, scope, log, this.condition, BOOLEAN);
        // Both branches get the caller's expected type, so the assignment target's check applies
        // to each branch on its own.
        Expression ifTrue = this.ifTrue.compileForAssignment(namespace, scope, log, type, expectedInfo);
        Expression ifFalse = this.ifFalse.compileForAssignment(namespace, scope, log, type, expectedInfo);

        if ((condition == null) || (ifTrue == null) || (ifFalse == null)) return null;

        return createExpression(condition, ifTrue, ifFalse, log);
    }

    private Expression createExpression(@NotNull Expression condition,
                                        @NotNull Expression ifTrue,
                                        @NotNull Expression ifFalse,
                                        @NotNull CompilationLog log) {
        TypeArgument conditionInfo = this.condition.getTypeInfo();

        // The recorded type must be BOOLEAN by identity, even after compiling against BOOLEAN,
        // before either branch type is considered.
        if (conditionInfo.getType() != StandardType.BOOLEAN) {
            log.error(this.condition.getStart(), this.condition.getEnd(), "Type mismatch, expecting '" + StandardType.BOOLEAN.getResolvablePath() +
                    "', found '" + conditionInfo + "'");
            return null;
        }

        TypeArgument ifTrueInfo = this.ifTrue.getTypeInfo();
        TypeArgument ifFalseInfo = this.ifFalse.getTypeInfo();

        // A constant condition produces a warning, and the chosen branch is returned directly with
        // no Ternary node; for example, "true ? a : b" compiles to a alone, with a's type info.
        // The value is compared by identity with Boolean.TRUE, so any other value selects the
        // false branch.
        if (condition instanceof Constant) {
            Object value = ((Constant) condition).getValue();
            log.warn(this.condition.getStart(), this.condition.getEnd(), "The condition always evaluates to " + value);

            boolean isTrue = (value == Boolean.TRUE);
            typeInfo = isTrue ? ifTrueInfo : ifFalseInfo;
            return isTrue ? ifTrue : ifFalse;
        }

        Type ifTrueType = ifTrueInfo.getType();
        Type ifFalseType = ifFalseInfo.getType();
        Type type;

        // A branch whose info is the NULL literal info takes its type from the other branch; for
        // example, "c ? null : s" with s a string gives a string result. Nullability below is the
        // OR of both sides.
        if (ifTrueInfo == NULL) {
            type = ifFalseType;
        } else if (ifFalseInfo == NULL) {
            type = ifTrueType;
        } else {
            type = TypeUtils.getCommonType(ifTrueType, ifFalseType);
        }

        // When the common type is OBJECT, the shared ExpressionNode.OBJECT info is used instead of
        // a new one, so the branches' nullability is not carried over in that case.
        typeInfo = (type == StandardType.OBJECT) ? ExpressionNode.OBJECT : new TypeArgument(type, ifTrueInfo.isNullable() || ifFalseInfo.isNullable());
        return new Ternary(condition, ifTrue, ifFalse);
    }
}
