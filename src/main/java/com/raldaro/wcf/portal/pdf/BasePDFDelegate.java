/*
 * Renders one view component into a PDF context, wrapping the subclass's own drawing in checks and
 * fallbacks, and supplies the border geometry that subclasses share. render checks that the view
 * exists and that the user may see it, waits out any progress tracker, then shows an error or null
 * placeholder or, when data is available, paints a background in frame mode and calls
 * renderComponent. EndOfFrameException and RuntimeException raised while drawing are logged and
 * replaced by a localized error line. renderPDFBorder clips a requested box against the frame
 * before drawing it, and delegates chain through container up to a RootPDFComponent.
 */
package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.ProgressInfo;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.Constants;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the component type a subclass draws; both fields are set once by the constructor and never
 * reassigned.
 */
public abstract class BasePDFDelegate<T extends ViewComponent> implements PDFDelegate, ChildPDFComponent {
    private static final Log LOG = LogFactory.getLog(BasePDFDelegate.class);

    public static final String DEFAULT_PDF_THEME_STYLE_NAME = "pdf-text";

    protected final T viewComponent;
    protected final ChildPDFComponent container;

    protected BasePDFDelegate(@NotNull T viewComponent, @NotNull ChildPDFComponent container) {
        this.viewComponent = viewComponent;
        this.container = container;
    }

    @Override
    @NotNull
    public RootPDFComponent getRootComponent() {
        // The walk starts at the container rather than at this delegate. lastComponent remembers
        // the last non-null link so the exception can name where the chain ended without reaching
        // a root; a null container gives a message naming null.
        ChildPDFComponent c = container;
        ChildPDFComponent lastComponent = c;
        while (c != null) {
            if (c instanceof RootPDFComponent)
                return (RootPDFComponent) c;
            lastComponent = c;
            c = c.getContainer();
        }
        throw new IllegalStateException("Illegal component found in hierarchy: " + lastComponent);
    }

    @Override
    public boolean initializePages(@NotNull PageTemplates templates, boolean topLevel) {
        // by default, don't add a page template
        return false;
    }

    /**
     * Called by render only after the view, permission, progress and data checks have passed, with
     * any background already painted.
     */
    protected abstract void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException;

