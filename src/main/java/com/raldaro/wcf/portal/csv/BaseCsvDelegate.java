/*
 * Base for delegates that write a view component as CSV records. render runs its checks in a fixed
 * order: the view exists, the user is allowed, any pending progress has finished, no exception
 * came from progress, and data is available. Each failed check writes one single-field record from
 * the component's error or null renderer and returns. Only when all pass does it call the
 * subclass's renderComponent, so subclasses supply just that step.
 */
package com.raldaro.wcf.portal.csv;

import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.ProgressInfo;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.CsvContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public abstract class BaseCsvDelegate<T extends ViewComponent> implements CsvDelegate {

    private static final Log LOG = LogFactory.getLog(BaseCsvDelegate.class);

    protected final T viewComponent;

    protected BaseCsvDelegate(T viewComponent) {
        this.viewComponent = viewComponent;
    }

    /**
     * Called only after every check in render has passed; it writes its own records to csvContext.
     */
    protected abstract void renderComponent(@NotNull CsvContext csvContext) throws IOException;

    @Override
    public void render(@NotNull CsvContext csvContext) throws IOException {
        Locale locale = csvContext.getLocale();

        View view = viewComponent.getView();
        // A missing view gives a viewNotFound message that carries the view id, since no display
        // name is available.
        if (view == null) {
            String msg = Constants.I18N.getString(
                locale, "viewNotFound", new Object[] {viewComponent.getViewId()});
            outputErrorRenderer(csvContext, msg);
            return;
        }

        // The role check uses both the user and the user module name from the context.
        if (!view.isAllowed(csvContext.getUser(), csvContext.getUserModuleName())) {
            String msg = Constants.I18N.getString(locale, "invalidRolesForRenderingView");
            outputErrorRenderer(csvContext, msg);
            return;
        }

        // Check if we are waiting for progress to complete
        Thread thread = Thread.currentThread();
        ProgressInfo progressInfo = viewComponent.getProgressInfo();
        // A null tracker means no progress is pending, so the loop below is skipped entirely.
        ProgressTracker tracker = progressInfo.getProgressTracker(csvContext);
        // wait() requires holding the monitor of the current thread. The loop blocks until
        // getProgressTracker returns null, waking after each polling interval in seconds (for
        // example, 2 becomes 2000 ms). An interrupt ends the wait with an InterruptedIOException.
        synchronized (thread) {
            while (tracker != null) {
                try {
                    thread.wait(tracker.getPollingInterval() * 1000L);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again before throwing so that callers still see the interrupt.
                    thread.interrupt();
                    InterruptedIOException iioe = new InterruptedIOException("Interrupted while waiting for progress");
                    iioe.initCause(e);
                    throw iioe;
                }
                // Reset the timestamp on each iteration of progress polling
                progressInfo.resetTimestamp();
                // Check again if we are still tracking
                tracker = progressInfo.getProgressTracker(csvContext);
            }
        }

        // Check if we caught an exception while polling
        Exception progressException = progressInfo.getException();
        // The progress exception is shown in the long form (useShort false) and is also logged at
        // warn level.
        if (progressException != null) {
            outputErrorRenderer(csvContext, progressException, false);
            return;
        }

        // Check if data is available
        try {
            // A false answer writes the null renderer's record; a DataException writes the error
            // renderer's record instead.
            if (!viewComponent.isDataAvailable(csvContext)) {
                outputNullRenderer(csvContext, false);
                return;
            }
        } catch (DataException rve) {
            // Output the exception message
            outputErrorRenderer(csvContext, rve, false);
            return;
        }

        // Render component
        try {
            // Only RuntimeException is caught here; an IOException from renderComponent passes to
            // the caller. Records added before the failure stay, and the error record follows
            // them.
            renderComponent(csvContext);
        } catch (RuntimeException e) {
            String displayName = view.getDisplayName(locale);
            LOG.error("Error rendering view: " + displayName + ": " + e.getMessage());
            LOG.debug("", e); // Only output stack trace to debug

            // Output an error
            String msg = Constants.I18N.getString(locale, "errorRenderingView",
                new Object[] {displayName});
            outputErrorRenderer(csvContext, msg);
        }
    }

    /**
     * The renderer gets a null message and builds its text itself; truncateText(false) keeps the
     * full text in the CSV field. Protected so subclasses can report their own exceptions the same
     * way.
     */
    protected void outputErrorRenderer(@NotNull CsvContext csvContext, Exception exception, boolean useShort) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(csvContext, useShort);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        csvContext.addRecord(Collections.singletonList(errorRenderer.getRenderedText(
                csvContext, null, config)));
        LOG.warn("Error rendering component", exception);
    }

    /**
     * Unlike the exception overload, this one always uses the long form and logs nothing.
     */
    private void outputErrorRenderer(
        @NotNull CsvContext csvContext, @NotNull String message) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(csvContext, false);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        csvContext.addRecord(Collections.singletonList(errorRenderer.getRenderedText(
            csvContext, message, config)));
    }

    protected void outputNullRenderer(@NotNull CsvContext csvContext, boolean useShort) throws IOException {

        // useShort is passed straight to the component, which picks the renderer.
        NullRenderer nullRenderer = viewComponent.getNullRenderer(csvContext, useShort);

        RenderConfig config = new RenderConfigImpl().truncateText(false);
        csvContext.addRecord(Collections.singletonList(nullRenderer.getRenderedText(
            csvContext, null, config)));
    }

}
