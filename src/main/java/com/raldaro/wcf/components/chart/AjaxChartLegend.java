/*
 * Renders a chart's external legend as an HTML table with a client-side script hook, and serves
 * each legend symbol image and truncated-text tooltip as separate fragment requests.
 * renderComponent draws only when the chart reports its external legend ready, then clears that
 * flag; otherwise it forgets the remembered items. renderTable stores the legend's item groups in
 * renderedLegendItems, which renderTooltip later reads, so tooltips resolve against the groups of
 * the latest table render. Each symbol cell points at the "image" part with group and item
 * parameters, which renderImage parses and passes through encodeLegendSymbol and encodeSymbol to
 * draw one item and encode it as PNG or GIF.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.jclass.chart.JCChartEnumMappings;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.util.JCTypeConverter;
import com.raldaro.wcf.jclass.util.legend.JCLegend;
import com.raldaro.wcf.jclass.util.legend.JCLegendItem;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxChartLegend extends BaseAjaxDelegate<ChartLegendComponent> {

  private static final Log LOG = LogFactory.getLog(AjaxChartLegend.class);

  // rendered legend items for tooltip usage
  private List<List<JCLegendItem>> renderedLegendItems = null;

  public AjaxChartLegend(ChartLegendComponent viewComponent, Container container) {
    super(viewComponent, container);
  }

  @Override
  protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
    final AbstractBaseChart chart = viewComponent.getChart();

    // this can be improved by reusing the external legend - and not re-render it every time
    if (chart != null && chart.isExternalLegendReadyToRender()) {
      renderTable(renderContext);
      renderScripts(renderContext);

      // Resetting the flag means the next render pass without a fresh legend takes the else
      // branch, drops renderedLegendItems and writes nothing, so later tooltip requests produce no
      // output.
      chart.setExternalLegendReadyToRender(false);
    } else {
      renderedLegendItems = null;
    }
  }

  /**
   * Builds the whole table in one buffer and writes it once; the bgcolor attribute is added only
   * when the legend is opaque and has a background colour.
   */
  protected void renderTable(RenderContext renderContext) throws IOException {
    JCLegend legend = viewComponent.getLegend();
    Writer out = renderContext.getOut();
    StringBuffer html = new StringBuffer(256);
    Color background = legend.getBackground();
    boolean fOpaque = legend.isOpaque();
    String bgColor = "";
    if (fOpaque && background != null) {
      // For example Color(255, 8, 0) yields bgcolor="#ff0800", because getHexString pads 8 to
      // "08".
      bgColor = " bgcolor=\"#" +
        getHexString(background.getRed()) +
        getHexString(background.getGreen()) +
        getHexString(background.getBlue()) + "\"";
    }
    boolean vertical = (legend.getOrientation() == JCLegend.VERTICAL);
    List<List<JCLegendItem>> groups = legend.getLegendItems();
    renderedLegendItems = groups;
    int numRows = legend.getNumRows();
    int numColumns = legend.getNumColumns();

    // The table id is the same guid that renderScripts passes to LegendComponent, which is what
    // ties the script object to this table.
    html.append("<table style=\"border: hidden\"")
      .append(bgColor)
      .append(" id=\"").append(getGuid()).append("\"")
      .append("><tbody>");

    for (int i = 0; i < numRows; i++) {
      html.append("<tr class=\"").append("wcf-table-body-row ").append("\"")
        .append(" row-index=\"").append(i).append("\"")
        .append(">");
      for (int j = 0; j < numColumns; j++) {
        // Vertical legends put one group per column and step items down the rows; horizontal ones
        // put one group per row, so in a vertical legend row 2, column 1 renders item 2 of group
        // 1.
        int groupIndex = (vertical) ? j : i;
        int itemIndex = (vertical) ? i : j;
        renderCell(renderContext, html, groups, groupIndex, itemIndex, legend);
      }
      html.append("</tr>");
    }
    html.append("</tbody></table>");
    out.write(html.toString());
  }

  protected void renderScripts(RenderContext renderContext) throws IOException {
    Writer scriptOut = renderContext.getScriptOut();
    // Emits one constructor call per render, carrying the table's guid and this component's path.
    scriptOut.append("new LegendComponent('").append(getGuid()).append("', '").append(getPath()).append("');\n");
  }

  /**
   * Each legend item takes two table columns, a symbol cell and a text cell; an item index past
   * the end of its group yields an empty two-column cell so shorter groups keep the grid aligned.
   * dvIndex and seriesIndex are always written as -1 here.
   */
  protected void renderCell(RenderContext renderContext, StringBuffer html, List<?> groups, int groupIndex, int itemIndex,
                  JCLegend legend) {
    List<?> group = (List<?>) groups.get(groupIndex);
    if (itemIndex < group.size()) {
      JCLegendItem legendItem = (JCLegendItem) group.get(itemIndex);
      int dvIndex = -1;
      int seriesIndex = -1;
      boolean exemptFromDwellSelect = false;
      // Envelope items never receive selection or dwell attributes, whatever actions are defined.
      if (legendItem.itemInfo instanceof JCEnvelope) {
        // Selection and/or Dwell disabled for envelopes.
        exemptFromDwellSelect = true;
      }
      Dimension symbolDim = legendItem.symbolDim;
      // A symbol cell is written only when both symbol dimensions are positive, which also keeps
      // renderImage from being asked for an empty image.
      boolean fSymbol = (symbolDim != null && symbolDim.width > 0 && symbolDim.height > 0);
      // Alignment is looked up per group, so all items of one group share the same text alignment.
      String hAlign = JCTypeConverter.fromEnum(legend.getItemTextAlignment(groupIndex),
              JCChartEnumMappings.halign_strings,
              JCChartEnumMappings.halign_values);
      String textAlign = "align=\"" + hAlign + "\"";
      String selection = "";
      String dwell = "";
      if (!exemptFromDwellSelect) {
        if (this.viewComponent.isActionDefined("selection")) selection = " selection='enabled'";
        if (this.viewComponent.isActionDefined("legendDwell")) dwell = " dwell='enabled'";
      }

      if (fSymbol) {
        html.append("<td class=\"").append("wcf-table-body-cell ").append("\"")
          .append(" group-index=\"").append(groupIndex).append("\"")
          .append(" item-index=\"").append(itemIndex).append("\"")
          .append(" dv-index=\"").append(dvIndex).append("\"")
          .append(" series-index=\"").append(seriesIndex).append("\"")
          .append(textAlign)
          .append(selection)
          .append(dwell)
          .append(" >");

        // For group 1, item 3 this gives "<base>?_part=image&group=1&item=3", which renderImage
        // decodes.
        String src = getBaseFragmentURL(renderContext) + "?" + "_part" +
          "=image" + "&group=" + groupIndex + "&item=" + itemIndex;
        // IE without PNG support on a non-secure connection gets the AlphaImageLoader filter with
        // explicit width and height; renderImage's format test covers this same case, so the
        // filter receives a PNG.
        if (renderContext.getUserAgent().getType() == UserAgent.Type.ie &&
          !renderContext.getUserAgent().supports(UserAgent.Feature.png) &&
          !renderContext.isSecure()) {
          // use hack for ie6-unsecured to display transparent PNGs which are not
          // properly handled by IE6
          html.append("<span class=\"cellContent\" ")
            .append("style=\"display:inline-block;")
            .append("width:").append(symbolDim.width).append("px;")
            .append("height:").append(symbolDim.height).append("px;");
          html.append("filter:progid:DXImageTransform.")
            .append("Microsoft.AlphaImageLoader(")
            .append("src=\'")
            .append(src)
            .append("&width=").append(symbolDim.width)
            .append("&height=").append(symbolDim.height)
            .append("',sizingMethod='image'")
            .append(");\">");
          html.append("</span>");
        } else {
          html.append("<span class=\"cellContent\"><img src=").append(src).append("></span>");
        }

        html.append("</td>");
      }
      // Non-string contents are shown as empty text rather than converted.
      String contents = "";
      Object legendItemContents = legendItem.contents;
      if (legendItemContents instanceof String) {
        contents = (String) legendItemContents;
      }
      String columnSpan = "";
      // Without a symbol the text cell spans both columns and also loses its selection and dwell
      // attributes.
      if (!fSymbol) {
        columnSpan = " colspan=\"2\" ";
        selection = "";
        dwell = "";
      }
      html.append("<td class=\"").append("wcf-table-body-cell ").append("\" ")
        .append(textAlign)
        .append(columnSpan)
        .append(" group-index=\"").append(groupIndex).append("\"")
        .append(" item-index=\"").append(itemIndex).append("\"")
        .append(" dv-index=\"").append(dvIndex).append("\"")
        .append(" series-index=\"").append(seriesIndex).append("\"")
        .append(selection)
        .append(dwell)
        .append(">")
        .append("<span class=\"cellContent\">")
        .append(escapeHtml(contents))
        .append("</span>")
        .append("</td>");
    } else {
      html.append("<td colspan=\"2\"></td>");
    }
  }

  /**
   * Serves a tooltip for one legend item, addressed by itemIndex and groupIndex; an unparseable
   * parameter is logged and leaves its index at -1, which skips all output.
   */
  @RenderPart("tooltip")
  public void renderTooltip(@NotNull FragmentContext fragmentContext) throws IOException {
    String itemIndex = fragmentContext.getParameter("itemIndex");
    String groupIndex = fragmentContext.getParameter("groupIndex");
    int group = -1;
    try {
      group = Integer.parseInt(groupIndex);
    } catch (NumberFormatException e) {
      LOG.error("Invalid group parameter: " + groupIndex);
    }
    int item = -1;
    try {
      item = Integer.parseInt(itemIndex);
    } catch (NumberFormatException e) {
      LOG.error("Invalid item parameter: " + itemIndex);
    }

    if (group > -1 && item > -1) {
      // Reads the groups saved by the last renderTable, not the current legend, so the indices
      // match the table the client is showing.
      List<List<JCLegendItem>> legendItems = this.renderedLegendItems;
      if (legendItems != null && !legendItems.isEmpty()) {
        List<JCLegendItem> items = legendItems.get(group);
        JCLegendItem legendItem = items.get(item);
        // Only items whose text was truncated get a tooltip; the full contents are rendered
        // through a SimpleDataPoint with unit rendering on.
        if (legendItem.itemTextTruncated) {
          // only render tooltip if contents are truncated.
          Object itemContents = legendItem.contents;

          DataPoint dataPoint = new SimpleDataPoint(itemContents);
          RenderConfig renderConfig = new RenderConfigImpl();
          renderConfig.renderUnit(true);
          renderConfig.fragmentObjectCache(getFragmentObjectCache(fragmentContext));

          dataPoint.renderHTML(fragmentContext, fragmentContext.getOut(), renderConfig);
        }
      }
    }

  }

  /**
   * Returns the symbol image for one legend item; a missing legend yields no response body.
   */
  @RenderPart(value = "image")
  public void renderImage(@NotNull FragmentContext fragmentContext) throws IOException {
    final JCLegend legend = viewComponent.getLegend();
    if (legend == null) return;

    try {
      String groupParamStr = fragmentContext.getParameter("group");
      // With assertions disabled a missing parameter reaches parseInt as null, which throws
      // NumberFormatException and is logged by the catch below.
      assert groupParamStr != null;
      String itemParamStr = fragmentContext.getParameter("item");
      assert itemParamStr != null;
      int group = Integer.parseInt(groupParamStr);
      int item = Integer.parseInt(itemParamStr);

      ByteArrayOutputStream bytesOS = new ByteArrayOutputStream();
      // PNG is sent when the agent supports it, and also to non-secure IE, which shows it through
      // the AlphaImageLoader markup from renderCell; every other agent gets GIF.
      if (fragmentContext.getUserAgent().supports(UserAgent.Feature.png) ||
        (fragmentContext.getUserAgent().getType() == UserAgent.Type.ie && !fragmentContext.isSecure())) {
        encodeLegendSymbol(legend, group, item, ComponentUtils.getPNGEncoder(), bytesOS);
        fragmentContext.renderBinary("image/png", bytesOS.toByteArray());
      } else {
        encodeLegendSymbol(legend, group, item, JCEncodeComponent.GIF, bytesOS);
        fragmentContext.renderBinary("image/gif", bytesOS.toByteArray());
      }
    } catch (NumberFormatException nfe) {
      LOG.error("Error rendering legend symbol image as fragment", nfe);
    }
  }

  /**
   * Escapes the five HTML-special characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
   */
  private static String escapeHtml(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Pads to two hex digits so colour channels 0 to 255 always give two characters, e.g. 10 becomes
   * "0a".
   */
  private static String getHexString(int value) {
    String hexString = Integer.toHexString(value);
    if (hexString.length() < 2) {
      hexString = "0" + hexString;
    }
    return hexString;
  }

  /**
   * Synchronized so symbol encodes on one delegate run one at a time; the stream is flushed and
   * closed even when encodeSymbol returns an exception, and a failing close is logged rather than
   * returned.
   */
  protected synchronized Exception encodeLegendSymbol(JCLegend encodeLegend, int group, int item,
                                    JCEncodeComponent.Encoding encoding, OutputStream outputStream) {
    Exception exception;
    exception = encodeSymbol(encodeLegend, group, item, encoding, outputStream);
    try {
      outputStream.flush();
      outputStream.close();
    } catch (IOException ioe) {
      LOG.error("Error encoding legend symbol", ioe);
    }
    return exception;
  }

  /**
   * Returns null without writing anything when the groups, the group list, the item, or an
   * in-range item index is missing; encoder and I/O failures are returned as the result instead of
   * thrown.
   */
  protected Exception encodeSymbol(JCLegend legend, int group, int legendItem,
                                   JCEncodeComponent.Encoding encoding,
                                   OutputStream outputStream) {
    Exception exception = null;

    try {
      List<?> subGroups = legend.getLegendItems();
      if (subGroups == null) return null;
      List<?> legendItems = (List<?>) subGroups.get(group);
      if (legendItems == null) return null;

      if (legendItem >= legendItems.size()) return null;

      JCLegendItem item = (JCLegendItem) legendItems.get(legendItem);
      if (item == null) return null;

      // Draws a new item built from the stored one, moved to the origin and with empty text, so
      // the drawing starts at the image's top-left corner.
      JCLegendItem symbolItem = new JCLegendItem(item);
      symbolItem.pos = new Point(0, 0);
      symbolItem.contents = "";
      Dimension symbolDim = symbolItem.symbolDim;
      Image img;
      try {
        // BufferedImage throws for a width or height of zero or less; the legend's own createImage
        // is then tried instead.
        img = new BufferedImage(symbolDim.width, symbolDim.height, BufferedImage.TYPE_INT_ARGB);
      } catch (Exception e) {
        img = legend.createImage(symbolDim.width, symbolDim.height);
      }
      if (img != null) {
        Graphics igc = img.getGraphics();
        try {
          // Clips to the symbol size so drawing stays inside the image bounds.
          igc.setClip(0, 0, symbolDim.width, symbolDim.height);
          legend.drawLegendItem(igc, igc.getFont(), symbolItem);
        } finally {
          igc.dispose();
        }
      }

      JCEncodeComponent.encode(encoding, img, outputStream);

    } catch (EncoderException ee) {
      exception = ee;
    } catch (IOException ioe) {
      exception = ioe;
    }

    return exception;
  }


}
