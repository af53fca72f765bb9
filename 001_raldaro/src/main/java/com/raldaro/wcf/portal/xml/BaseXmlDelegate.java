package com.raldaro.wcf.portal.xml;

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
import com.raldaro.wcf.core.component.XmlContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Shared CSV rendering flow. It checks the view, checks permission, waits for progress, checks for
 * data and then calls renderComponent. Each failure writes a single-cell record and returns
 * instead of throwing.
 */
public abstract class BaseXmlDelegate<T extends ViewComponent> implements XmlDelegate {

    private static final Log LOG = LogFactory.getLog(BaseXmlDelegate.class);

    protected final T viewComponent;

    /** Set to <code>true</code> while the component's element is open. */
    private boolean componentOpen;

    protected BaseXmlDelegate(T viewComponent) {
        this.viewComponent = viewComponent;
    }

    /**
     * Called only when the view exists, the user is allowed, progress has finished without an
     * exception and data is available.
     */
    protected abstract void renderComponent(@NotNull XmlContext xmlContext) throws IOException;

    @Override
    public void render(@NotNull XmlContext xmlContext) throws IOException {
        Locale locale = xmlContext.getLocale();

        View view = viewComponent.getView();
        if (view == null) {
            String msg = Constants.I18N.getString(
                locale, "viewNotFound", new Object[] {viewComponent.getViewId()});
            outputErrorRenderer(xmlContext, msg);
            return;
        }

        if (!view.isAllowed(xmlContext.getUser(), xmlContext.getUserModuleName())) {
            String msg = Constants.I18N.getString(locale, "invalidRolesForRenderingView");
            outputErrorRenderer(xmlContext, msg);
            return;
        }

        // Check if we are waiting for progress to complete
        Thread thread = Thread.currentThread();
        ProgressInfo progressInfo = viewComponent.getProgressInfo();
        ProgressTracker tracker = progressInfo.getProgressTracker(xmlContext);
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
                tracker = progressInfo.getProgressTracker(xmlContext);
            }
        }

        // Check if we caught an exception while polling
        Exception progressException = progressInfo.getException();
        // An exception captured while polling is reported with the long form of the error
        // renderer.
        if (progressException != null) {
            outputErrorRenderer(xmlContext, progressException, false);
            return;
        }

        // Check if data is available
        try {
            if (!viewComponent.isDataAvailable(xmlContext)) {
                outputNullRenderer(xmlContext, false);
                return;
            }
        } catch (DataException rve) {
            // Output the exception message
            outputErrorRenderer(xmlContext, rve, false);
            return;
        }

        // Render component
        try {
            // Only RuntimeException is caught here. An IOException from the subclass reaches the
            // caller.
            renderComponent(xmlContext);
            renderComponentEnd(xmlContext);
        } catch (RuntimeException e) {
            String displayName = view.getDisplayName(locale);
            LOG.error("Error rendering view: " + displayName + ": " + e.getMessage());
            LOG.debug("", e); // Only output stack trace to debug

            // Output an error
            String msg = Constants.I18N.getString(locale, "errorRenderingView",
                new Object[] {displayName});
            outputErrorRenderer(xmlContext, msg);
        }
    }

    /**
     * The renderer gets a null message and supplies its own text. The exception is only logged,
     * and the output is never truncated.
     */
    protected void outputErrorRenderer(@NotNull XmlContext xmlContext, Exception exception, boolean useShort) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(xmlContext, useShort);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeMessage(xmlContext, errorRenderer.getRenderedText(
                xmlContext, null, config));
        LOG.warn("Error rendering component", exception);
    }

    /**
     * Writes a localized message as a single cell and logs nothing.
     */
    private void outputErrorRenderer(
        @NotNull XmlContext xmlContext, @NotNull String message) throws IOException {
        ErrorRenderer errorRenderer = viewComponent.getErrorRenderer(xmlContext, false);
        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeMessage(xmlContext, errorRenderer.getRenderedText(
            xmlContext, message, config));
    }

    /**
     * Writes the component's no-data text as one untruncated cell.
     */
    protected void outputNullRenderer(@NotNull XmlContext xmlContext, boolean useShort) throws IOException {

        NullRenderer nullRenderer = viewComponent.getNullRenderer(xmlContext, useShort);

        RenderConfig config = new RenderConfigImpl().truncateText(false);
        writeMessage(xmlContext, nullRenderer.getRenderedText(
            xmlContext, null, config));
    }


    /**
     * Writes a message as an element of its own.
     *
     * @param xmlContext The context of the export.
     * @param message The message written.
     *
     * @throws IOException An error occurred writing the message.
     */
    protected static void writeMessage(@NotNull XmlContext xmlContext, String message) throws IOException {
        xmlContext.getOut().append("<message>").append(StringEscapeUtils.escapeXml(message)).append("</message>");
    }

    /**
     * Opens the object element of the component, typed by the component type of its view, like the object elements of the data
     * written inside it.
     *
     * @param xmlContext The context of the export.
     *
     * @throws IOException An error occurred writing the element.
     */
    protected void renderComponentStart(@NotNull XmlContext xmlContext) throws IOException {
        Writer out = xmlContext.getOut();
        View view = viewComponent.getView();
        out.append("<object type=\"");
        StringEscapeUtils.escapeXml(out, view != null ? view.getComponentId() : String.valueOf(viewComponent.getViewId()));
        out.append("\" id=\"");
        StringEscapeUtils.escapeXml(out, viewComponent.getId());
        out.append("\" label=\"");
        StringEscapeUtils.escapeXml(out, viewComponent.getTitleText(xmlContext));
        out.append("\">\n");
        componentOpen = true;
    }

    /**
     * Closes the object element opened last: a row or group the delegate wrote, or a nested component element.
     *
     * @param xmlContext The context of the export.
     *
     * @throws IOException An error occurred writing the element.
     */
    protected void renderElementEnd(@NotNull XmlContext xmlContext) throws IOException {
        xmlContext.getOut().append("</object>\n");
    }

    /**
     * Closes the component's element, once, when it is still open.
     *
     * @param xmlContext The context of the export.
     *
     * @throws IOException An error occurred writing the element.
     */
    protected void renderComponentEnd(@NotNull XmlContext xmlContext) throws IOException {
        if (componentOpen) {
            componentOpen = false;
            renderElementEnd(xmlContext);
        }
    }
}
