package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.ProgressInfo;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Shared rendering flow of the Excel, XML and feed delegates, on the model of the CSV one. It checks
 * the view, checks permission, waits for progress, checks for data and then calls renderComponent.
 * Each failure writes a single message through writeOutput and returns instead of throwing.
 *
 * @param <T> The type of the view component rendered.
 * @param <C> The context of the output.
 */
public abstract class BaseExportDelegate<T extends ViewComponent, C extends ComponentContext> {

    private static final Log LOG = LogFactory.getLog(BaseExportDelegate.class);

    protected final T viewComponent;

    protected BaseExportDelegate(T viewComponent) {
        this.viewComponent = viewComponent;
    }

    /**
     * Called only when the view exists, the user is allowed, progress has finished without an
     * exception and data is available.
     */
    protected abstract void renderComponent(@NotNull C context) throws IOException;

    /**
     * Writes a message of the flow (an error or the no-data text) in the form of the output.
     */
    protected abstract void writeOutput(@NotNull C context, String message) throws IOException;

    /**
     * Called after renderComponent returns; does nothing unless the output has something to close.
     */
    protected void renderComponentEnd(@NotNull C context) throws IOException {
    }

    public void render(@NotNull C context) throws IOException {
        Locale locale = context.getLocale();

        View view = viewComponent.getView();
        if (view == null) {
            String msg = Constants.I18N.getString(
                locale, "viewNotFound", new Object[] {viewComponent.getViewId()});
            outputErrorRenderer(context, msg);
            return;
        }

        if (!view.isAllowed(context.getUser(), context.getUserModuleName())) {
            String msg = Constants.I18N.getString(locale, "invalidRolesForRenderingView");
            outputErrorRenderer(context, msg);
            return;
        }

        // Check if we are waiting for progress to complete
        Thread thread = Thread.currentThread();
        ProgressInfo progressInfo = viewComponent.getProgressInfo();
        ProgressTracker tracker = progressInfo.getProgressTracker(context);
        // wait() requires holding the monitor of the current thread. The loop blocks until
        // getProgressTracker returns null, waking after each polling interval in seconds (for
        // example, 2 becomes 2000 ms). An interrupt ends the wait with an InterruptedIOException.
        synchronized (thread) {
            while (tracker != null) {
                try {
                    thread.wait(tracker.getPollingInterval() * 1000L);
                } catch (InterruptedException e) {
                    thread.interrupt();
                    InterruptedIOException iioe = new InterruptedIOException("Interrupted while waiting for progress");
                    iioe.initCause(e);
                    throw iioe;
                }
                // Reset the timestamp on each iteration of progress polling
                progressInfo.resetTimestamp();
                // Check again if we are still tracking
                tracker = progressInfo.getProgressTracker(context);
            }
        }

        // Check if we caught an exception while polling
        Exception progressException = progressInfo.getException();
        // An exception captured while polling is reported with the long form of the error
        // renderer.
        if (progressException != null) {
            outputErrorRenderer(context, progressException, false);
            return;
        }

        // Check if data is available
        try {
            if (!viewComponent.isDataAvailable(context)) {
                outputNullRenderer(context, false);
                return;
            }
        } catch (DataException rve) {
            // Output the exception message
            outputErrorRenderer(context, rve, false);
            return;
        }

        // Render component
        try {
            // Only RuntimeException is caught here. An IOException from the subclass reaches the
            // caller.
            renderComponent(context);
            renderComponentEnd(context);
        } catch (RuntimeException e) {
            String displayName = view.getDisplayName(locale);
            LOG.error("Error rendering view: " + displayName + ": " + e.getMessage());
            LOG.debug("", e); // Only output stack trace to debug

            // Output an error
            String msg = Constants.I18N.getString(locale, "errorRenderingView",
                new Object[] {displayName});
            outputErrorRenderer(context, msg);
        }
    }

    /**
     * The renderer gets a null message and supplies its own text. The exception is only logged,
     * and the output is never truncated.
     */
    protected void outputErrorRenderer(@NotNull C context, Exception exception, boolean useShort) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(context, useShort);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeOutput(context, errorRenderer.getRenderedText(context, null, config));
        LOG.warn("Error rendering component", exception);
    }

    /**
     * Writes a localized message and logs nothing.
     */
    private void outputErrorRenderer(@NotNull C context, @NotNull String message) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(context, false);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeOutput(context, errorRenderer.getRenderedText(context, message, config));
    }

    /**
     * Writes the component's no-data text, untruncated.
     */
    protected void outputNullRenderer(@NotNull C context, boolean useShort) throws IOException {
        NullRenderer nullRenderer = viewComponent.getNullRenderer(context, useShort);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeOutput(context, nullRenderer.getRenderedText(context, null, config));
    }
}
