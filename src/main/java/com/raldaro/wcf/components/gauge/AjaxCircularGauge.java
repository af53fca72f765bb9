/*
 * Renders a circular gauge as a placeholder img tag plus a script call that creates a client-side
 * CircularGauge; the real PNG is served by the "default" fragment part. The encoded bytes are
 * cached in the view component's gaugeBytes. renderComponent clears that cache on every render, so
 * the next fragment request encodes again. The fragment part also re-encodes when the background
 * is forced or the requested size differs from the gauge's preferred size.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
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

public class AjaxCircularGauge extends BaseAjaxDelegate<CircularGaugeComponent> {

   private static final Log LOG = LogFactory.getLog(AjaxCircularGauge.class);

   public AjaxCircularGauge(final CircularGaugeComponent viewComponent, final Container container) {
      super(viewComponent, container);
   }

   @Override
   protected void renderComponent(@NotNull final RenderContext renderContext) throws IOException {
      // Clears the cached image so the next fragment request encodes it again.
      viewComponent.gaugeBytes = null;
      final String display = viewComponent.getGaugeDisplay(renderContext);
      final ConfigDataObject config = getConfiguration();
      if (config != null) {
         final String guid = getGuid();
         final Dimension preferredSize = viewComponent.circularGauge.getPreferredSize();
         final String width = String.valueOf(preferredSize.width);
         final String height = String.valueOf(preferredSize.height);
         final Writer out = renderContext.getOut();
         // The display text goes into alt and, only when no dwell action is defined, into title as
         // well.
         out.append("<img id=\"").append(guid).append("\" src=\"").append(renderContext.getContextPath()).append("/images/transparent.png").append("\" width=\"").append(width).append("\" height=\"").append(height).append("\" alt=\"").append(display);
         if (!viewComponent.isActionDefined("dwell")) {
            out.append("\" title=\"").append(display);
         }
         // Each branch closes the previous attribute with a quote and opens the next one; the
         // final append closes the last attribute and the tag.
         out.append("\" style=\"display: block;");
         if (viewComponent.isActionDefined("selection")) {
            out.append(" cursor: pointer;").append("\" onclick=\"");
            getActionScriptHandler(ActionScriptHandler.Type.normal, "selection").render(out);
         }
         if (viewComponent.isActionDefined("dwell")) {
            out.append("\" onmouseover=\"");
            getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell").render(out);
         }
         out.append("\"/>");
         // Arguments in order: element id, path, width, height, and the print, read-only and
         // secure flags.
         renderContext.getScriptOut().append("new CircularGauge('").
                                            append(guid).
                                            append("', '").
                                            append(getPath()).
                                            append("', ").
                                            append(width).
                                            append(", ").
                                            append(height).
                                            append(", ").
                                            append(String.valueOf(renderContext.isPrintFmt())).
                                            append(", ").
                                            append(String.valueOf(renderContext.isReadOnly())).
                                            append(", ").
                                            append(String.valueOf(renderContext.isSecure())).
                                            append(");\n");
      }
   }

   @RenderPart("default")
   public void renderDefaultPart(@NotNull final FragmentContext fragmentContext) throws IOException {
      boolean reEncode = false;
      // When forced, the gauge background becomes the component's effective background color, with
      // black as the default.
      boolean forceBackground = BooleanUtils.toBoolean(fragmentContext.getParameter("forceBackground"));
      if (forceBackground) {
         viewComponent.circularGauge.setBackground(viewComponent.getEffectiveBackgroundColor(fragmentContext, Color.black));
         reEncode = true;
      }

      // A size that differs from the current preferred size resizes the gauge and requires a new
      // encoding.
      Dimension size = ComponentUtils.parseSizeParameters(fragmentContext, viewComponent);
      if (!size.equals(viewComponent.circularGauge.getPreferredSize())) {
         viewComponent.circularGauge.setSize(size);
         viewComponent.circularGauge.setPreferredSize(size);
         reEncode = true;
      }

      if (viewComponent.gaugeBytes == null || reEncode) {
         viewComponent.gaugeBytes = encode();
      }
      // Still null here means encoding failed, so an HTML message is written instead of the image.
      if (viewComponent.gaugeBytes == null) {
         fragmentContext.getOut().append("<h2>CircularGauge could not be rendered</h2>");
         return;
      }

      try {
         fragmentContext.renderBinary("image/png", viewComponent.gaugeBytes);
      }
      catch (IOException ioe) {
         LOG.error("Error rendering circulargauge image as fragment", ioe);
         fragmentContext.getOut().append("<h2>CircularGauge could not be rendered</h2>");
      }
   }

   /**
    * Returns PNG bytes, or null after logging an EncoderException or IOException. Flushing and
    * closing a ByteArrayOutputStream leave its buffer readable, so toByteArray still works
    * afterwards.
    */
   private byte[] encode() {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         viewComponent.circularGauge.encode(ComponentUtils.getPNGEncoder(), bytes);
      } catch (EncoderException e) {
         LOG.error("failed to encode cylinder", e);
         return null;
      } catch (IOException e) {
         LOG.error("failed to encode cylinder", e);
         return null;
      } finally {
         try {
            bytes.flush();
         } catch (IOException e) {
            // ignored
         }
         IOUtils.closeQuietly(bytes);
      }
      return bytes.toByteArray();
   }
}
