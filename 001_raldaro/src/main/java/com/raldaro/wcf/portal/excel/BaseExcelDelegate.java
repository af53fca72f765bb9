package com.raldaro.wcf.portal.excel;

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
import com.raldaro.wcf.core.component.ExcelContext;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Shared CSV rendering flow. It checks the view, checks permission, waits for progress, checks for
 * data and then calls renderComponent. Each failure writes a single-cell record and returns
 * instead of throwing.
 */
public abstract class BaseExcelDelegate<T extends ViewComponent> implements ExcelDelegate {

    private static final Log LOG = LogFactory.getLog(BaseExcelDelegate.class);

    protected final T viewComponent;

    protected BaseExcelDelegate(T viewComponent) {
        this.viewComponent = viewComponent;
    }

    /**
     * Called only when the view exists, the user is allowed, progress has finished without an
     * exception and data is available.
     */
    protected abstract void renderComponent(@NotNull ExcelContext excelContext) throws IOException;

    @Override
    public void render(@NotNull ExcelContext excelContext) throws IOException {
        Locale locale = excelContext.getLocale();

        View view = viewComponent.getView();
        if (view == null) {
            String msg = Constants.I18N.getString(
                locale, "viewNotFound", new Object[] {viewComponent.getViewId()});
            outputErrorRenderer(excelContext, msg);
            return;
        }

        if (!view.isAllowed(excelContext.getUser(), excelContext.getUserModuleName())) {
            String msg = Constants.I18N.getString(locale, "invalidRolesForRenderingView");
            outputErrorRenderer(excelContext, msg);
            return;
        }

        // Check if we are waiting for progress to complete
        Thread thread = Thread.currentThread();
        ProgressInfo progressInfo = viewComponent.getProgressInfo();
        ProgressTracker tracker = progressInfo.getProgressTracker(excelContext);
        // wait() requires holding the monitor of the current thread. The loop blocks until
        // getProgressTracker returns null, waking after each polling interval in seconds (for
        // example, 2 becomes 2000 ms). Interrupts do not end the loop.
        synchronized (thread) {
            while (tracker != null) {
                try {
                    thread.wait(tracker.getPollingInterval() * 1000L);
                } catch (InterruptedException ignore) {
                    // ignore
                }
                // Reset the timestamp on each iteration of progress polling
                progressInfo.resetTimestamp();
                // Check again if we are still tracking
                tracker = progressInfo.getProgressTracker(excelContext);
            }
        }

        // Check if we caught an exception while polling
        Exception progressException = progressInfo.getException();
        // An exception captured while polling is reported with the long form of the error
        // renderer.
        if (progressException != null) {
            outputErrorRenderer(excelContext, progressException, false);
            return;
        }

        // Check if data is available
        try {
            if (!viewComponent.isDataAvailable(excelContext)) {
                outputNullRenderer(excelContext, false);
                return;
            }
        } catch (DataException rve) {
            // Output the exception message
            outputErrorRenderer(excelContext, rve, false);
            return;
        }

        // Render component
        try {
            // Only RuntimeException is caught here. An IOException from the subclass reaches the
            // caller.
            renderComponent(excelContext);
        } catch (RuntimeException e) {
            String displayName = view.getDisplayName(locale);
            LOG.error("Error rendering view: " + displayName + ": " + e.getMessage());
            LOG.debug("", e); // Only output stack trace to debug

            // Output an error
            String msg = Constants.I18N.getString(locale, "errorRenderingView",
                new Object[] {displayName});
            outputErrorRenderer(excelContext, msg);
        }
    }

    /**
     * The renderer gets a null message and supplies its own text. The exception is only logged,
     * and the output is never truncated.
     */
    protected void outputErrorRenderer(@NotNull ExcelContext excelContext, Exception exception, boolean useShort) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(excelContext, useShort);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeMessage(excelContext, errorRenderer.getRenderedText(
                excelContext, null, config));
        LOG.warn("Error rendering component", exception);
    }

    /**
     * Writes a localized message as a single cell and logs nothing.
     */
    private void outputErrorRenderer(
        @NotNull ExcelContext excelContext, @NotNull String message) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(excelContext, false);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeMessage(excelContext, errorRenderer.getRenderedText(
            excelContext, message, config));
    }

    /**
     * Writes the component's no-data text as one untruncated cell.
     */
    protected void outputNullRenderer(@NotNull ExcelContext excelContext, boolean useShort) throws IOException {

        NullRenderer nullRenderer = viewComponent.getNullRenderer(excelContext, useShort);

        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeMessage(excelContext, nullRenderer.getRenderedText(
            excelContext, null, config));
    }


    /**
     * Writes a message in a row of its own.
     *
     * @param excelContext The context of the export.
     * @param message The message written.
     */
    protected static void writeMessage(@NotNull ExcelContext excelContext, String message) {
        excelContext.addCell(message);
        excelContext.endRow();
    }
}
