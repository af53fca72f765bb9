package com.raldaro.forge.ui.views.custom.trackers;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.datasupport.util.BaseProgressTracker;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.TaskManagerService;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for the trackers.
 */
abstract class BaseTracker extends BaseProgressTracker {

	/**
	 * Looked up once when the class loads and shared by all trackers.
	 */
	protected static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

	/** The current background process. */
	private TrackerRunnable runnable;

	@Override
	public void emitStarted() {
		super.emitStarted();
	}

	@Override
	public void emitCancelled() {
		super.emitCancelled();
	}

	@Override
	public void emitFailed(@Nullable Throwable exception) {
		super.emitFailed(exception);
	}

	@Override
	public void emitFinished(@Nullable Object data) {
		super.emitFinished(data);
	}

	public void start(@NotNull DataList<?> arguments) {
		RuntimeContext context = ContextManager.getContext();
		TrackerRunnable started;
		// Cancelling the old runnable and creating the new one happen under the lock; creating the
		// runnable already emits "started".
		synchronized (this) {
			// we create a new background process if the current one can cancel.
			// that way, if a user cancels the background process but then another
			// process starts one while the first one is still cancelling the old
			// instance will be left as is.
			if ((runnable != null) && this.canCancel(false)) {
				// Only the system cancel permission is checked here; if it is false, the old
				// runnable keeps running next to the new one.
				runnable.cancel();
			}
			runnable = newRunnable(context, arguments);
			started = runnable;
		}
		// Runs outside the lock, so handing the runnable to the task manager does not hold this
		// tracker's monitor.
		startProcess(started, context);
	}

	@Override
	@NotNull
	public Boolean cancel(@NotNull Boolean byUser) {
		// Returns false without touching the runnable when this kind of cancel is not allowed;
		// true means a cancel was requested, not that the work has stopped.
		if (!canCancel(byUser)) {
			return false;
		}
		synchronized (this) {
			if (runnable != null) {
				runnable.cancel();
			}
		}
		return true;
	}

	/**
	 * Creates a new background process.
	 *
	 * @param context the context where this background process was started.
	 * @param arguments the arguments received by the background process.
	 * @return the new background process instance
	 */
	@NotNull
	protected abstract TrackerRunnable newRunnable(@NotNull RuntimeContext context, @NotNull List<?> arguments);

	/**
	 * Starts the given runnable.
	 *
	 * @param trackerRunnable the runnable to be started
	 * @param context the context used when starting this tracker
	 */
	protected abstract void startProcess(@NotNull TrackerRunnable trackerRunnable, @NotNull RuntimeContext context);

	/**
	 * Checks if this execution can be canceled.
	 *
	 * @param byUser indicates if this check is being invoked when the user requested the cancel
	 * @return <code>true</code> if this execution can be canceled, <code>false</code> otherwise.
	 */
	protected abstract boolean canCancel(boolean byUser);

	/**
	 * Clears the current running process if it corresponds to the given instance.
	 *
	 * @param source the source runnable where the method is being invoked from.
	 */
	protected synchronized void clearRunnable(@NotNull TrackerRunnable source) {
		// Identity check, so an old runnable finishing late does not clear a newer one started
		// after it.
		if (source == this.runnable) {
			runnable = null;
		}
	}
}
