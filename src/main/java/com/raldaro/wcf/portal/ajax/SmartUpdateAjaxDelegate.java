package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.util.digest.DigestRenderContext;

import java.io.IOException;
import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

/**
 * A smart update optimized delegate. It renders into a {@link DigestRenderContext} and skips
 * re-rendering when the checksum of the output has not changed. To configure this delegate,
 * override the method {@code shouldRenderCollapsed()}.
 */
public abstract class SmartUpdateAjaxDelegate<T extends ViewComponent> extends BaseAjaxDelegate<T> {
    /**
     * Checksum of the last digest render. Null means there is nothing to compare against, so
     * isChanged reports a change.
     */
    private byte[] checksum;
    /**
     * Output captured by isChanged. The next renderImpl emits it once and then clears it.
     */
    private String renderedHTML;
    private String renderedScript;
    private String renderedStyles;

    protected SmartUpdateAjaxDelegate(@NotNull final T viewComponent, @NotNull final Container container) {
        super(viewComponent, container);
    }

    @Override
    public void onRenderDataNotReady() {
        // Dropping the checksum forces the next isChanged to report a change.
        checksum = null;
        super.onRenderDataNotReady();
    }

    @Override
	protected boolean isChanged(@NotNull final RenderContext renderContext) throws IOException {
        // A collapsed component that is not rendered while collapsed never counts as changed.
        if (viewComponent.isCollapsed() && !shouldRenderCollapsed()) {
            return false; // Not visible
        }
        if (checksum == null) {
            return true; // We really have nothing, so we have to render
        }
        final DigestRenderContext drc = new DigestRenderContext(renderContext);
        super.renderImpl(drc); // Must not call renderImpl since that would go through the caching again
        final byte[] cs = drc.getChecksum();
        // A null checksum from the digest never matches, so it counts as a change.
        if (cs != null && MessageDigest.isEqual(cs, checksum)) {
            return false; // We have rendered this content earlier, so we will not do it again.
        }
        // We have rendered it now, so lets save it for later
        checksum = cs;
        renderedHTML = drc.getOut().toString();
        renderedScript = drc.getScriptOut().toString();
        renderedStyles = drc.getStylesOut().toString();
        return true;
    }


    @Override
	protected void renderImpl(@NotNull final RenderContext renderContext) throws IOException {
        if (PERFORMANCE_SERVICE.maximizeBrowserPerformance()) {
            final String html;
            final String script;
            final String styles;
            if (renderedHTML == null) { // On the first pass we actually render the stuff so as to generate a checksum for later use
                final DigestRenderContext drc = new DigestRenderContext(renderContext);
                super.renderImpl(drc);
                checksum = drc.getChecksum();
                html = drc.getOut().toString();
                script = drc.getScriptOut().toString();
                styles = drc.getStylesOut().toString();
            }
            else { // On subsequent passes we use the cached data
                html = renderedHTML;
                script = renderedScript;
                styles = renderedStyles;
                // The cache is cleared after one use, so the next pass renders fresh output.
                renderedStyles = null;
                renderedScript = null;
                renderedHTML = null;
            }
            renderContext.getOut().append(html);
            renderContext.getScriptOut().append(script);
            renderContext.getStylesOut().append(styles);
        }
        else {
            // With no checksum, isChanged reports every visible render as changed, so caching by
            // digest is effectively off in this mode.
            checksum = null;
            if (renderedHTML == null) { // Nothing cached, render directly
                super.renderImpl(renderContext);
            }
            else { // On subsequent passes we use the cached data
                renderContext.getOut().append(renderedHTML);
                renderContext.getScriptOut().append(renderedScript);
                renderContext.getStylesOut().append(renderedStyles);
                renderedStyles = null;
                renderedScript = null;
                renderedHTML = null;
            }
        }
    }
}
