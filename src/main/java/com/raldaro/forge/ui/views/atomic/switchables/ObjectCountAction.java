package com.raldaro.forge.ui.views.atomic.switchables;

import com.raldaro.forge.data.DataList;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.runtime.ActionQueue;

import java.util.Collections;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;

public class ObjectCountAction implements Action, Runnable {
    private final DomainViewer domainViewer;
    private final RuntimeContext context;
    private final DataList<?> objects;

    public ObjectCountAction(@NotNull final DomainViewer viewer,
                             @NotNull final DataList<?> objs) {
        this.domainViewer = viewer;
        this.objects = objs;
        // The context captured here is restored on whichever thread calls run, and cleared when
        // run ends.
        this.context = ContextManager.getContext();
    }

    @Override
    public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame) {
        // Notify the UI that the viewer has to be repainted.
        domainViewer.invalidateAll();
        return null;
    }

    /**
     * Queue equality is by identity, so two separate count actions are never merged.
     */
    public boolean equalsInQueue(@NotNull Action other) {
        return other == this;
    }

    public int hashCodeInQueue() {
        return hashCode();
    }

    @Override
    public void run() {
        ContextManager.setContext(this.context);
        // countingLock serialises counts on the viewer. It is released in finally even when the
        // count is cancelled.
        domainViewer.countingLock.lock();
        boolean counted;
        try {
            // Only a count that reports true queues this same instance. Its execute then
            // invalidates the viewer. A RequestCancelled ends run without queueing.
            counted = domainViewer.performCount(objects);
        } catch (RequestCancelled rc) {
            //The count was cancelled.  Terminate.
            return;
        } finally {
            domainViewer.countingLock.unlock();
            ContextManager.clearContext();
        }
        //Queue this action so the client gets notified once the count is done, after the lock is
        //released: the viewer draws its counts only while countingLock is free
        if (counted) {
            ActionQueue.append(-1, Collections.singletonList(this), domainViewer);
        }
    }

    public String toString() {
        return "ObjectCount";
    }
}
