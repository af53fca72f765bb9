package com.raldaro.forge.ui.web.queue;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.entities.ClientCounterpart;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.web.BaseEntry;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The environment in which queued entries of a UI session run: the session's queue, the runtime context (user, locale), the
 * dispatcher that sends the outcome to the client, and the batch of changes the entries make. The entries of all sessions wait
 * in one queue served by a few worker threads; a session's entries run one at a time, the highest priority first.
 */
public class QueuedEnvironment implements ExecutionEnvironment {
    private static final Log LOG = LogFactory.getLog(QueuedEnvironment.class);

    /** The number of worker threads. */
    private static final int WORKERS = 4;

    /** The queue, between setup and shutdown. */
    private static Queue queue;

    /** The queue of the session the environment belongs to. */
    private final SessionQueue sessionQueue;

    /** The runtime context the entries run in. */
    private final RuntimeContext context;

    /** Sends the outcome of the batch to the client. */
    private final Dispatcher dispatcher;

    /** The priority of the entries of this environment. */
    private volatile int priority;

    /** The changes made by the entries. */
    private final Batch batch = new Batch();

    /** The actions appended while an entry of this environment runs, with their arguments. */
    private final List<Object[]> pending = new ArrayList<Object[]>();

    /**
     * Creates an environment.
     *
     * @param sessionQueue The queue of the session.
     * @param context The runtime context the entries run in.
     * @param dispatcher Sends the outcome to the client.
     * @param priority The priority of the entries.
     */
    public QueuedEnvironment(@NotNull SessionQueue sessionQueue, @NotNull RuntimeContext context, @NotNull Dispatcher dispatcher, int priority) {
        this.sessionQueue = sessionQueue;
        this.context = context;
        this.dispatcher = dispatcher;
        this.priority = priority;
    }

    /** Starts the queue and its worker threads. */
    public static synchronized void setup() {
        queue = new Queue();
    }

    /** Stops the worker threads; entries still waiting are dropped. */
    public static synchronized void shutdown() {
        if (queue != null) {
            queue.shutdown();
            queue = null;
        }
    }

    /**
     * Returns the queue.
     *
     * @return The queue.
     */
    @NotNull
    public static synchronized Queue getQueue() {
        if (queue == null) {
            throw new IllegalStateException("The queue has not been initialized");
        }
        return queue;
    }

    @NotNull
    SessionQueue getSessionQueue() {
        return sessionQueue;
    }

    int getPriority() {
        return priority;
    }

    /**
     * Sets the priority of the entries of this environment.
     *
     * @param priority The priority; higher runs first.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the changes made by the entries of this environment.
     *
     * @return The batch.
     */
    @NotNull
    public Batch getBatch() {
        return batch;
    }

