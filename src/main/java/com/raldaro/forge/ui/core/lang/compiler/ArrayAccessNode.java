package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.GetItem;

import org.jetbrains.annotations.NotNull;

/**
 * Node for accessing items inside an array.
 */
class ArrayAccessNode extends ExpressionNode {

    private final ExpressionNode expression;
    private final Symbol index;

    /**
     * The target must already be an expression node. The index stays a plain Symbol and is checked
     * during compile.
     */
    public ArrayAccessNode(@NotNull Symbol expression, @NotNull Symbol index) {
        this.expression = (ExpressionNode)expression;
        this.index = index;
    }

    /**
     * Returns the array expression. The expression is returned before
     * compiling the whole expression.
     *
     * @return The array expression.
     */
    @NotNull
    public ExpressionNode getExpression() {
        return expression;
    }

    /**
     * Returns the index expression. The expression is returned before
     * compiling the whole expression.
     *
     * @return The index expression.
     */
    @NotNull
    public Symbol getIndex() {
        return index;
    }

    /** {@inheritDoc} */
    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope,
            @NotNull CompilationLog log) {
        Expression compiledExpression = expression.compile(namespace, scope, log);
        if (compiledExpression == null) {
            return null;
        }

        //Check for arrays (only lists)
        TypeArgument info = expression.getTypeInfo();
        Type type = info.getType();
        // Only list-assignable types can be indexed.
        if (!StandardType.LIST.isAssignableFrom(type)) {
            log.error(expression.getStart(), expression.getEnd(),
                    "List expected, found '" + info + '\'');
            return null;
        }

        //Compile index expression
        if (!(index instanceof ExpressionNode)) {
            // An index that is not an expression node fails without a log entry.
            return null;
        }
        ExpressionNode indexNode = (ExpressionNode)index;
        // The index is compiled with an integer expected type so the expected type guides its
        // compilation.
        Expression compiledIndex = indexNode.compileForAssignment(namespace, scope,
                log, index, INTEGER);
        if (compiledIndex == null) {
            return null;
        }

        //Check type of index expression
        TypeArgument indexInfo = indexNode.getTypeInfo();
        // The index type must be exactly integer; other numeric types are rejected.
        if (indexInfo.getType() != StandardType.INTEGER) {
            log.error(index.getStart(), index.getEnd(), "Type mismatch, expecting '" +
                    StandardType.INTEGER.getResolvablePath() + "', found '" + indexInfo + '\'');
            return null;
        }

        //Init type info
        if (type instanceof TupleType) {
            // A constant index selects that position's own type argument, so index 1 gives the
            // tuple's second element type.
            if (compiledIndex instanceof Constant) {
                Integer constantIndex = (Integer)((Constant)compiledIndex).getValue();
                assert constantIndex != null : "The index should not be null";
                if (constantIndex < 0 || constantIndex >= type.getTypeArguments().size()) {
                    log.error(index.getStart(), index.getEnd(),
                            "Index out of bounds: " + constantIndex);
                    return null;
                }
                typeInfo = type.getTypeArguments().get(constantIndex);
            } else {
                //The first type argument of the super type is the
                //type of the tuple elements
                Type superType = type.getSuperType();
                assert superType != null : "The super type should not be null";
                typeInfo = superType.getTypeArguments().get(0);
            }
        } else {
            //The first type argument is the type of the list items
            typeInfo = type.getTypeArguments().get(0);
        }

        //Create array access
        return new GetItem(compiledExpression, compiledIndex);
    }
}
