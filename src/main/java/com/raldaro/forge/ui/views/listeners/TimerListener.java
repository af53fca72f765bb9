package com.raldaro.forge.ui.views.listeners;

import com.raldaro.forge.datasupport.util.BaseEventEmitter;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.util.TimerManager;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A timer listener that will fire after a certain interval, and then repeat
 * the interval.
 *
 */
class TimerListener extends SingleEventListener
{
	private static final Log LOG = LogFactory.getLog(TimerListener.class);
	private static final String ACTIVATED = "activated";
	/**
	 * Created with the listener and cancelled only in detach.
	 */
	private Task task;

	/**
	 * Creates a timer listener.
	 * @param interval The interval in seconds
	 */
	public TimerListener(final int interval, @NotNull final BaseEventEmitter emitter,
		@NotNull final Entity entity, @NotNull final CodeBlock code)
	{
		super(ACTIVATED, emitter, entity, code);
		this.task = new Task(emitter);
		// Seconds are converted to milliseconds in long arithmetic: 3,000,000 s gives
		// 3,000,000,000 ms, beyond int range. Activations before attach find no listener on the
		// new emitter.
		TimerManager.schedule(task, interval * 1000L, true);
	}

	/**
	 * @see ManagedListener#detach()
	 */
	@Override
	public void detach()
	{
		super.detach();
		// The timer keeps firing until this cancel.
		task.cancel();
	}

	/**
	 * @see SingleEventListener#handleEvent(String, Object[])
	 */
	@Override
	public void handleEvent(@NotNull final String eventName, final Object... arguments)
	{
		executeCode(arguments);
	}

	/**
	 * Timer task.
	 */
	private static class Task extends TimerTask
	{
		private final BaseEventEmitter emitter;

		/**
		 * Creates a task.
		 * @param emitter The emitter that fires the activation event
		 */
		public Task(@NotNull final BaseEventEmitter emitter)
		{
			this.emitter = emitter;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			// Any Throwable is logged here and never escapes run.
			try
			{
				emitter.emitEvent(ACTIVATED, new Object[0]);
			}
			catch (final Throwable t)
			{
				LOG.error("Error emitting event", t);
			}
		}
	}
}
