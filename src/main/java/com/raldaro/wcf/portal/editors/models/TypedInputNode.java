/*
 * A tree-table row that wraps one typed input and shows the input's name as its label, with the
 * input set after construction through setInput.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class TypedInputNode<T extends TypedInput> extends SimpleTreeTableNode {

    /**
     * A row whose input is null is treated by TypedInputsModel as the placeholder row: it is
     * dimmed and skipped when inputs are collected.
     */
    protected T input;

    /**
     * Variant that links the row to an explicit parent; the public constructor leaves the parent
     * to whoever adds the row.
     */
    protected TypedInputNode(final String uniqueId, final SimpleTreeTableNode parent, final boolean selectable) {
        super(parent, uniqueId, "", null, selectable);
    }

    public TypedInputNode(final String uniqueId, final boolean selectable) {
        super(uniqueId, "", selectable);
    }

    @Override
    @NotNull
    public String getText(@NotNull final Locale locale) {
        // The label comes from the wrapped input, so it depends on setInput having been called
        // first.
        return input.getName();
    }

    public T getInput() {
        return input;
    }

    public void setInput(final T input) {
        this.input = input;
    }

}
