/*
 * Queued entry that reports the end of a drag: it keeps the source, the drop's operation and the
 * environment, and execute hands that operation to the source's handleDragEnd.
 */
package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.core.dragdrop.DragSource;
import com.raldaro.forge.ui.core.dragdrop.DropOperation;
import com.raldaro.forge.ui.web.queue.QueuedEnvironment;

import org.jetbrains.annotations.NotNull;

/**
 * Tells a drag source that its drag ended, with the operation the drop performed.
 */
class DragEndEntry extends BaseEntry {
    private final DragSource source;
    private final DropOperation operation;

    public DragEndEntry(@NotNull DragSource source, @NotNull DropOperation operation, @NotNull QueuedEnvironment environment) {
        super(environment);
        this.source = source;
        this.operation = operation;
    }

    @Override
    public void execute() {
        source.handleDragEnd(operation);
    }

    @Override
    public String toString() {
        // A fixed label, the same for every drag end entry.
        return "DragEnd";
    }
}
