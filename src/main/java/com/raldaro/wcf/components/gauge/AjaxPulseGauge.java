/*
 * Renders a pulse gauge whose page markup is a placeholder image plus a script that creates a
 * PulseGauge. The arrow image and an optional history graph are served as separate fragments.
 * renderComponent records a digest of the component inputs, and isChanged reports a change when
 * that digest differs or when the frozen time range has moved. The graph fragment caches its
 * encoded bytes in this delegate and re-encodes only when the request stamp or the requested size
 * changes; the encoding is PNG or GIF depending on the client and the secure flag.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxPulseGauge extends BaseAjaxDelegate<PulseGaugeComponent> {
    private static final Log LOG = LogFactory.getLog(AjaxPulseGauge.class);
    /**
     * The encoded graph image data.
     */
    private byte[] graphBytes;
    /**
     * The stamp parameter of the request that last encoded the graph.
     */
    private String lastGraphStamp;
    /**
     * Digest of the component inputs.
     */
    private byte[] inputsHash;

    public AjaxPulseGauge(PulseGaugeComponent viewComponent, Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        // The digest is taken before evaluation, so isChanged compares later digests with the
        // inputs used for this render even if the render stops early below.
        updateInputsHash();
        PulseGaugeImage pulseGaugeImage;
        try {
            pulseGaugeImage = viewComponent.getPulseGaugeImage(renderContext);
            if (pulseGaugeImage == null) {
                // A null image renders the null renderer and writes no placeholder or script.
                outputNullRenderer(renderContext, false);
                return;
            }
        } catch (RuntimeValueException e) {
            outputErrorRenderer(renderContext, e, false);
            return;
        }

        ConfigDataObject config = getConfiguration();
        if (config != null) {
            viewComponent.setPropertiesFromConfig(renderContext, config);

            if (viewComponent.showHistory) {
                // The graph is built only when history is shown; renderGraph likewise writes
                // nothing otherwise.
                viewComponent.getGraph(renderContext);
            }

            writeImage(renderContext);
            renderContext.getScriptOut().append("new PulseGauge('");
            // The script targets the element with the guid plus "_componentBody" rather than the
            // placeholder image, which gets no id.
            renderContext.getScriptOut().append(getGuid()).append("_componentBody").append("', ");
            renderContext.getScriptOut().append(String.valueOf(pulseGaugeImage.getPulseWidth())).append(", ");
            renderContext.getScriptOut().append(String.valueOf(pulseGaugeImage.getPulseHeight())).append(", '");
            renderContext.getScriptOut().append(getPath()).append("', ");
            renderContext.getScriptOut().append(String.valueOf(viewComponent.showHistory)).append(", ");
            renderContext.getScriptOut().append(String.valueOf(pulseGaugeImage.isHorizontal())).append(", ");
            renderContext.getScriptOut().append(String.valueOf(renderContext.isPrintFmt())).append(", ");
            renderContext.getScriptOut().append(String.valueOf(renderContext.isReadOnly())).append(", ");
            renderContext.getScriptOut().append(String.valueOf(renderContext.isSecure())).append(", ");
            // The trailing arguments are the current speed as a number, then the direction quoted
            // as a string.
            renderContext.getScriptOut().append(String.valueOf(pulseGaugeImage.getCurrentSpeed())).append(", '");
            renderContext.getScriptOut().append(viewComponent.pulseGaugeImage.getDirection()).append("');\n");
        }
    }

    @RenderPart("arrow")
    public void renderArrow(@NotNull FragmentContext fragmentContext) throws IOException {
        // Streams the bytes of the component's current pulse image as PNG on every request,
        // without caching in this delegate.
        fragmentContext.renderBinary("image/png", viewComponent.pulseGaugeImage.getImageBytes());
    }

    @RenderPart("graph")
    public void renderGraph(@NotNull FragmentContext fragmentContext) throws IOException {
        if (viewComponent.showHistory) {
            Dimension size = ComponentUtils.parseSizeParameters(fragmentContext, viewComponent);
            String stamp = fragmentContext.getParameter("stamp");
            // PNG is used if the user agent supports it or the request is not secure; only a
            // secure request from an agent without PNG support gets GIF.
            boolean png = fragmentContext.getUserAgent().supports(UserAgent.Feature.png) || !fragmentContext.isSecure();

            // For example, two requests with stamp "7" and the same size encode once; a third with
            // stamp "8" or another size encodes again.
            if (stamp == null || !stamp.equals(lastGraphStamp) || !size.equals(viewComponent.graph.getSize())) {
                viewComponent.prepareGraphForRender(fragmentContext, size);
                if (png) {
                    encodeGraph(ComponentUtils.getPNGEncoder());
                } else {
                    encodeGraph(JCEncodeComponent.GIF);
                }
                // Recorded after encoding, so the next request with the same stamp and size reuses
                // graphBytes.
                lastGraphStamp = stamp;
            }
            try {
                if (png) {
                    fragmentContext.renderBinary("image/png", graphBytes);
                } else {
                    fragmentContext.renderBinary("image/gif", graphBytes);
                }
            } catch (IOException ioe) {
                // On failure only a log entry is written; no fallback markup is produced.
                LOG.error("Error rendering pulsegauge history as fragment", ioe);
            }
        }
    }


    private void writeImage(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        // Uses the same attribute scheme as the cylinder placeholder: the style stays open until
        // an action branch or the final quote closes it.
        out.append("<img src=\"");
        out.append(renderContext.getContextPath()).append("/images/transparent.png").append("\"");
        out.append(" style=\"display: block;");
        if (viewComponent.isActionDefined("selection")) {
            out.append(" cursor: pointer;\"").append(" onclick=\"");
            getActionScriptHandler(ActionScriptHandler.Type.normal, "selection").render(out);
        }
        if (viewComponent.isActionDefined("dwell")) {
            out.append("\" onmouseover=\"");
            getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell").render(out);
        }
        out.append("\"/>");
    }

    /**
     * Encodes the graph using the specified encoding.  The encoded graph is stored in the {@link #graphBytes} field.
     *
     * @param encoding graph encoding
     * @throws IOException if an I/O error occurs
     */
    private void encodeGraph(@NotNull JCEncodeComponent.Encoding encoding) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // An EncoderException is only logged, so graphBytes then holds whatever reached the
            // stream before the failure.
            viewComponent.graph.encodeWithExceptions(encoding, os);
        } catch (EncoderException ee) {
            LOG.warn("Error encoding time plot in pulse gauge", ee);
        }

        graphBytes = os.toByteArray();
    }

    @Override
    protected boolean isChanged(@NotNull RenderContext renderContext) throws IOException {
        if (isInputsHashChanged()) {
            return true;
        }
        // Both the range the component last used and the one in the current context are frozen
        // against the same context before they are compared.
        SpecificTimeRange lastSTR = viewComponent.getSpecificTimeRange();
        lastSTR = TimeRangeUtils.freeze(lastSTR, renderContext);
        SpecificTimeRange newSTR = TimeRangeUtils.getSpecificTimeRange(renderContext);
        newSTR = TimeRangeUtils.freeze(newSTR, renderContext);
        return !lastSTR.equals(newSTR);
    }

    private void updateInputsHash() {
        inputsHash = viewComponent.computeInputsDigest();
    }

    private boolean isInputsHashChanged() {
        // The stored digest is compared by content with a freshly computed one.
        return inputsHash == null || !Arrays.equals(viewComponent.computeInputsDigest(), inputsHash);
    }
}
