package com.raldaro.forge.ui.web.queue;

import com.raldaro.forge.ui.web.BaseEntry;

import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entries of one UI session waiting to run. A session's entries run one at a time, the one of highest priority first and
 * in arrival order among equals.
 */
public class SessionQueue {
    /** The entries waiting to run. */
    private final LinkedList<BaseEntry> entries = new LinkedList<BaseEntry>();

    /** Whether a worker is running an entry of this queue. */
    private boolean busy;

    /** Adds an entry; called with the queue's lock held. */
    void add(@NotNull BaseEntry entry) {
        entries.add(entry);
    }

    /** The priority of a queue with no entry ready: lower than any entry's. */
    static final int NOT_READY = Integer.MIN_VALUE;

    /** Returns the priority of the next entry, or {@link #NOT_READY} when the queue is busy or empty; called with the queue's lock held. */
    int readyPriority() {
        if (busy) {
            return NOT_READY;
        }
        int priority = NOT_READY;
        for (BaseEntry entry : entries) {
            priority = Math.max(priority, entry.getEnvironment().getPriority());
        }
        return priority;
    }

    /** Takes the next entry and marks the queue busy; called with the queue's lock held. */
    @Nullable
    BaseEntry take() {
        BaseEntry next = null;
        for (BaseEntry entry : entries) {
            if (next == null || entry.getEnvironment().getPriority() > next.getEnvironment().getPriority()) {
                next = entry;
            }
        }
        if (next != null) {
            entries.remove(next);
            busy = true;
        }
        return next;
    }

    /** Marks the queue idle again; called with the queue's lock held. */
    void release() {
        busy = false;
    }
}
