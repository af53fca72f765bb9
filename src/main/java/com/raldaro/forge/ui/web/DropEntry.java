/*
 * Queued entry that delivers a drop: it keeps the target, the drop data and the environment, and
 * execute passes the data to the target's handleDrop.
 */
package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.core.dragdrop.DropData;
import com.raldaro.forge.ui.core.dragdrop.DropTarget;
import com.raldaro.forge.ui.web.queue.QueuedEnvironment;

import org.jetbrains.annotations.NotNull;

/**
 * Hands data dropped by the user to the drop target.
 */
class DropEntry extends BaseEntry {
    private final DropTarget target;
    private final DropData data;

    public DropEntry(@NotNull DropTarget target, @NotNull DropData data, @NotNull QueuedEnvironment environment) {
        super(environment);
        this.target = target;
        this.data = data;
    }

    @Override
    public void execute() {
        target.handleDrop(data);
    }

    @Override
    public String toString() {
        // A fixed label, shared by every drop entry.
        return "Drop";
    }
}
