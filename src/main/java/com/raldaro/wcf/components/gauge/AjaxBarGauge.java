/*
 * Renders a bar gauge as HTML columns plus a script call that builds a client-side BarGauge
 * object, and serves each bar's PNG image through the "bar" fragment part. Per-bar state lives in
 * gaugeConfigs, a list kept parallel to the configured "bars" list. renderComponent fills it on
 * the first render, or after viewChanged has cleared it, and only refreshes it on later renders.
 * renderBarImage then looks a bar up by its position in that list. The painter is chosen by
 * loadConfiguration from the "barType" setting; it scales values for the script and draws the bar
 * images.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxBarGauge extends BaseAjaxDelegate<BarGauge> {

   private static final Log LOG = LogFactory.getLog(AjaxBarGauge.class);
   /**
    * True only when "barType" is "linear". It picks the painter class and lets renderBar raise the
    * maximum to a value above it.
    */
   private boolean linear;
   /**
    * Kept across configuration reloads and replaced only when its class no longer matches the bar
    * type.
    */
   private BarPainter painter;
   /**
    * Holds one entry per configured bar, in the same order. The loop index in renderComponent and
    * the "bar" request parameter in renderBarImage both index into this list.
    */
   private final List<BarGaugeConfig> gaugeConfigs = new ArrayList<BarGaugeConfig>();

   public AjaxBarGauge(final BarGauge wcfComponent,
                       final Container container) {
      super(wcfComponent, container);
      // Sets the painter before any render, because renderComponent and createBarImage use it
      // without a null check.
      loadConfiguration();
   }

   @Override
   public void viewChanged(@NotNull ViewEvent event) {
      super.viewChanged(event);
      // Emptying the list makes the next renderComponent take the loadGaugeConfigs path, which
      // rebuilds the entries from the current "bars" list.
      gaugeConfigs.clear();
      loadConfiguration();
   }

   @Override
   protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
      final String guid = getGuid();
      final ConfigDataObject config = getConfiguration();
      final List<ConfigDataObject> bars = config.getList("bars");
      final NullRendererReference nullRef = (NullRendererReference) config.get("nullRenderer");
      final NullRenderer nullRenderer;
      if (nullRef == null) {
         nullRenderer = RendererManager.getNullRenderer(renderContext, null, true, false);
      } else {
         nullRenderer = nullRef.getRenderer(renderContext);
      }

      final Writer scriptOut = renderContext.getScriptOut();
      // Opens the script call with these arguments in order: the body element id, the path, the
      // linear flag, whether "labelPosition" is "top", and the linesAtTop and linesAtBottom
      // values. It then opens an array that the loop fills with one object per bar. The (Object)
      // casts select String.valueOf(Object), so an unset value is written as null.
      scriptOut.append("new BarGauge('").
            append(guid).append("_componentBody").append("', '").append(path).append("', ").
            append(String.valueOf(linear)).append(", ").append(String.valueOf("top".equals(config.getEnumValue("labelPosition")))).append(", ").
            append(String.valueOf((Object) config.get("linesAtTop"))).append(", ").append(String.valueOf((Object) config.get("linesAtBottom"))).append(", [");

      final Writer out = renderContext.getOut();
      // Board lines are rendered before the board div is opened.
      painter.renderBoardLines(renderContext, viewComponent);

      out.append("<div></div><div class=\"board\" id=\"").append(guid).append("\">");
      // Both actions stay null when there is no view or flow; isIdSelectable then returns false,
      // so no bar or marker becomes clickable.
      Action barSelection = null;
      Action markerSelection = null;
      final View view = viewComponent.getView();
      if (null != view) {
         final Flow flow = view.getFlow();
         if (null != flow) {
            barSelection = flow.getAction("barSelection");
            markerSelection = flow.getAction("markerSelection");
         }
      }
      // An empty list means a first render or a render after viewChanged. Otherwise each existing
      // entry is refreshed from the bar config it stored, not from the current "bars" list.
      if (gaugeConfigs.isEmpty()) {
         loadGaugeConfigs(renderContext, config);
      } else {
         updateGaugeConfigs(renderContext, config);
      }
      Iterator<ConfigDataObject> it = bars.iterator();
      int i = 0;
      while (it.hasNext()) {
         final ConfigDataObject bar = it.next();
         // Assumes gaugeConfigs has an entry at every position of "bars"; both lists are walked in
         // the same order.
         final BarGaugeConfig gaugeConfig = gaugeConfigs.get(i);
         if (gaugeConfig.isLoaded()) {
            // Puts the bar's metric into the context under "metric" before the bar renders. It is
            // not removed afterwards, so the value from the last loaded bar stays in the context.
            renderContext.getContext().put("metric", gaugeConfig.getMetric());
            renderBar(renderContext, bar, barSelection, markerSelection, nullRenderer, gaugeConfig, i);
         } else {
            // output null gauge data object
            scriptOut.append("{}");
            out.append("<div class=\"column\" style=\"text-align: center;\">");
            // With no exception the bar renders as the null renderer's output; with one, the error
            // renderer is shown instead.
            final Exception exception = gaugeConfig.getException(renderContext);
            if (exception == null) {
               nullRenderer.renderHTML(renderContext, out, null);
            } else {
               outputErrorRenderer(renderContext, exception, true);
            }
            out.append("</div>");
         }
         // Writes the separator only between entries, so the script array has no trailing comma.
         if (it.hasNext()) {
            scriptOut.append(", ");
         }
         i++;
      }
      scriptOut.append("]);\n");

      out.append("</div>");
   }

   /**
    * Adds each new entry before loading it, so positions stay aligned with "bars" even when a bar
    * fails to load.
    */
   private void loadGaugeConfigs(final ComponentContext componentContext, final ConfigDataObject config) {
      final String colorMode = config.getEnumValue("barColorMode");
      final List<ConfigDataObject> bars = config.getList("bars");
      for (final ConfigDataObject bar : bars) {
         final BarGaugeConfig gaugeConfig = new BarGaugeConfig();
         gaugeConfigs.add(gaugeConfig);
         updateGaugeConfig(componentContext, gaugeConfig, bar, colorMode);
      }
      fillColorsFromPalette(componentContext, config);
   }

   private void updateGaugeConfigs(final ComponentContext componentContext, final ConfigDataObject config) {
      final String colorMode = config.getEnumValue("barColorMode");
      for (final BarGaugeConfig gaugeConfig : gaugeConfigs) {
         updateGaugeConfig(componentContext, gaugeConfig, gaugeConfig.getBarConfig(), colorMode);
      }
      fillColorsFromPalette(componentContext, config);
   }

   /**
    * Works in two passes over the loaded bars. The first collects their explicit colors; the
    * second gives each bar with no color the next palette color not yet taken.
    */
   private void fillColorsFromPalette(final ComponentContext componentContext, final ConfigDataObject config) {

      final Set<Color> colorSet = new HashSet<Color>();

      for (final BarGaugeConfig gaugeConfig : gaugeConfigs) {
         if (gaugeConfig.isLoaded()) {
            final Color color = gaugeConfig.getColor();
            if (color != null) {
               colorSet.add(color);
            }
         }
      }
      // Example with bar A set to red, bars B and C unset, and the palette red, blue, green. With
      // themeColorsSame false, B skips red and gets blue, the index moves to 2, and C gets green.
      // With themeColorsSame true, neither the set nor the index changes, so B and C both get
      // blue.
      final boolean themeColorsSame = config.getBoolean("themeColorsSame");
      int currentPaletteIndex = 0;
      for (final BarGaugeConfig gaugeConfig : gaugeConfigs) {
         if (gaugeConfig.isLoaded()) {
            Color color = gaugeConfig.getColor();
            if (color == null) {
               color = gaugeConfig.getPaletteColor(currentPaletteIndex);
               // colorSet never holds null, so a null palette result ends this loop; the null is
               // then handled further down.
               while (colorSet.contains(color)) {
                  ++currentPaletteIndex;
                  color = gaugeConfig.getPaletteColor(currentPaletteIndex);
               }
               if (!themeColorsSame) {
                  colorSet.add(color);
                  ++currentPaletteIndex;
               }
            }
            // Falls back to the config's own color lookup when the palette gave no color.
            if (color == null) {
               color = gaugeConfig.getColor(componentContext, null);
            }
            gaugeConfig.setColor(color);
         }
      }
   }

   /**
    * Sets a color only when loadConfig succeeds. An explicit "color" takes precedence over the
    * colorMode lookup; if evaluating it fails, the bar turns red and a warning is logged.
    */
   private static void updateGaugeConfig(final ComponentContext componentContext, final BarGaugeConfig gaugeConfig, final ConfigDataObject bar, final String colorMode) {
      if (gaugeConfig.loadConfig(componentContext, bar)) {
         Color color;
         if (bar.isSet("color")) {
            try {
               color = PropertyAccessor.getColor(componentContext, bar, "color");
            } catch (final RuntimeValueException e) {
               color = Color.RED;
               LOG.warn("Error getting color property", e);
            }
         }
         else {
            color = gaugeConfig.doColorLookup(componentContext, colorMode);
         }
         gaugeConfig.setColor(color);
      }
   }

   /**
    * Normalizes the value range and baseline, writes the script object {v, m, b:[bmin,bmax]} with
    * painter-scaled numbers, and writes the bar's HTML column.
    */
   private void renderBar(final RenderContext renderContext, final ConfigDataObject bar, final Action barSelection, final Action markerSelection, @NotNull final NullRenderer nullRenderer, final BarGaugeConfig gaugeConfig, final int index) throws IOException {
      final String contextPath = renderContext.getContextPath();
      final Writer scriptOut = renderContext.getScriptOut();
      final Writer out = renderContext.getOut();

      final double v = gaugeConfig.getValue();
      Number tmp;
      // A missing min counts as 0. A missing max also becomes 0, which the next check then
      // replaces.
      double min = (tmp = gaugeConfig.getMin()) == null ? 0 : tmp.doubleValue();
      double max = (tmp = gaugeConfig.getMax()) == null ? 0 : tmp.doubleValue();
      // A max of 0 becomes the current value, or 100 when the value is also 0. For example, v=40
      // gives max=40.
      if (max == 0) {
         max = v != 0 ? v : 100;
      }
      final SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);
      double bmin = 0, bmax = 0;
      try {
         // Both baseline ends start from baselineMin, so a failing baselineMax leaves a zero-width
         // baseline at bmin. If baselineMin fails, both ends stay 0 until clamping.
         bmin = bmax = getBaselineProperty(renderContext, bar, "baselineMin", timeRange, gaugeConfig);
      } catch (RuntimeValueException e) {
         LOG.warn("Error evaluating property: baselineMin", e);
      }
      try {
         bmax = getBaselineProperty(renderContext, bar, "baselineMax", timeRange, gaugeConfig);
      } catch (RuntimeValueException e) {
         LOG.warn("Error evaluating property: baselineMax", e);
      }
      String marker = null;
      try {
         marker = PropertyAccessor.getImageUrl(renderContext, bar, "marker");
         if (marker != null) {
            marker = CustomURLHandler.checkAndProcessIfNeeded(renderContext, marker);
         }
      } catch (RuntimeValueException e) {
         LOG.warn("Error evaluating property: marker", e);
      }

      final String barId = bar.getString("id");
      // Log messages identify a bar without an id by its position.
      final String warnId = barId != null ? barId : String.valueOf(index);

      if (v < min) {
         LOG.warn(LogUtils.addViewAndUserToMessage("Bar '" + warnId + "': the curent value (" + v + ") is less than the minimum (" + min + "), setting the minimum to the current value"));
         min = v;
      }
      // Only linear bars have max raised to the value. When v equals min (after min was lowered),
      // max becomes 100 if min is 0, otherwise min+|min|: min=v=5 gives 10, and min=v=-5 gives 0.
      if (linear && v > max) {
         if (v != min) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Bar '" + warnId + "': the curent value (" + v + ") is greater than the maximum (" + max + "), setting the maximum to the current value"));
            max = v;
         } else {
            final double t = min == 0 ? 100 : min + Math.abs(min);
            LOG.warn(LogUtils.addViewAndUserToMessage("Bar '" + warnId + "': the curent value (" + v + ") is greater than the maximum (" + max + "), setting the maximum to " + t));
            max = t;
         }
      }
      // Uses the same formula to keep the range from being zero-width before scaleFactor. For
      // example, min=max=20 gives max=40.
      if (max == min) {
         max = min == 0 ? 100 : min + Math.abs(min);
         LOG.warn(LogUtils.addViewAndUserToMessage("Bar '" + warnId + "': the maximum is equal to the minimum (" + min + "), setting it to " + max));
      }
      // Clamps the baseline in a fixed order: bmin up to min, then bmax down to max, then bmax up
      // to bmin. For a range of 0..100, a baseline of -10..150 becomes 0..100.
      if (bmin < min) {
         LOG.warn(LogUtils.addViewAndUserToMessage("Bar '" + warnId + "': the base line minimum (" + bmin + ") is less than the minimum (" + min + "), setting it to the minimum"));
         bmin = min;
      }
      if (bmax > max) {
         LOG.warn(LogUtils.addViewAndUserToMessage("Bar '" + warnId + "': the base line maximum (" + bmax + ") is greater than the maximum (" + max + "), setting it to the maximum"));
         bmax = max;
      }
      if (bmax < bmin) {
         LOG.warn(LogUtils.addViewAndUserToMessage("Bar '" + warnId + "': the base line maximum (" + bmax + ") is less than the baseline minimum (" + bmin + "), setting it to the minimum"));
         bmax = bmin;
      }

      // The factor is computed once from the final range and reused for the value and both
      // baseline ends, so all three share one scale.
      final double f = painter.scaleFactor(min, max);
      // The marker URL is escaped for a JavaScript string literal; no marker is written as an
      // empty string.
      scriptOut.append("{v:").append(String.valueOf(painter.scale(v, min, f)))
            .append(",m:'").append(marker == null ? "" : StringEscapeUtils.escapeJavaScript(marker))
            .append("',b:[").append(String.valueOf(painter.scale(bmin, min, f))).append(",").append(String.valueOf(painter.scale(bmax, min, f))).append("]}");

      ActionScriptHandler ah = null;
      boolean selectableBar = false;
      boolean selectableMarker = false;
      // Bars without an id are never selectable. A single handler is shared by marker and bar,
      // with the bar id as its "bar" parameter.
      if (barId != null) {
         selectableBar = isIdSelectable(barSelection, barId);
         selectableMarker = isIdSelectable(markerSelection, barId);
         if (selectableBar || selectableMarker) {
            ah = getActionScriptHandler(ActionScriptHandler.Type.normal);
            ah.setParameter("bar", barId);
         }
      }

      // Each img class attribute is left open, so an inline style and onclick can be inserted
      // before the closing quote.
      out.append("<div class=\"column\"><img src=\"").append(contextPath).append("/images/transparent.png\" alt=\"\" class=\"marker");
      if (selectableMarker) {
         out.append("\" style=\"cursor: pointer\" onclick=\"");
         // "_action" is set just before each render, so the marker and bar onclick handlers carry
         // different action names from the same handler object.
         ah.setParameter("_action", "markerSelection");
         ah.render(out);
      }
      out.append("\"/><img src=\"").append(contextPath).append("/images/transparent.png\" alt=\"\" class=\"bar");
      if (selectableBar) {
         out.append("\" style=\"cursor: pointer\" onclick=\"");
         ah.setParameter("_action", "barSelection");
         ah.render(out);
      }
      out.append("\"/><div class=\"range\"><div class=\"high\"></div><div class=\"middle\"></div><div class=\"low\"></div></div><div class=\"valueTag\">&nbsp;</div><div class=\"barLabel\">");
      // With no "label" set, the label comes from the metric data point's property name.
      renderLabel(renderContext, bar, gaugeConfig.getMetricDataPoint(), nullRenderer);
      out.append("</div>");

      final List<ConfigDataObject> adts = bar.getList("additional");
      if (adts != null) {
         renderAdditionalTable(renderContext, adts, nullRenderer);
      }

      out.append("</div>");
   }

   /**
    * A plain Number setting is used directly. Otherwise the named value is read from the bar's
    * current data over the time range and converted to double.
    */
   private static double getBaselineProperty(final ComponentContext componentContext, final ConfigDataObject bar, final String name, final SpecificTimeRange timeRange, final BarGaugeConfig gaugeConfig) throws RuntimeValueException {
      final Object value = PropertyAccessor.get(componentContext, bar, name);
      if (value instanceof Number) {
         return ((Number) value).doubleValue();
      }
      return ConversionUtils.convertToDouble(gaugeConfig.getCurrent().get(name, timeRange));
   }

   /**
    * An id is selectable when the action exists and its reaction either is not a
    * ChooseValueReaction or has a case keyed by that id.
    */
   private static boolean isIdSelectable(final Action action, final String id) {
      final Reaction reaction;
      return action != null && (!((reaction = action.getReaction()) instanceof ChooseValueReaction) || ((ChooseValueReaction) reaction).getCases().containsKey(id));
   }

   /**
    * Writes one row per entry. A RuntimeValue is evaluated to a data point and any other object is
    * wrapped in a SimpleDataPoint; the value cell shows the error first, then the null renderer,
    * then the value.
    */
   private void renderAdditionalTable(final RenderContext renderContext, final List<ConfigDataObject> adts, @NotNull final NullRenderer nullRenderer) throws IOException {
      final Writer out = renderContext.getOut();
      out.append("<table class=\"additional\">");
      for (final ConfigDataObject adt : adts) {
         final Object v = adt.get("value");
         final DataPoint dp;
         if (v instanceof RuntimeValue) {
            final RuntimeValue rv = (RuntimeValue) v;
            dp = rv.getDataPoint(renderContext);
         } else {
            dp = new SimpleDataPoint(v);
         }
         out.append("<tr><td class=\"adtLabel\">");
         renderLabel(renderContext, adt, dp, nullRenderer);
         out.append("</td><td class=\"adtValue\">");
         if (dp.getException() != null) {
            outputErrorRenderer(renderContext, dp.getException(), true);
         } else {
            if (dp.isNull()) {
               nullRenderer.renderHTML(renderContext, out, null);
            } else {
               dp.renderHTML(renderContext, out);
            }
         }
         out.append("</td></tr>");
      }
      out.append("</table>");
   }

   /**
    * Label precedence: with no label, the results property name (HTML-escaped) or the null
    * renderer output; a RuntimeValue is evaluated; any other object goes through the renderer
    * registered for its type.
    */
   private void renderLabel(final RenderContext renderContext, final ConfigDataObject config, final DataPoint valueDataPoint, final NullRenderer nullRenderer) throws IOException {
      final Writer out = renderContext.getOut();
      final Object l = config.get("label");
      if (l == null) {
         final Property p = valueDataPoint.getResultsProperty(-1);
         if (p != null) {
            out.append(StringEscapeUtils.escapeHtml(p.getName(renderContext.getLocale())));
         } else {
            nullRenderer.renderHTML(renderContext, out, null);
         }
      } else if (l instanceof RuntimeValue) {
         renderDataPoint(renderContext, ((RuntimeValue) l).getDataPoint(renderContext), "label");
      } else {
         RendererManager.getRenderer(l, renderContext).renderHTML(renderContext, out, l);
      }
   }

   /**
    * On an evaluation error, logs the error and writes a localized error message. Otherwise
    * renders the value with its unit and the fragment object cache.
    */
   private void renderDataPoint(final RenderContext renderContext, final DataPoint dp, final String property) throws IOException {
      final Writer out = renderContext.getOut();
      final RuntimeValueException rvException = dp.getException();
      if (rvException != null) {
         LOG.warn("Error evaluating property: " + property, rvException);
         out.append("<span class=\"errorMessage\">").append(Constants.I18N.getHtmlString(renderContext.getLocale(), "configEvalFailed")).append("</span>");
      } else {
         final RenderConfig renderConfig = new RenderConfigImpl();
         renderConfig.renderUnit(true);
         renderConfig.fragmentObjectCache(getFragmentObjectCache(renderContext));
         dp.renderHTML(renderContext, out, renderConfig);
      }
   }

   /**
    * Reads "bar" as a list index, "height" capped at MAX_IMAGE_SIZE, and "value" as a fraction. A
    * non-numeric parameter throws NumberFormatException, and an index with no entry from an
    * earlier render throws IndexOutOfBoundsException.
    */
   @RenderPart("bar")
   public void renderBarImage(final FragmentContext fragmentContext) throws IOException {

      final Color bg = fragmentContext.getTheme().get("wcf.gauge.bar", "/theme/style[@name=\"bar-background\"]").getColor("color");

      final int index = Integer.parseInt(fragmentContext.getParameter("bar"));
      final int height = Math.min(Integer.parseInt(fragmentContext.getParameter("height")), ComponentUtils.MAX_IMAGE_SIZE);
      final double value = Double.parseDouble(fragmentContext.getParameter("value"));

      final BarGaugeConfig gaugeConfig = gaugeConfigs.get(index);
      final Color fg = gaugeConfig.getColor();

      // Gives the number of rows above the filled part. For example, height 200 and value 0.25
      // give 200-50=150.
      final int v = (height - (int) Math.round(height * value));

      // Bars are always 20 pixels wide, with white as the value color.
      final byte[] bytes = createBarImage(v, 20, height, bg, fg, Color.WHITE);

      fragmentContext.renderBinary("image/png", bytes);
   }

   private byte[] createBarImage(final int value, final int width, final int height, final Color bg, final Color fg, final Color vc) throws IOException {
      // Builds a 4-entry palette: index 0 is white, then bg, fg and vc. The final 0 passed to
      // IndexColorModel marks index 0 as transparent, so any pixel the painter leaves at its
      // initial zero stays transparent in the PNG.
      final byte[] r = new byte[]{(byte) 255, (byte) bg.getRed(), (byte) fg.getRed(), (byte) vc.getRed()};
      final byte[] g = new byte[]{(byte) 255, (byte) bg.getGreen(), (byte) fg.getGreen(), (byte) vc.getGreen()};
      final byte[] b = new byte[]{(byte) 255, (byte) bg.getBlue(), (byte) fg.getBlue(), (byte) vc.getBlue()};
      final IndexColorModel cm = new IndexColorModel(2, 4, r, g, b, 0);
      final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
      final Graphics gc = image.createGraphics();
      painter.paintBar(gc, value, width, height, bg, fg, vc);
      final ByteArrayOutputStream os = new ByteArrayOutputStream();
      ImageIO.write(image, "png", os);
      return os.toByteArray();
   }

   /**
    * Recreates the painter only when the bar type no longer matches its class.
    */
   private void loadConfiguration() {
      linear = "linear".equals(getConfiguration().getEnumValue("barType"));
      if (linear) {
         if (!(painter instanceof LinearBarPainter)) {
            painter = new LinearBarPainter();
         }
      } else if (!(painter instanceof NonLinearBarPainter)) {
         painter = new NonLinearBarPainter();
      }
   }
}
