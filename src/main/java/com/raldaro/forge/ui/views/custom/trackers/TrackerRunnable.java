package com.raldaro.forge.ui.views.custom.trackers;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.views.listeners.TrackerFailedListener;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A base class for the runnables used to execute the trackers.
 */
abstract class TrackerRunnable implements Runnable {
	private static final Log LOG = LogFactory.getLog(TrackerRunnable.class);

	/** The tracker that created this runnable. */
	protected final BaseTracker tracker;
	/** The list arguments. */
	protected final List<?> arguments;
	/** The context where the process was created. */
	private final RuntimeContext context;

	/** The thread that is running this runnable. */
	private volatile Thread thread;

	/** Indicates if the thread has been cancelled. */
	private volatile boolean cancelled;

	/**
	 * Constructs the background process.
	 *
	 * @param tracker the tracker that created this runnable
	 * @param context the context where this background process was started.
	 * @param arguments the list of arguments received by the background process
	 */
	TrackerRunnable(@NotNull BaseTracker tracker, @NotNull RuntimeContext context, @NotNull List<?> arguments) {
		this.tracker = tracker;
		this.arguments = arguments;
		this.context = context;
		// "started" is emitted when the runnable is constructed, which happens before the task
		// manager runs it.
		tracker.emitStarted();
	}

	/**
	 * Cancels the thread.
	 */
	public void cancel() {
		// The flag is set first, so a runnable that has not started yet skips execute; the
		// interrupt reaches only a thread already recorded by run.
		cancelled = true;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public void run() {
		// Recorded so cancel can interrupt the worker thread.
		thread = Thread.currentThread();
		Object result = null;
		Throwable error = null;
		// Restores the starting context on the worker thread; it is cleared at the end of finally,
		// after the events, so listeners still see it.
		ContextManager.setContext(context);
		try {
			if (!cancelled) {
				result = execute();
			}
		}
		catch (RequestCancelled e) {
			// The finally block still runs: with no error it emits "cancelled" if the flag is set,
			// otherwise "finished" with a null result.
			return;
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Listeners get the underlying cause; the wrapper itself is kept only when it has no
			// cause.
			error = cause == null ? e : cause;
		}
		catch (InvocationException e) {
			Throwable cause = e.getCause();
			error = cause == null ? e : cause;
		}
		catch (Throwable t) {
			error = t;
		}
		finally {
			// Cleared before any event is emitted, so a listener that starts the tracker again
			// does not cancel this finished runnable.
			tracker.clearRunnable(this);
			if (error != null) {
				boolean hasHandler = false;
				// The error is logged only when no TrackerFailedListener is registered for
				// "failed".
				for (Listener listener : tracker.getListeners("failed")) {
					if (listener instanceof TrackerFailedListener) {
						hasHandler = true;
						break;
					}
				}
				if (!hasHandler) {
					LOG.warn("Error running background process", error);
				}
				// An error takes precedence over cancellation: a cancelled run that also threw is
				// reported as failed.
				tracker.emitFailed(error);
			}
			else if (cancelled) {
				tracker.emitCancelled();
			}
			else {
				tracker.emitFinished(result);
			}
			ContextManager.clearContext();
		}
	}

	/**
	 * The actual method that executes the background process. Note that the method does not need to catch the exceptions to emit to the tracker, as this class takes care of that and
	 * converts the exceptions to the correspondent tracker failures.
	 *
	 * @return the result of the execution
	 * @throws Exception if an error occurs during the processing
	 */
	protected abstract Object execute() throws Exception;
}
