package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.core.dragdrop.DropData;
import com.raldaro.forge.ui.core.dragdrop.DropOperation;

import org.jetbrains.annotations.NotNull;

/**
 * The data of a drop: the dropped object (the uploaded files, or the data of a drag source), the operation and whether it
 * came from the same session.
 */
class FileDropDataImpl implements DropData {
    private final Object object;
    private final DropOperation operation;
    private final boolean sameSource;

    public FileDropDataImpl(@NotNull Object object, @NotNull DropOperation operation, boolean sameSource) {
        this.object = object;
        this.operation = operation;
        this.sameSource = sameSource;
    }

    @Override
    @NotNull
    public Object getObject() {
        return object;
    }

    @Override
    @NotNull
    public DropOperation getOperation() {
        return operation;
    }

    @Override
    public boolean isSameSource() {
        return sameSource;
    }
}
