package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.lang.statements.Statement;
import com.raldaro.forge.ui.core.runtime.ActionQueue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Special listener for tracker failures.
 *
 */
public class TrackerFailedListener implements ManagedListener
{
	private final EventEmitter tracker;
	private final Entity entity;
	private final CodeBlock code;

	/**
	 * The statements are captured once at construction.
	 */
	private final List<? extends Statement> failedActions;

	/**
	 * Protected constructor called by {@link ListenerFactory}.
	 *
	 * @param tracker The event emitter of the tracker
	 * @param entity The entity that owns the tracker
	 * @param code The code to execute when the tracker fails
	 */
	protected TrackerFailedListener(@NotNull final EventEmitter tracker, @NotNull final Entity entity,
		@NotNull final CodeBlock code)
	{
		this.tracker = tracker;
		this.entity = entity;
		this.code = code;
		failedActions = code.getStatements();
	}

	/**
	 * @see ManagedListener#attach()
	 */
	@Override
	public void attach()
	{
		// Only "failed" events from the tracker are received.
		tracker.addListener("failed", this);
	}

	/**
	 * @see ManagedListener#detach()
	 */
	@Override
	public void detach()
	{
		tracker.removeListener("failed", this);
	}

	/**
	 * @see com.raldaro.forge.datasupport.events.Listener#handleEvent(String, Object[])
	 */
	@Override
	public void handleEvent(@NotNull final String eventName, final Object... arguments)
	{
		// Unlike SingleEventListener, this queues even an empty statement list and passes 1
		// instead of -1. Locals are set up fresh for every event.
		ActionQueue.append(1, failedActions, code.setupLocals(entity, arguments));
	}
}