    @Override
    public void render(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        Locale locale = pdfContext.getLocale();
        View view = viewComponent.getView();
        // A missing view produces a localized message carrying the view id and stops here, so
        // renderComponent never runs.
        if (view == null) {
            String msg = Constants.I18N.getString(locale, "viewNotFound", new Object[]{viewComponent.getViewId()});
            pdfContext.renderError(msg);
            pdfContext.renderNewLine();
            return;
        }

        // Permission depends on both the user and the user module name from the context.
        if (!view.isAllowed(pdfContext.getUser(), pdfContext.getUserModuleName())) {
            String msg = Constants.I18N.getString(locale, "invalidRolesForRenderingView");
            pdfContext.renderError(msg);
            pdfContext.renderNewLine();
            return;
        }

        Thread thread = Thread.currentThread();
        ProgressInfo progressInfo = viewComponent.getProgressInfo();
        ProgressTracker tracker = progressInfo.getProgressTracker(pdfContext);
        // Blocks this thread and rechecks every polling interval until no tracker is reported. An
        // interval of 5 means waits of 5000 ms, and an interrupt ends the wait with an InterruptedIOException.
        synchronized (thread) {
            // Wait until no progress tracker is reported for this component
            while (tracker != null) {
                try {
                    // The polling interval is multiplied in long arithmetic, so a large interval
                    // cannot overflow int.
                    thread.wait(tracker.getPollingInterval() * 1000L);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again before the wrapping IOException carries the original as its cause.
                    thread.interrupt();
                    InterruptedIOException iioe = new InterruptedIOException("Interrupted while waiting for progress");
                    iioe.initCause(e);
                    throw iioe;
                }
                // The timestamp is reset before the tracker is asked for again on each pass.
                progressInfo.resetTimestamp();
                tracker = progressInfo.getProgressTracker(pdfContext);
            }
        }
        // A failure recorded in the progress info is shown instead of the component and takes
        // priority over the data check.
        Exception progressException = progressInfo.getException();
        if (progressException != null) {
            outputErrorRenderer(pdfContext,progressException, false);
            return;
        }

        try {
            // No data shows the full null renderer; a DataException from the check shows the full
            // error renderer; either way nothing else is drawn.
            if (!viewComponent.isDataAvailable(pdfContext)) {
                outputNullRenderer(pdfContext, false);
                return;
            }
        } catch (DataException rve) {
            outputErrorRenderer(pdfContext, rve, false);
            return;
        }

        try {
            // Backgrounds are painted only when drawing into frames, never in flow mode.
            if (!pdfContext.isRenderingFlow()) {
                Background background = viewComponent.getBackground(pdfContext);
                if (background != null)
                    paintBackgroundPDF(pdfContext, background);
            }
            renderComponent(pdfContext);
        } catch (EndOfFrameException eofe) {
            String displayName = view.getDisplayName(locale);
            LOG.error("Error rendering view: " + displayName + ": " + eofe.getMessage());
            LOG.debug("", eofe);
            String msg = Constants.I18N.getString(locale, "viewDoesNotFitPDF", new Object[]{displayName});
            pdfContext.renderError(msg);
            pdfContext.renderNewLine();
        } catch (RuntimeException e) {
            String displayName = view.getDisplayName(locale);
            LOG.error("Error rendering view: " + displayName + ": " + e.getMessage());
            LOG.debug("", e);
            String msg = Constants.I18N.getString(locale, "errorRenderingView", new Object[]{displayName});
            pdfContext.renderError(msg);
            pdfContext.renderNewLine();
        }
    }

    @Override
    public ChildPDFComponent getContainer() {
        return container;
    }

    /**
     * Evaluates to 128, so a colour is applied only when its alpha is 129 or more; exactly half
     * opacity is skipped.
     */
    private static final int FITY_PERCENT_ALPHA = (int) (256 * 0.5d);

    protected void paintBackgroundPDF(@NotNull RenderPDFContext pdfContext, @NotNull Background background)
            throws IOException {
        JCFrame frame = pdfContext.getPDFCurrentFrame();

        Color bg_colour = background.getColor();
        if (bg_colour != null && bg_colour.getAlpha() > FITY_PERCENT_ALPHA) {
            frame.setColor(bg_colour);
        }

        String url = background.getUrl();
        if (url != null) {
            // An image that fails to load comes back null and is simply not drawn; the paste uses
            // a clone of the frame size at the frame origin.
            Image bg_img = CustomURLHandler.loadImageUrl(pdfContext, url);
            if (bg_img != null) {
                JCUnit.Dimension dim = (JCUnit.Dimension) frame.getSize()
                        .clone();
                frame.pasteImage(bg_img, dim, new JCUnit.Point());
            }
        }
    }

    @Override
    public void renderPDFBorder(RenderPDFContext renderContext, JCFrame targetFrame, JCUnit.Point origin,
                                JCUnit.Dimension size) {
        JCDrawStyle border = PDFRenderUtils.generateBorderStyle(renderContext, true);

        // The border is clipped twice: first the clip mask, or a full-frame extent from a zero
        // origin when there is none, against the frame bounds, then against the requested origin
        // and size.
        JCUnit.Margins extent = targetFrame.getClipMask();
        if (extent != null) {
            extent = constrainExtent(extent, new JCUnit.Point(), targetFrame.getSize());
        } else {
            extent = new JCUnit.Margins(JCUnit.POINTS);
            setMarginDimensions(extent, targetFrame.getSize());
        }
        extent = constrainExtent(extent, origin, size);

        JCUnit.Point point = extractMarginOrigin(extent);
        JCUnit.Dimension dim = extractMarginDimensions(extent);
        targetFrame.drawRectangle(border, point, dim);
    }

