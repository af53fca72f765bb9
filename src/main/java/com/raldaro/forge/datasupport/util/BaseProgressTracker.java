package com.raldaro.forge.datasupport.util;

import com.raldaro.forge.datasupport.progress.ProgressTracker;
import org.jetbrains.annotations.Nullable;

/**
 * A progress tracker that tells its listeners when the process has started ("started"), and
 * how it ended: "finished" with its result, "failed" with the error, or "cancelled".
 */
public abstract class BaseProgressTracker extends BaseEventEmitter implements ProgressTracker {
    protected void emitStarted() {
        emitEvent("started");
    }

    protected void emitCancelled() {
        emitEvent("cancelled");
    }

    protected void emitFailed(@Nullable Throwable exception) {
        emitEvent("failed", exception);
    }

    protected void emitFinished(@Nullable Object data) {
        emitEvent("finished", data);
    }
}
