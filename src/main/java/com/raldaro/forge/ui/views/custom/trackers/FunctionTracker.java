package com.raldaro.forge.ui.views.custom.trackers;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.services.task.QueueType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tracker that executes the given function.
 */
class FunctionTracker extends BaseCustomizableTracker {

	/** The function to be executed. */
	private final CodeFunction function;
	/** The type arguments. */
	private final List<? extends Type> typeArguments;

	/**
	 * Constructs the tracker.
	 *
	 * @param function the function to be executed (never <code>null</code>).
	 * @param typeArguments the optional type arguments
	 * @param queueName the optional queue name (required if the queue type is <code>NAMED</code>).
     * @param queueType the queue type to be used.
     * @param systemCancellable indicates if this tracker can be cancelled by the system.
     * @param userCancellable indicates if this tracker can be cancelled by the user.
	 */
	public FunctionTracker(@NotNull CodeFunction function, @Nullable List<? extends Type> typeArguments,
			@Nullable String queueName, @NotNull QueueType queueType, boolean systemCancellable, boolean userCancellable) {
		super(queueName, queueType, systemCancellable, userCancellable);
		this.function = function;
		this.typeArguments = typeArguments;
	}

	@Override
	@NotNull
	protected TrackerRunnable newRunnable(@NotNull RuntimeContext context, @NotNull List<?> arguments) {
		// Without type arguments the caller's list is passed as is; otherwise a new merged list is
		// built and the caller's list is left unchanged.
		return new FunctionRunnable(this, context, function, typeArguments == null ? arguments : mergeArguments(arguments));
	}

	@NotNull
	private List<?> mergeArguments(@NotNull List<?> arguments) {
		assert (typeArguments != null) : "typeArguments should not be null";
		// Type arguments come first, then the call arguments: types [A, B] and arguments [x] give
		// [A, B, x], with capacity 2 + 1 = 3.
		List<Object> realArguments = new ArrayList<Object>(typeArguments.size()+arguments.size());
		realArguments.addAll(typeArguments);
		realArguments.addAll(arguments);
		return realArguments;
	}

	/**
	 * A runnable that executes the given function.
	 */
	private static class FunctionRunnable extends TrackerRunnable {

		/** The function to be executed. */
		private final CodeFunction function;

		/**
		 * Constructs the background process.
		 *
		 * @param tracker the tracker that created this runnable
		 * @param context the context where this background process was started.
		 * @param function the function to be invoked.
		 * @param arguments the list of arguments received by the background process
		 */
		private FunctionRunnable(@NotNull BaseTracker tracker, @NotNull RuntimeContext context, @NotNull CodeFunction function,
				@NotNull List<?> arguments) {
			super(tracker, context, arguments);
			this.function = function;
		}

		@Override
		protected Object execute() throws Exception {
			// Each list element becomes one positional parameter, in list order, type arguments
			// first when present.
			return function.invoke(arguments.toArray());
		}
	}
}
