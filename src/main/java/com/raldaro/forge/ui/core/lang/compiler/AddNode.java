/*
 * Compiles a '+' expression by compiling both operands first and then choosing one of three paths.
 * A string on either side turns it into concatenation. Two constant operands are folded at compile
 * time. Otherwise the inherited BinaryNode logic builds an int, long, float or double add node.
 * The handle*Literals and create*Expression overrides supply the '+' arithmetic and the typed add
 * nodes for those last two paths.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Cat;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.DAdd;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.FAdd;
import com.raldaro.forge.ui.core.lang.expressions.IAdd;
import com.raldaro.forge.ui.core.lang.expressions.LAdd;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>AddNode</code> adds or concatenates two expressions
 * depending on their types.
 */
class AddNode extends BinaryNode {

    public AddNode(@NotNull Symbol left, @NotNull Symbol right) {
        super(left, right);
    }

    /** {@inheritDoc} */
    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope,
            @NotNull CompilationLog log) {
        //Compile expressions
        Expression le = left.compile(namespace, scope, log);
        // Both operands are compiled before the null check, so errors in each side are logged in
        // the same pass.
        Expression re = right.compile(namespace, scope, log);
        if (le == null || re == null) {
            return null;
        }

        //The string concatenation is treated differently
        TypeArgument li = left.getTypeInfo();
        TypeArgument ri = right.getTypeInfo();
        Type lt = li.getType();
        Type rt = ri.getType();
        // A string on either side takes priority over the numeric rules, so 1 + "a" compiles to
        // the concatenation "1a".
        if (lt == StandardType.STRING || rt == StandardType.STRING) {
            return handleStrings(le, re);
        }

        //Handle literals
        if (le instanceof Constant && re instanceof Constant) {
            // Both sides are constants here, so the sum is folded at compile time; for example, 2
            // + 3 becomes the constant 5.
            return handleLiterals('+', log, (Constant)le, (Constant)re, lt, rt);
        }

        //Handle expressions
        return handleExpressions('+', log, le, re, lt, rt);
    }

    /** {@inheritDoc} */
    @Override
    protected Object handleIntLiterals(int lv, int rv) {
        // This is plain Java int addition, so folding wraps on overflow: 2147483647 + 1 folds to
        // -2147483648.
        return lv + rv;
    }

    /** {@inheritDoc} */
    @Override
    protected Object handleLongLiterals(long lv, long rv) {
        return lv + rv;
    }

    /** {@inheritDoc} */
    @Override
    protected Object handleFloatLiterals(float lv, float rv) {
        return lv + rv;
    }

    /** {@inheritDoc} */
    @Override
    protected Object handleDoubleLiterals(double lv, double rv) {
        return lv + rv;
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    protected Expression createIntExpression(@NotNull Expression le,
            @NotNull Expression re) {
        return new IAdd(le, re);
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    protected Expression createLongExpression(@NotNull Expression le,
            @NotNull Expression re) {
        return new LAdd(le, re);
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    protected Expression createFloatExpression(@NotNull Expression le,
            @NotNull Expression re) {
        return new FAdd(le, re);
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    protected Expression createDoubleExpression(@NotNull Expression le,
            @NotNull Expression re) {
        return new DAdd(le, re);
    }

    /**
     * Concatenates two expressions.
     *
     * @param le The expression of the left term.
     * @param re The expression of the right term.
     * @return The node representing the concatenated strings.
     */
    @Nullable
    private Expression handleStrings(@NotNull Expression le,
            @NotNull Expression re) {
        //Handle string concatenation
        this.typeInfo = STRING;
        // The left value is passed through String.valueOf, so a null left constant folds as
        // "null"; the right value is appended by Java string concatenation.
        if (le instanceof Constant && re instanceof Constant) {
            return new Constant(String.valueOf(((Constant)le).getValue()) +
                    ((Constant) re).getValue());
        }
        // Because '+' is left associative, a + b + c arrives here with le already a Cat of a and
        // b. Appending c mutates that list and yields one Cat of three parts instead of nested
        // Cats.
        if (le instanceof Cat) {
            //Try minimizing the cat expressions making it
            //have more expressions
            ((Cat)le).getExpressions().add(re);
            return le;
        }
        // A right-hand Cat is not flattened; it becomes a single element of the new list.
        List<Expression> expressions = new ArrayList<Expression>();
        expressions.add(le);
        expressions.add(re);
        return new Cat(expressions);
    }
}
