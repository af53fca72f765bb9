package com.raldaro.forge.ui.views.custom.trackers;

import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.services.task.QueueType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for the trackers that do their work in separate threads.
 */
abstract class BaseCustomizableTracker extends BaseTracker {
	/** The queue type to be used. */
	protected final QueueType queueType;
	/** The queue name to be used. */
	protected final String queueName;
	/** Indicates if this tracker can be cancelled by the system. */
	protected final boolean systemCancellable;
	/** Indicates if this tracker can be cancelled by the user. */
	protected final boolean userCancellable;

	/**
	 * Constructs the tracker.
	 *
	 * @param queueName the optional queue name (required if the queue type is <code>NAMED</code>).
	 * @param queueType the queue type to be used.
	 * @param systemCancellable indicates if this tracker can be cancelled by the system.
	 * @param userCancellable indicates if this tracker can be cancelled by the user.
	 */
	protected BaseCustomizableTracker(@Nullable String queueName, @NotNull QueueType queueType, boolean systemCancellable, boolean userCancellable) {
		this.queueName = queueName;
		this.queueType = queueType;
		this.systemCancellable = systemCancellable;
		this.userCancellable = userCancellable;
	}

	@Override
	protected void startProcess(@NotNull TrackerRunnable trackerRunnable, @NotNull RuntimeContext context) {
		// The queue name is resolved at each start, so a NAMED tracker without a name fails only
		// when started, not when built.
		TASK_MANAGER_SERVICE.start(trackerRunnable, getQueueName(context), queueType);
	}

	@Override
	protected boolean canCancel(boolean byUser) {
		return byUser ? userCancellable : systemCancellable;
	}

	@NotNull
	private String getQueueName(@NotNull RuntimeContext context) {
		// SESSION queues by the session id of the starting context, so work from one session
		// shares one queue; NAMED uses the configured name.
		switch (queueType) {
			case SESSION:
				return context.getSessionId();
			case NAMED:
				if (queueName == null) {
					throw new IllegalStateException("The queue name is required when the type is named");
				}
				return queueName;
		}
		// Reached for any queue type without a case above; a new QueueType constant must be added
		// to the switch.
		throw new IllegalStateException("Unknown queue type: " + queueType);
	}
}
