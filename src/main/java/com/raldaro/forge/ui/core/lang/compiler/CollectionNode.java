/*
 * Compiles a bracketed collection literal into either a tuple or a list construction expression;
 * the items arrive as a list in a symbol's value. Plain compile infers a tuple type from each
 * item's compiled type. compileForAssignment lets the expected type decide: TUPLE falls back to
 * inference, a TupleType checks the items slot by slot, and a LIST-compatible type checks every
 * item against one element type. Any other expected type goes to the inherited handling. Both
 * paths set typeInfo as a side effect, and callers read it through getTypeInfo after a non-null
 * result.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.NewList;
import com.raldaro.forge.ui.core.lang.expressions.NewTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collection literal.
 *
 */
class CollectionNode extends ExpressionNode {

    /**
     * Shared result for every item-less tuple literal, so one instance is reused instead of
     * building a new empty tuple each time.
     */
    private static final Expression EMPTY = new Constant(DataListUtils.emptyTuple());

    /**
     * Parser symbol whose value is the list of item nodes, or null for a literal with no items.
     */
    private final Symbol items;

    public CollectionNode(@NotNull final Symbol items) {
        this.items = items;
    }

    @Override
    public Expression compile(@NotNull final Namespace namespace, @NotNull final Scope scope, @NotNull final CompilationLog log) {
        // A null value stands for a literal with no items and yields the shared EMPTY constant,
        // typed as the generic TUPLE.
        final List<?> itemList = (List) items.value;
        if (itemList == null) {
            typeInfo = new TypeArgument(StandardType.TUPLE);
            return EMPTY;
        }
        // Errors are collected instead of returned at once, so every item is compiled and can log
        // its own problems before the method gives up with null.
        boolean errors = false;
        final int size = itemList.size();
        final TypeArgument[] types = new TypeArgument[size];
        final List<Expression> expressions = new ArrayList<Expression>(size);
        for (int i = 0; i < size; i++) {
            final Object item = itemList.get(i);
            if (!(item instanceof ExpressionNode)) {
                errors = true;
            } else {
                final ExpressionNode node = (ExpressionNode) item;
                final Expression expression = node.compile(namespace, scope, log);
                if (expression == null) {
                    errors = true;
                } else {
                    expressions.add(expression);
                    // Slot i takes the type of item i, so a literal holding an int and a string
                    // gives a two-slot tuple type of those two types.
                    types[i] = new TypeArgument(node.getTypeInfo().getType());
                }
            }
        }
        if (errors) {
            return null;
        }
        // The inferred tuple type is passed to NewTuple as a Constant, together with the compiled
        // item expressions in source order.
        final TupleType tupleType = new TupleType(types);
        typeInfo = new TypeArgument(tupleType);
        return new NewTuple(new Constant(tupleType), expressions);
    }

    @Override
    public Expression compileForAssignment(@NotNull final Namespace namespace, @NotNull final Scope scope,
                                           @NotNull final CompilationLog log, @NotNull final Symbol type,
                                           @NotNull final TypeArgument expectedInfo) {
        final Type expectedType = expectedInfo.getType();
        // Against the generic TUPLE any item types are acceptable, so this is the same as
        // compiling with no expectation.
        if (expectedType == StandardType.TUPLE) {
            return compile(namespace, scope, log);
        } else if (expectedType instanceof TupleType) {
            // For a declared tuple type, typeInfo becomes the expected type itself rather than one
            // inferred from the items.
            final Expression typeExpression = getTypeExpression(scope, expectedType);
            final List<?> itemList = (List) items.value;
            if (itemList == null) {
                typeInfo = new TypeArgument(expectedType);
                return new NewTuple(typeExpression, Collections.emptyList());
            }
            final List<TypeArgument> tupleTypes = expectedType.getTypeArguments();
            final int expectedSize = tupleTypes.size();
            final int size = itemList.size();
            // Fewer items than slots pass this check. For example, with three expected slots, two
            // items compile against slots 0 and 1, but four items are rejected here.
            if (size > expectedSize) {
                log.error(this, "The number of items (" + size + ") exceeds the expected (" + expectedSize + ')');
                return null;
            }
            boolean errors = false;
            final List<Expression> expressions = new ArrayList<Expression>(size);
            for (int i = 0; i < size; i++) {
                final Object item = itemList.get(i);
                if (!(item instanceof ExpressionNode)) {
                    errors = true;
                } else {
                    final TypeArgument itemInfo = tupleTypes.get(i);
                    final ExpressionNode node = (ExpressionNode) item;
                    // Each item is compiled against its own slot's type, so a nested literal takes
                    // its shape from that slot.
                    final Expression expression = node.compileForAssignment(namespace, scope, log, type, itemInfo);
                    if (expression == null) {
                        errors = true;
                    } else {
                        final TypeArgument info = node.getTypeInfo();
                        // A type mismatch returns null at the first offending item, while the
                        // other failures are collected and checked after the loop.
                        if (!isAssignableTo(info, itemInfo)) {
                            log.error(node, "Type mismatch, expecting '" + itemInfo.toString() + "', found '" + info + '\'');
                            return null;
                        }
                        expressions.add(expression);
                    }
                }
            }
            if (errors) {
                return null;
            }
            // typeInfo is only set on success, so a call that fails leaves any earlier value in
            // place.
            typeInfo = new TypeArgument(expectedType);
            return new NewTuple(typeExpression, expressions);
        } if (StandardType.LIST.isAssignableFrom(expectedType)) {
            final Expression typeExpression = getTypeExpression(scope, expectedType);
            final List<?> itemList = (List) items.value;
            if (itemList == null) {
                typeInfo = new TypeArgument(expectedType);
                return new NewList(typeExpression, Collections.emptyList());
            }
            // Every list item is checked against the single element type taken from the first type
            // argument of the expected type.
            final TypeArgument itemInfo = expectedType.getTypeArguments().get(0);
            boolean errors = false;
            final List<Expression> expressions = new ArrayList<Expression>(itemList.size());
            for (Object item : itemList) {
                if (!(item instanceof ExpressionNode)) {
                    errors = true;
                } else {
                    final ExpressionNode node = (ExpressionNode) item;
                    final Expression expression = node.compileForAssignment(namespace, scope, log, type, itemInfo);
                    if (expression == null) {
                        errors = true;
                    } else {
                        final TypeArgument info = node.getTypeInfo();
                        if (!isAssignableTo(info, itemInfo)) {
                            log.error(node, "Type mismatch, expecting '" + itemInfo.toString() + "', found '" + info + '\'');
                            return null;
                        }
                        expressions.add(expression);
                    }
                }
            }
            if (errors) {
                return null;
            }
            typeInfo = new TypeArgument(expectedType);
            return new NewList(typeExpression, expressions);
        } else {
            return super.compileForAssignment(namespace, scope, log, type, expectedInfo);
        }
    }
}
