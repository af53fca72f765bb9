/*
 * Renders a cylinder gauge in two steps. renderComponent writes a transparent placeholder image
 * sized to the cylinder's preferred size, plus a script that creates a CircularGauge for it.
 * renderDefaultPart later serves the cylinder itself as PNG bytes. The encoded bytes are cached in
 * the view component's gaugeBytes field, which the full render clears so that the next fragment
 * request encodes afresh. The fragment step also re-encodes when asked for a forced background or
 * when the requested size differs from the cylinder's current size.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxCylinder extends BaseAjaxDelegate<CylinderComponent> {
    /**
     * Common logger.
     */
    private static final Log LOG = LogFactory.getLog(AjaxCylinder.class);

    public AjaxCylinder(CylinderComponent viewComponent, Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        // Dropping the cached image here makes the next default fragment encode the cylinder again
        // instead of serving bytes from an earlier render.
        viewComponent.gaugeBytes = null;
        Writer out = renderContext.getOut();
        String display;
        try {
            display = viewComponent.getCylinder(renderContext);
        } catch (RuntimeValueException e) {
            DataRenderer errorRenderer = RendererManager.getErrorRenderer(renderContext, null, false);
            errorRenderer.renderHTML(renderContext, out, e);
            LOG.error(e);
            return;
        }
        ConfigDataObject config = getConfiguration();
        // Without a configuration nothing at all is written, not even the placeholder.
        if (config != null) {
            String guid = getGuid();
            Dimension preferredSize = viewComponent.cylinder.getPreferredSize();
            String width = String.valueOf(preferredSize.width);
            String height = String.valueOf(preferredSize.height);

            // The style attribute is left open here. Each action branch closes it with its own
            // quote before opening its event attribute, and the final quote closes whichever
            // attribute was opened last; with no actions, the final quote closes the style itself.
            out.append("<img id=\"").append(guid).append("\" src=\"");
            out.append(renderContext.getContextPath()).append("/images/transparent.png").append("\" width=\"").append(width).append("\" height=\"");
            out.append(height).append("\" alt=\"").append(display).append("\" title=\"").append(display).append("\" style=\"display: block;");
            if (viewComponent.isActionDefined("selection")) {
                out.append(" cursor: pointer;\" onclick=\"");
                getActionScriptHandler(ActionScriptHandler.Type.normal, "selection").render(out);
            }
            if (viewComponent.isActionDefined("dwell")) {
                out.append("\" onmouseover=\"");
                getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell").render(out);
            }
            out.append("\"/>");

            // Script arguments are the element id, the component path and the pixel size, then the
            // print, read-only and secure flags as true/false literals.
            renderContext.getScriptOut().append("new CircularGauge('").append(guid).append("', '");
            renderContext.getScriptOut().append(getPath()).append("', ").append(width).append(", ").append(height).append(", ");
            renderContext.getScriptOut().append(String.valueOf(renderContext.isPrintFmt())).append(", ");
            renderContext.getScriptOut().append(String.valueOf(renderContext.isReadOnly())).append(", ");
            renderContext.getScriptOut().append(String.valueOf(renderContext.isSecure())).append(");\n");
        }
    }

    @RenderPart("default")
    public void renderDefaultPart(@NotNull FragmentContext fragmentContext) throws IOException {
        boolean reEncode = false;
        // Any value BooleanUtils reads as true, such as "true", "on" or "yes", switches on the
        // opaque background; a missing parameter leaves the cylinder as it is.
        boolean forceBackground = BooleanUtils.toBoolean(fragmentContext.getParameter("forceBackground"));
        if (forceBackground) {
            // Black is passed as the fallback to getEffectiveBackgroundColor.
            viewComponent.cylinder.setBackground(viewComponent.getEffectiveBackgroundColor(fragmentContext, Color.black));
            viewComponent.cylinder.setOpaque(true);
            reEncode = true;
        }
        // A size change updates both the size and the preferred size, so later full renders size
        // the placeholder to match.
        Dimension size = ComponentUtils.parseSizeParameters(fragmentContext, viewComponent);
        if (!size.equals(viewComponent.cylinder.getSize())) {
            viewComponent.cylinder.setSize(size);
            viewComponent.cylinder.setPreferredSize(size);
            reEncode = true;
        }
        // Bytes are reused only when they are cached and neither branch above asked for a
        // re-encode.
        if (viewComponent.gaugeBytes == null || reEncode) {
            viewComponent.gaugeBytes = encode();
        }
        // encode returns null on failure, so a message is written as HTML instead of an image.
        if (viewComponent.gaugeBytes == null) {
            fragmentContext.getOut().append("<h2>CircularGauge could not be rendered</h2>");
            return;
        }
        try {
            fragmentContext.renderBinary("image/png", viewComponent.gaugeBytes);
        } catch (IOException ioe) {
            LOG.error("Error rendering circulargauge image as fragment", ioe);
            fragmentContext.getOut().append("<h2>CircularGauge could not be rendered</h2>");
        }
    }

    /**
     * Encode the cylinder and return the png output as a byte[].
     *
     * @return byte[] containing the image data, or null when the encoder fails
     */
    private byte[] encode() {
        // Closing a ByteArrayOutputStream has no effect, so toByteArray after the finally block
        // still returns everything written; on either exception, null is returned before that
        // point.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            viewComponent.cylinder.encode(ComponentUtils.getPNGEncoder(), bytes);
        } catch (EncoderException e) {
            LOG.error("failed to encode cylinder", e);
            return null;
        } catch (IOException e) {
            LOG.error("failed to encode cylinder", e);
            return null;
        } finally {
            try {
                bytes.flush();
            } catch (IOException ignore) {
            }
            IOUtils.closeQuietly(bytes);
        }
        return bytes.toByteArray();
    }
}
