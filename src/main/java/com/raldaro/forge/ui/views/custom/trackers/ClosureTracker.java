package com.raldaro.forge.ui.views.custom.trackers;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.services.task.QueueType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tracker that executes the given closure.
 */
class ClosureTracker extends BaseCustomizableTracker {

	/**
	 * Constructs the tracker.
	 *
     * @param queueName the optional queue name (required if the queue type is <code>NAMED</code>).
     * @param queueType the queue type to be used.
     * @param systemCancellable indicates if this tracker can be cancelled by the system.
     * @param userCancellable indicates if this tracker can be cancelled by the user.
	 */
	public ClosureTracker(@Nullable String queueName, @NotNull QueueType queueType, boolean systemCancellable, boolean userCancellable) {
		super(queueName, queueType, systemCancellable, userCancellable);
	}

	@Override
	@NotNull
	protected TrackerRunnable newRunnable(@NotNull RuntimeContext context, @NotNull List<?> arguments) {
		// The closure travels in the start arguments, not in the tracker, so each start can run a
		// different closure.
		return new ClosureRunnable(this, context, arguments);
	}

	/**
	 * A runnable that executes the given closure.
	 */
	private static class ClosureRunnable extends TrackerRunnable {

		/**
		 * Constructs the background process.
		 *
		 * @param tracker the tracker that created this runnable
		 * @param context the context where this background process was started.
		 * @param arguments the list of arguments received by the background process
		 */
		private ClosureRunnable(@NotNull BaseTracker tracker, @NotNull RuntimeContext context, @NotNull List<?> arguments) {
			super(tracker, context, arguments);
		}

		@Override
		protected Object execute() throws Exception {
			// The first argument must be a Function: an empty list or another type throws here and
			// is reported as a failure by TrackerRunnable. Any further arguments are ignored.
			Function closure = (Function) arguments.get(0);
			// The closure is always invoked with no parameters.
			return closure.invoke(new Object[0]);
		}
	}
}