    /**
     * Margins are used here as a box: left and top hold the position, right and bottom hold width
     * and height.
     */
    protected JCUnit.Point extractMarginOrigin(JCUnit.Margins extent) {
        return new JCUnit.Point(extent.units, extent.left, extent.top);
    }

    protected JCUnit.Dimension extractMarginDimensions(JCUnit.Margins extent) {
        return new JCUnit.Dimension(extent.units, extent.right, extent.bottom);
    }

    protected void setMarginDimensions(JCUnit.Margins extent, JCUnit.Dimension size) {
        extent.setRight(size.getWidth());
        extent.setBottom(size.getHeight());
    }

    private static final JCUnit.Measure ZERO = new JCUnit.Measure(JCUnit.POINTS);

    /**
     * Intersects a box held in Margins with the box given by origin and size. Example: source left
     * 10 with width 100, origin x 20, size width 50 gives delta_x -10, so left becomes 20 and
     * width 90, then clamps to 50. With source left 30 instead, delta_x is 10, the size width
     * drops to 40 and the result's width is clamped to 40. Height follows the same steps with top.
     */
    protected JCUnit.Margins constrainExtent(JCUnit.Margins source, JCUnit.Point origin, JCUnit.Dimension size) {
        JCUnit.Margins trimmed = (JCUnit.Margins) source.clone();

        JCUnit.Measure width = size.getWidth();
        JCUnit.Measure height = size.getHeight();
        JCUnit.Measure delta_x = source.getLeft();
        delta_x.subtract(origin.getX());
        if (delta_x.lessThan(ZERO)) {
            trimmed.setLeft(origin.getX());
            JCUnit.Measure right = trimmed.getRight();
            right.add(delta_x);
            trimmed.setRight(right);
        } else {
            width.subtract(delta_x);
        }

        JCUnit.Measure delta_y = source.getTop();
        delta_y.subtract(origin.getY());
        if (delta_y.lessThan(ZERO)) {
            trimmed.setTop(origin.getY());
            JCUnit.Measure bottom = trimmed.getBottom();
            bottom.add(delta_y);
            trimmed.setBottom(bottom);
        } else {
            height.subtract(delta_y);
        }
        if (width.lessThan(trimmed.getRight())) {
            trimmed.setRight(width);
        }
        if (height.lessThan(trimmed.getBottom())) {
            trimmed.setBottom(height);
        }

        return trimmed;
    }

    /**
     * The defaults are no table of contents, the title "ToC" and no title page; subclasses
     * override these as needed.
     */
    @Override
    public boolean hasTableOfContents() {
        return false;
    }

    @Override
    @NotNull
    public String getTableOfContentsTitle(RenderPDFContext pdfContext) {
        return "ToC";
    }

    @Override
    @Nullable
    public ViewComponent getTitlePageView(RenderPDFContext pdfContext) {
        return null;
    }

    /**
     * useShort is passed to the component's error renderer choice; the exception may be null and
     * is logged at debug against the component id after the error and a new line are drawn.
     */
    public void outputErrorRenderer(@NotNull RenderPDFContext pdfContext, @Nullable Exception exception, boolean useShort) throws IOException {
        ErrorRenderer er = viewComponent.getErrorRenderer(pdfContext, useShort);
        er.renderPDF(pdfContext, exception);
        pdfContext.renderNewLine();
        LOG.debug("Error rendering " + viewComponent.getId(), exception);
    }

    /**
     * The null renderer is always given a null exception.
     */
    public void outputNullRenderer(@NotNull RenderPDFContext pdfContext, boolean useShort) throws IOException {
        NullRenderer nr = viewComponent.getNullRenderer(pdfContext, useShort);
        nr.renderPDF(pdfContext, null);
        pdfContext.renderNewLine();
    }

    /**
     * By default a delegate asks for the current orientation.
     */
    @Override
    @NotNull
    public ReportEnums.Orientation getOrientation() {
        return ReportEnums.Orientation.current;
    }
}
