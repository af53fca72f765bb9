package com.raldaro.forge.ui.web.queue;

import com.raldaro.forge.ui.web.BaseEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A thread that runs the queued entries of the UI sessions. While it runs an entry, the entry's environment is the current one,
 * so actions raised meanwhile join that environment.
 */
public class WorkerThread extends Thread {
    private static final Log LOG = LogFactory.getLog(WorkerThread.class);

    /** The queue served. */
    private final QueuedEnvironment.Queue queue;

    /** The environment of the entry running, or <code>null</code> when idle. */
    private QueuedEnvironment environment;

    WorkerThread(@NotNull QueuedEnvironment.Queue queue, int number) {
        super("forge-worker-" + number);
        this.queue = queue;
        setDaemon(true);
    }

    /**
     * Returns the environment of the entry this thread is running.
     *
     * @return The environment, or <code>null</code> when the thread is idle.
     */
    @Nullable
    public QueuedEnvironment getEnvironment() {
        return environment;
    }

    @Override
    public void run() {
        BaseEntry entry;
        while ((entry = queue.next()) != null) {
            environment = entry.getEnvironment();
            try {
                environment.run(entry);
            } catch (Throwable e) {
                // The worker outlives a failed entry, so the queue keeps its threads.
                LOG.error("Error running queue entry " + entry, e);
            } finally {
                environment = null;
                queue.done(entry.getEnvironment().getSessionQueue());
            }
        }
    }
}
