package com.raldaro.forge.ui.views.custom.trackers;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.datasupport.progress.ProgressTracker;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.module.trackers.ClosureTrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.CustomTrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.FunctionTrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinitionVisitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A utility class that creates {@link ProgressTracker} instances using the given {@link TrackerDefinition}.
 */
public class TrackerFactory {

	private static final Log LOG = LogFactory.getLog(TrackerFactory.class);

	/**
	 * The visitor holds no state, so one instance serves all calls.
	 */
	private static final Visitor VISITOR = new Visitor();

	private TrackerFactory() {
	}

	/**
	 * Builds the tracker based on the given definition. If a tracker cannot be created (for example, the function that creates the tracker fails or is missing), the method returns
	 * <code>null</code>.
	 *
	 * @param definition the definition to be used to build the tracker
	 * @return the tracker instance (or <code>null</code> if one cannot be created).
	 */
	@Nullable
	public static ProgressTracker buildTracker(@NotNull TrackerDefinition definition) {
		return definition.accept(VISITOR);
	}

	/**
	 * The internal visitor class that builds the {@link ProgressTracker} instances.
	 */
	private static class Visitor implements TrackerDefinitionVisitor<ProgressTracker> {

		public ProgressTracker visit(@NotNull ClosureTrackerDefinition definition) {
			// Closure trackers need no function at build time; the closure is the first start
			// argument.
			return new ClosureTracker(definition.getQueueName(), definition.getQueueType(), definition.isSystemCancellable(), definition.isUserCancellable());
		}

		public ProgressTracker visit(@NotNull CustomTrackerDefinition definition) {
			final CodeFunction function = definition.getFunction();
			if (function != null) {
				try {
					// Only InvocationException is turned into null; a result that is not a
					// ProgressTracker throws ClassCastException to the caller.
					return (ProgressTracker) function.invoke(new Object[0]);
				}
				catch (InvocationException e) {
					// The failure is logged with the function's path and null is returned, as
					// buildTracker documents.
					LOG.warn("Error in function that creates the tracker: " + function.getResolvablePath(), e);
					return null;
				}
			}
			else {
				return null;
			}
		}

		public ProgressTracker visit(@NotNull FunctionTrackerDefinition definition) {
			final CodeFunction function = definition.getFunction();
			// A definition without a function yields null, so callers of buildTracker must handle
			// null.
			return function == null ? null : new FunctionTracker(function, definition.getTypeArguments(), definition.getQueueName(), definition.getQueueType(),
					definition.isSystemCancellable(), definition.isUserCancellable());
		}
	}
}
