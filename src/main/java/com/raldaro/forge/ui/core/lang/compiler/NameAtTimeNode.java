/*
 * Compiles a name followed by a time range into an `UpdateTimeRange` that wraps both compiled
 * expressions. It compiles the name, then the range, checks that the range's type is assignable to
 * `TIME_RANGE`, and gives the result the name's own type.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.UpdateTimeRange;

import org.jetbrains.annotations.NotNull;

/**
 * Expression which applies a time range to a name expression.
 */
class NameAtTimeNode extends ExpressionNode {

    /**
     * Required type for the range operand, shared by all instances.
     */
    private static final TypeArgument EXPECTED = new TypeArgument(StandardType.TIME_RANGE);

    private final ExpressionNode name;

    private final ExpressionNode timeRange;

    public NameAtTimeNode(@NotNull Symbol name, @NotNull Symbol timeRange) {
        // Both symbols are cast on construction, so a non-expression symbol fails here with a
        // `ClassCastException`.
        this.name = (ExpressionNode) name;
        this.timeRange = (ExpressionNode) timeRange;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
        // The name is compiled first, so its errors are logged before any range error. A null from
        // either step stops compilation without a further message here.
        Expression expression = name.compile(namespace, scope, log);
        if (expression == null) {
            return null;
        }
        Expression timeRange = this.timeRange.compile(namespace, scope, log);
        if (timeRange == null) {
            return null;
        }
        // The range's type info is read only after its `compile` call, which is what sets it.
        TypeArgument info = this.timeRange.getTypeInfo();
        if (!isAssignableTo(info, EXPECTED)) {
            log.error(this.timeRange.getStart(), this.timeRange.getEnd(),
                    "Type mismatch in time range expression, expecting '" + EXPECTED + "', found '" + info + '\'');
            return null;
        }
        // Applying a time range leaves the value's type unchanged, so the node reports the name's
        // type.
        typeInfo = name.typeInfo;
        return new UpdateTimeRange(expression, timeRange);
    }
}