    /**
     * Appends actions to run in this environment. Appended while an entry of the environment runs, they run after it; else they
     * are queued as an entry of their own.
     *
     * @param actions The actions.
     * @param vars Their arguments.
     */
    public void append(@NotNull List<? extends Action> actions, @NotNull Object[] vars) {
        Thread thread = Thread.currentThread();
        if (thread instanceof WorkerThread && ((WorkerThread) thread).getEnvironment() == this) {
            pending.add(new Object[] { actions, vars });
        } else {
            getQueue().append(sessionQueue, Collections.singletonList(new ActionsEntry(this, actions, vars)));
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public MutableObject execute(@NotNull List<? extends Action> actions, @NotNull Object[] arguments) throws EvaluationException {
        MutableObject result = null;
        for (Action action : actions) {
            result = action.execute(this, arguments);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Runs an entry on the current worker thread as the user of the context, then the actions it appended, then processes the
     * changed entities (again while their changes append actions) and dispatches the invalidated views.
     */
    void run(@NotNull final BaseEntry entry) {
        final RuntimeContext previous = ContextManager.setContext(context);
        try {
            Subject.doAs(context.getSubject(), new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    entry.execute();
                    do {
                        while (!pending.isEmpty()) {
                            Object[] next = pending.remove(0);
                            @SuppressWarnings("unchecked")
                            List<? extends Action> actions = (List<? extends Action>) next[0];
                            try {
                                execute(actions, (Object[]) next[1]);
                            } catch (EvaluationException e) {
                                LOG.error("Error executing the actions of " + entry, e);
                            }
                        }
                        for (Entity entity : batch.takeEntities()) {
                            entity.processChanges();
                        }
                    } while (!pending.isEmpty());
                    // The views that the dispatch repaints (the children of a spec it sends) go out in the same round.
                    List<ClientCounterpart> views = batch.takeViews();
                    do {
                        dispatcher.dispatch(views);
                        views = batch.takeViews();
                    } while (!views.isEmpty());
                    return null;
                }
            });
        } finally {
            ContextManager.setContext(previous);
        }
    }

    /**
     * The changes made while the entries of an environment run: the entities whose changes are pending and the views to send
     * to the client again.
     */
    public static class Batch {
        private final Set<Entity> entities = new LinkedHashSet<Entity>();
        private final Set<ClientCounterpart> views = new LinkedHashSet<ClientCounterpart>();

        /**
         * Adds an entity whose changes are processed at the end of the batch.
         *
         * @param entity The entity.
         */
        public synchronized void addPendingEntity(@NotNull Entity entity) {
            entities.add(entity);
        }

        /**
         * Marks a view to be sent to the client at the end of the batch.
         *
         * @param view The view.
         */
        public synchronized void invalidate(@NotNull ClientCounterpart view) {
            views.add(view);
        }

        synchronized List<Entity> takeEntities() {
            List<Entity> list = new ArrayList<Entity>(entities);
            entities.clear();
            return list;
        }

        synchronized List<ClientCounterpart> takeViews() {
            List<ClientCounterpart> list = new ArrayList<ClientCounterpart>(views);
            views.clear();
            return list;
        }
    }

    /**
     * The queue shared by all sessions, served by the worker threads.
     */
    public static class Queue {
        /** The session queues with entries waiting. */
        private final Set<SessionQueue> sessions = new LinkedHashSet<SessionQueue>();

        /** The worker threads. */
        private final List<WorkerThread> workers = new ArrayList<WorkerThread>();

        /** Whether the queue was shut down. */
        private boolean stopped;

        Queue() {
            for (int i = 0; i < WORKERS; i++) {
                WorkerThread worker = new WorkerThread(this, i);
                workers.add(worker);
                worker.start();
            }
        }

        /**
         * Appends entries to the queue of a session.
         *
         * @param sessionQueue The queue of the session.
         * @param entries The entries.
         */
        public synchronized void append(@NotNull SessionQueue sessionQueue, @NotNull List<? extends BaseEntry> entries) {
            for (BaseEntry entry : entries) {
                sessionQueue.add(entry);
            }
            sessions.add(sessionQueue);
            notifyAll();
        }

        /** Waits for the next entry to run, or returns <code>null</code> once the queue is shut down. */
        @Nullable
        synchronized BaseEntry next() {
            while (!stopped) {
                SessionQueue best = null;
                int bestPriority = SessionQueue.NOT_READY;
                for (SessionQueue candidate : sessions) {
                    int candidatePriority = candidate.readyPriority();
                    if (candidatePriority > bestPriority) {
                        best = candidate;
                        bestPriority = candidatePriority;
                    }
                }
                if (best != null) {
                    // The session moves to the end, so sessions of equal priority take turns.
                    sessions.remove(best);
                    BaseEntry entry = best.take();
                    sessions.add(best);
                    return entry;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }

        /** Marks a session queue idle after one of its entries ran. */
        synchronized void done(@NotNull SessionQueue sessionQueue) {
            sessionQueue.release();
            if (sessionQueue.readyPriority() == SessionQueue.NOT_READY) {
                sessions.remove(sessionQueue);
            }
            notifyAll();
        }

        synchronized void shutdown() {
            stopped = true;
            notifyAll();
        }
    }

    /**
     * Runs actions appended outside a worker thread.
     */
    private static class ActionsEntry extends BaseEntry {
        private final List<? extends Action> actions;
        private final Object[] vars;

        ActionsEntry(@NotNull QueuedEnvironment environment, @NotNull List<? extends Action> actions, @NotNull Object[] vars) {
            super(environment);
            this.actions = actions;
            this.vars = vars;
        }

        @Override
        public void execute() {
            try {
                getEnvironment().execute(actions, vars);
            } catch (EvaluationException e) {
                throw new IllegalStateException("Error executing actions", e);
            }
        }

        @Override
        public String toString() {
            return "Actions";
        }
    }
}
