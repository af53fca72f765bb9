/*
 * Dispatcher for the batch that follows a drop: the inherited loop sends one data message for each
 * view, and the drop's uploaded files are deleted afterwards.
 */
package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.core.dragdrop.DropData;
import com.raldaro.forge.ui.core.dragdrop.UploadedFile;
import com.raldaro.forge.ui.core.entities.ClientCounterpart;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the outcome of a drop to the client, then deletes the files uploaded with the drop.
 */
class DropDataDispatcher extends DataDispatcher {
    private final DropData data;

    public DropDataDispatcher(@NotNull Session session, @NotNull DropData data) {
        super(session);
        this.data = data;
    }

    @Override
    public void dispatch(@NotNull Collection<ClientCounterpart> views) {
        // The files are deleted in the finally block, so they go even when sending a message
        // throws.
        try {
            super.dispatch(views);
        } finally {
            // Only a collection can hold uploaded files; any other element, and any other dropped
            // object such as text, is left alone.
            if (data.getObject() instanceof Collection) {
                for (Object file : (Collection<?>) data.getObject()) {
                    if (file instanceof UploadedFile) {
                        ((UploadedFile) file).delete();
                    }
                }
            }
        }
    }
}
