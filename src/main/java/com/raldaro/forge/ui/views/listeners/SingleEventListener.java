package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.runtime.ActionQueue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A listener for a single event and property.
 *
 */
abstract class SingleEventListener implements ManagedListener
{
	private final String eventName;
	private final EventEmitter emitter;
	/**
	 * Protected so that subclasses can build nested listeners with the same entity and code.
	 */
	protected final Entity entity;
	protected final CodeBlock code;

	/**
	 * Constructs a listener.
	 * @param eventName The name of the event to listen for
	 * @param emitter The beans whose changes are being listened to
	 * @param entity The entity to execute the code on
	 * @param code The code block to execute
	 */
	protected SingleEventListener(@NotNull final String eventName, @NotNull final EventEmitter emitter,
		@NotNull final Entity entity, @NotNull final CodeBlock code)
	{
		this.eventName = eventName;
		this.emitter = emitter;
		this.entity = entity;
		this.code = code;
	}

	/**
	 * Attaches this listener to the objects it monitors.
	 */
	@Override
	public void attach()
	{
		// detach must remove the same event name and instance that attach registered.
		emitter.addListener(eventName, this);
	}

	/**
	 * Detaches this listener from the objects it monitors.
	 */
	@Override
	public void detach()
	{
		emitter.removeListener(eventName, this);
	}

	/**
	 * Executes the code block.
	 */
	protected void executeCode(final Object... arguments)
	{
		final List<? extends Action> statements = code.getStatements();
		// An empty code block queues nothing and skips the setup of locals.
		if (!statements.isEmpty())
		{
			final Object[] vars = code.setupLocals(entity, arguments);
			// Statements are appended with -1 as the first argument. TrackerFailedListener passes
			// 1.
			ActionQueue.append(-1, statements, vars);
		}
	}
}
