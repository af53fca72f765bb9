/*
 * Renders topology edges as polylines with optional triangular arrowheads, into one of three
 * targets: a Java2D Graphics for images, VML markup on an Appendable for Internet Explorer without
 * HTML5, or canvas 2D script gathered in a subclass's CanvasBuilder. drawEdge resolves colour,
 * dash pattern and thickness from the edge's state group, falling back to theme defaults read in
 * the constructor. The topology graph turns the thickness into a width and an opacity, and
 * drawEdgeWithArrow then computes the head and draws the shaft and then the head.
 * drawPolyLineOrPolygon picks the target on each call: a Graphics wins, then VML, then canvas. VML
 * edge markup is gathered in the buffer from prepareToWriteEdges and flushed by
 * finishWritingEdges, which must be given that same buffer; several drawing steps change the
 * passed point arrays in place.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.collections.Pair;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;

/**
 * Subclasses supply the layout, the Ajax topology whose GUID names the VML container, the canvas
 * buffer and the write entry point; this class holds the shared drawing logic and the per-render
 * settings captured at construction.
 */
public abstract class BaseTopologyWriter {

  private static final Log LOG = LogFactory.getLog(BaseTopologyWriter.class);
  /**
   * The tag is incomplete: prepareToWriteEdges appends the topology GUID and the closing quote and
   * bracket to finish the id attribute.
   */
  protected static final String VML_DIV_OPEN_TAG = "<div style=\"visibility:visible;\" id=\"vml_";
  protected static final String VML_DIV_CLOSE_TAG = "</div>";

  /**
   * Canvas dash geometry in pixels along a segment: every dash is followed by a 4-pixel gap, a
   * long dash is 5 and a short one 1, and a pattern value of -1 alternates long and short.
   */
  private static final short DASH_DOT_WHITE_SPACE = 4;
  private static final short DASH_LONG = 5;
  private static final short DASH_SHORT = 1;

  /**
   * Each pattern name exists in a lower-camel and a capitalized form; the canvas branch accepts
   * both, while the VML writer treats only the capitalized "Solid" as needing no dashstyle
   * attribute.
   */
  protected static final String PATTERN_LINE = "solid";
  protected static final String LEGACY_PATTERN_LINE = "Solid";
  private static final String PATTERN_DASH_LONG = "longDash";
  private static final String LEGACY_PATTERN_DASH_LONG = "LongDash";
  private static final String PATTERN_DASH_SHORT = "shortDash";
  private static final String LEGACY_PATTERN_DASH_SHORT = "ShortDash";
  private static final String PATTERN_DASH_DOT = "dashDot";
  private static final String LEGACY_PATTERN_DASH_DOT = "DashDot";

  /**
   * Read and written only through isShowNested and setShowNested in this class.
   */
  private boolean showNested = false;

  /**
   * Default edge colour from the theme key arrow/color; a state group colour overrides it per edge
   * in drawEdge.
   */
  protected Color edgeColor;

  /**
   * Selects VML markup instead of canvas script whenever no Graphics is passed to the drawing
   * methods.
   */
  protected boolean isIEVML;

  /**
   * Set when rendering to an image; either one being non-null stops prepareToWriteEdges from
   * allocating a buffer outside VML mode.
   */
  protected Graphics thumbnailGC;
  protected Graphics backgroundGC;

  protected RenderContext renderContext;

  protected Enums.ZoomLevel renderZoomLevel;

  /**
   * Shared by every writer for the plain 1-pixel case, so no new stroke is built per edge.
   */
  protected static Stroke normalStroke = new BasicStroke(1.0f);

  protected static final int INITIAL_BUFFER_SIZE = 1000;

  protected Theme theme;

  /**
   * Head length in the same units as the point arrays, before thickness scaling, and head
   * half-angle in degrees, since each barb sits that far either side of the shaft.
   */
  protected int arrowLength;
  protected int arrowAngle;

  /**
   * Reads all theme-dependent edge defaults once, so theme changes made after construction do not
   * reach this writer.
   */
  protected BaseTopologyWriter(BaseTopologyLayout topologyLayout,
                               RenderContext renderContext,
                               Graphics thumbnailGC,
                               Graphics backgroundGC,
                               Enums.ZoomLevel renderZoomLevel) {

    this.renderContext = renderContext;

    this.thumbnailGC = thumbnailGC;
    this.backgroundGC = backgroundGC;

    this.renderZoomLevel = renderZoomLevel;
    this.theme = renderContext.getTheme();

    // VML mode needs both an IE user agent and no reported html5 feature; IE with html5 takes the
    // canvas path.
    isIEVML = ((renderContext.getUserAgent().getType() == UserAgent.Type.ie) && !(renderContext.getUserAgent().supports(UserAgent.Feature.html5)));

    arrowLength = topologyLayout.themeObject.getInteger("arrow/head-length");
    arrowAngle = topologyLayout.themeObject.getInteger("arrow/head-angle");
    edgeColor = topologyLayout.themeObject.getColor("arrow/color");
  }

  public abstract BaseTopologyLayout getTopologyLayout();

  public abstract BaseAjaxTopology<?> getAjaxTopology();

  public boolean isIEVML() {
    return isIEVML;
  }

  public abstract void write() throws IOException;

  public abstract CanvasBuilder getCanvasBuffer();

  /**
   * Returns a new buffer when neither graphics context is set or when in VML mode, otherwise null.
   * In VML mode the buffer already holds the opening div with id vml_ plus the topology GUID, so
   * finishWritingEdges must be given this same buffer to close it.
   */
  protected StringBuilder prepareToWriteEdges() {
    StringBuilder edgesOut = null;

    if ((thumbnailGC == null) && (backgroundGC == null)) {
      edgesOut = new StringBuilder(INITIAL_BUFFER_SIZE);
    }

    if (isIEVML) {
      if (edgesOut == null) {
        edgesOut = new StringBuilder(INITIAL_BUFFER_SIZE);
      }
      edgesOut.append(VML_DIV_OPEN_TAG);
      edgesOut.append(getAjaxTopology().getGuid());
      edgesOut.append("\">");
    }

    return edgesOut;
  }

  /**
   * Closes the VML div and, only for browser output in VML mode, appends the whole buffer to the
   * render context's writer; in all other modes nothing is written here. The assert holds because
   * prepareToWriteEdges always allocates when isIEVML is set.
   */
  protected void finishWritingEdges(RenderContext rContext, StringBuilder edgesOut) throws IOException {
    if (isIEVML) {
      assert edgesOut != null;
      edgesOut.append(VML_DIV_CLOSE_TAG);
    }

    if ((thumbnailGC == null) && (backgroundGC == null)) {
      if (isIEVML) {
        rContext.getOut().append(edgesOut);
      }
    }
  }

  /**
   * Hook that lets subclasses drop edges; this version keeps every edge.
   */
  protected boolean isEdgeSkippable(Node node,
                                    Edge edge) {
    return false;
  }

  /**
   * The arrays must have at least as many slots as the path has points. Each coordinate is divided
   * by scaleFactor and rounded; y gains one pixel when the unscaled y, truncated to int, equals
   * the node's bottom, and two more when selected. For example y 120.0, scaleFactor 2, bottom 120
   * and selected gives 60 + 1 + 2 = 63.
   */
  protected void getPathPoints(Node node,
                               YPointPath path,
                               double scaleFactor,
                               int[] xPoints,
                               int[] yPoints,
                               boolean selected) {

    int bottom = getTopologyLayout().getBottom(node);

    int pointNum = 0;

    for (YPointCursor points = path.points(); points.ok(); points.next()) {
      YPoint point = points.point();

      xPoints[pointNum] = (int) Math.round(point.x / scaleFactor);
      yPoints[pointNum] = (int) Math.round(point.y / scaleFactor) + ((((int) point.y) == bottom) ? 1 : 0) + (selected ? 2 : 0);

      ++pointNum;
    }
  }

  protected void drawEdge(Graphics gc,
                          Appendable out,
                          int[] xPoints,
                          int[] yPoints,
                          BaseEdgesLookup.BaseStateGroup stateGroup,
                          boolean isThumbnail) throws IOException {
    // Empty or missing point lists draw nothing, so later code may index the last points without a
    // length check.
    if ((xPoints == null) || (xPoints.length == 0)) {
      return;
    }

    // Defaults are the theme colour, the solid pattern with no dash array and the "automatic"
    // thickness name; each is replaced only by a non-null value from the state group.
    String colorString = ColorUtils.fromColor(edgeColor);
    String linePatternVml = PATTERN_LINE;
    float[] linePatternDashArray = null;
    String sLineThickness = "automatic";

    Color color = getConfiguredEdgeColor(stateGroup);
    if (color != null) {
      colorString = ColorUtils.fromColor(color);
    }

    String configuredLinePatternVML = getConfiguredEdgeLinePatternVML(stateGroup);
    if (configuredLinePatternVML != null) {
      linePatternVml = configuredLinePatternVML;
    }

    float[] configuredLinePatternDashArray = getConfiguredEdgeLinePatternDashArray(stateGroup, gc);
    if (configuredLinePatternDashArray != null) {
      linePatternDashArray = configuredLinePatternDashArray;
    }

    String configuredLineThickness = getConfiguredEdgeLineThickness(stateGroup);
    if (configuredLineThickness != null) {
      sLineThickness = configuredLineThickness;
    }

    // The topology graph turns the thickness name into a numeric width and an opacity for the
    // current zoom level.
    Pair<Float, Float> thicknessAndOpacity = getTopologyLayout().getTopologyGraph().calcEdgeLineThickness(sLineThickness, renderZoomLevel);
    float lineThickness = thicknessAndOpacity.getFirst();
    float opacity = thicknessAndOpacity.getSecond();

    drawEdgeWithArrow(gc, out, xPoints, yPoints, stateGroup, true, isThumbnail, colorString, linePatternVml, linePatternDashArray, lineThickness, opacity);
  }

  protected void drawEdgeWithArrow(Graphics gc,
                                   Appendable out,
                                   int[] xPoints,
                                   int[] yPoints,
                                   BaseEdgesLookup.BaseStateGroup stateGroup,
                                   boolean scaleArrow,
                                   boolean isThumbnail,
                                   String colorString,
                                   String linePatternVml,
                                   float[] linePatternDashArray,
                                   float lineThickness,
                                   float opacity) throws IOException {
    // A head needs the solid-triangle style, a non-thumbnail render and at least two points,
    // because it is aimed along the last segment. Solidity 1 asks for a closed four-point
    // triangle; getArrowheadPoints returns null for a zero-length last segment, and then no head
    // is drawn.
    boolean drawArrowhead = (stateGroup.getArrowheadStyle() == Enums.ArrowheadStyle.solidTriangle) && !isThumbnail;
    int len = xPoints.length;

    ArrowheadInfo arrowheadInfo = null;

    if (drawArrowhead && (len >= 2)) {
      arrowheadInfo = getArrowheadPoints(new Point2D.Double(xPoints[len - 2], yPoints[len - 2]), new Point2D.Double(xPoints[len - 1], yPoints[len - 1]), 1,
              lineThickness, true);
    }

    if (arrowheadInfo != null) {
      // adjust edge to account for arrowhead percentage of linecap
      adjustByArrow(xPoints, yPoints, arrowheadInfo, true);
    }

    // The shaft is drawn first so the head lands on top of it; the head is always solid with no
    // dash array, in the same colour, width and opacity.
    drawPolyLineOrPolygon(gc, out, xPoints, yPoints, colorString, lineThickness, opacity, linePatternVml, linePatternDashArray);

    if (arrowheadInfo != null) {
      drawPolyLineOrPolygon(gc, out, arrowheadInfo.getXPoints(), arrowheadInfo.getYPoints(), colorString, lineThickness, opacity, LEGACY_PATTERN_LINE, null);
    }
  }

  @Nullable
  protected Color getConfiguredEdgeColor(BaseEdgesLookup.BaseStateGroup stateGroup) {
    // Returns null when the group has no colour, so drawEdge keeps the theme default.
    if (stateGroup.color != null) {
      return stateGroup.color;
    }
    return null;
  }

  @Nullable
  protected String getConfiguredEdgeLinePatternVML(BaseEdgesLookup.BaseStateGroup stateGroup) {
    // The VML dashstyle name of the group's pattern; the canvas branch also chooses its dashing
    // from this name.
    if (stateGroup.pattern != null) {
      return stateGroup.pattern.getVmlPattern();
    }
    return null;
  }

  @Nullable
  protected float[] getConfiguredEdgeLinePatternDashArray(BaseEdgesLookup.BaseStateGroup stateGroup, Graphics gc) {
    // Dash array for Java2D strokes, taken from the same pattern object as the VML name.
    if (stateGroup.pattern != null) {
      return stateGroup.pattern.getDashArray();
    }
    return null;
  }

  @Nullable
  protected String getConfiguredEdgeLineThickness(BaseEdgesLookup.BaseStateGroup stateGroup) {
    // Returns the thickness's theme style suffix, which calcEdgeLineThickness resolves to a width.
    if (stateGroup.thickness != null) {
      return stateGroup.thickness.getThemeStyleSuffix();
    }
    return null;
  }

  /**
   * Pulls one end of the polyline toward its neighbour by edgeAdjustment divided by edgeLength of
   * the segment; toOrFrom true moves the last point and false the first. Adjustments below 1
   * change nothing. For example a last segment (0,0) to (50,0) with adjustment 10 and length 50
   * gives fraction 0.2, and the end moves to x = 50 - 10 = 40; the casts truncate toward zero.
   */
  protected void adjustByArrow(int[] xPoints,
                               int[] yPoints,
                               @NotNull ArrowheadInfo arrowheadInfo,
                               boolean toOrFrom) {
    if (arrowheadInfo.getEdgeAdjustment() >= 1) {
      double fraction = arrowheadInfo.getEdgeAdjustment() / arrowheadInfo.getEdgeLength();
      if (toOrFrom) {
        int len = xPoints.length;
        xPoints[len - 1] -= (int) ((xPoints[len - 1] - xPoints[len - 2]) * fraction);
        yPoints[len - 1] -= (int) ((yPoints[len - 1] - yPoints[len - 2]) * fraction);
      }
      else {
        xPoints[0] -= (int) ((xPoints[0] - xPoints[1]) * fraction);
        yPoints[0] -= (int) ((yPoints[0] - yPoints[1]) * fraction);
      }
    }
  }

  /**
   * Any point list whose first and last points coincide counts as a closed polygon and is filled
   * at width 1 rather than stroked, which is how arrowheads are drawn.
   */
  protected void drawPolyLineOrPolygon(Graphics gc,
                                       Appendable out,
                                       int[] xPoints,
                                       int[] yPoints,
                                       String colorString,
                                       float origLineThickness,
                                       float opacity,
                                       String linePatternVml,
                                       @Nullable float[] linePatternDashArray) throws IOException {
    float lineThickness = origLineThickness;
    // VML is used only when no Graphics is passed; a Graphics always wins, and with neither the
    // canvas script is used.
    boolean outputVml = gc == null && isIEVML;
    int numPoints = xPoints.length;
    boolean isPolygon = ((numPoints >= 2) && (xPoints[0] == xPoints[numPoints - 1]) && (yPoints[0] == yPoints[numPoints - 1]));

    if (isPolygon) {
      lineThickness = 1.0f;
    }

    if (outputVml) {
      drawPolylineOrPolygonVML(out, xPoints, yPoints, colorString, isPolygon, linePatternVml, lineThickness, opacity);
    }
    else if (gc != null) {
      Graphics2D g2d = (Graphics2D) gc;
      Color color = ColorUtils.toColor(colorString);
      // Graphics has no separate opacity, so opacity below 1 is folded into the colour's alpha
      // channel.
      if (opacity < 1.0f) {
        color = getTransparentColor(color, opacity);
      }
      gc.setColor(color);

      Stroke stroke;
      // Dashed strokes use square caps, miter joins with limit 10 and dash phase 0; undashed
      // widths other than 1 get a default BasicStroke, and width 1 reuses the shared stroke.
      if (linePatternDashArray != null) {
        stroke =
                new BasicStroke(lineThickness,
                        BasicStroke.CAP_SQUARE,
                        BasicStroke.JOIN_MITER,
                        10.0f,
                        linePatternDashArray,
                        0.0f);
      }
      else if (lineThickness != 1.0f) {
        stroke = new BasicStroke(lineThickness);
      }
      else {
        stroke = normalStroke;
      }

      g2d.setStroke(stroke);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if (isPolygon) {
        gc.fillPolygon(xPoints, yPoints, xPoints.length);
      }
      else {
        // shift the polyline one pixel to the left
        for (int i = 0; i < xPoints.length; ++i) {
          --xPoints[i];
        }

        gc.drawPolyline(xPoints, yPoints, xPoints.length);
      }
    }
    else {
      // Each piece is wrapped in the buffer's startBlock and endBlock; a pattern name matching
      // none of the four families emits an empty block. Dash arrays and opacity are not used here:
      // dashing comes from the pattern name and the rgba alpha from the colour string alone.
      CanvasBuilder canvas = getCanvasBuffer();

      canvas.startBlock();

      if (isPolygon) {
        drawCanvasArrowHeader(xPoints, yPoints, colorString);
      }
      else if (PATTERN_LINE.equals(linePatternVml) || LEGACY_PATTERN_LINE.equals(linePatternVml)) {
        drawCanvasLine(xPoints, yPoints, colorString, lineThickness);
      }
      else if (PATTERN_DASH_LONG.equals(linePatternVml) || LEGACY_PATTERN_DASH_LONG.equals(linePatternVml)) {
        drawCanvasDashDot(xPoints, yPoints, colorString, DASH_LONG, lineThickness);
      }
      else if (PATTERN_DASH_SHORT.equals(linePatternVml) || LEGACY_PATTERN_DASH_SHORT.equals(linePatternVml)) {
        drawCanvasDashDot(xPoints, yPoints, colorString, DASH_SHORT, lineThickness);
      }
      else if (PATTERN_DASH_DOT.equals(linePatternVml) || LEGACY_PATTERN_DASH_DOT.equals(linePatternVml)) {
        // a negative pattern alternates long and short dashes
        drawCanvasDashDot(xPoints, yPoints, colorString, (short) -1, lineThickness);
      }

      canvas.endBlock();
    }
  }

  /**
   * Fills the triangle given by the first three points; the repeated tip of an arrowhead is not
   * needed, since a canvas fill closes the path itself.
   */
  private void drawCanvasArrowHeader(int[] xPoints,
                                     int[] yPoints,
                                     String colorString) {

    setCanvasColor(colorString);

    CanvasBuilder canvas = getCanvasBuffer();

    canvas.append("    ctx.beginPath();\n")
            .append("    ctx.moveTo(").append(xPoints[0]).append(", ").append(yPoints[0]).append(");\n")
            .append("    ctx.lineTo(").append(xPoints[1]).append(", ").append(yPoints[1]).append(");\n")
            .append("    ctx.lineTo(").append(xPoints[2]).append(", ").append(yPoints[2]).append(");\n");

    canvas.append("  ctx.fill();\n");
  }

  /**
   * Sets both fill and stroke style as rgba, with alpha scaled from 0-255 to 0-1, for example 255
   * gives 1.0. When toColor returns null nothing is emitted and the previous style stays in force.
   */
  protected void setCanvasColor(String colorString) {
    Color color = ColorUtils.toColor(colorString);
    if (color != null) {
      CanvasBuilder canvas = getCanvasBuffer();

      canvas.append("    ctx.fillStyle = 'rgba(").append(color.getRed()).append(", ").append(color.getGreen()).append(", ").append(color.getBlue()).append(", ").append(color.getAlpha() / 255.0)
              .append(")';\n");

      canvas.append("    ctx.strokeStyle = 'rgba(").append(color.getRed()).append(", ").append(color.getGreen()).append(", ").append(color.getBlue()).append(", ").append(color.getAlpha() / 255.0)
              .append(")';\n");
    }
  }

  /**
   * Emits a lineWidth change only when the width differs from what the caller says is current.
   * Drawing helpers assume the context sits at width 1 between calls, as the canvas preamble sets,
   * and restore it afterwards.
   */
  protected void setCanvasLineWidth(float lineThickness,
                                    float currentLineThickness) {
    if (lineThickness != currentLineThickness) {
      getCanvasBuffer().append("    ctx.lineWidth = ").append(lineThickness).append(";\n");
    }
  }

  /**
   * Strokes one path through all points in order, each lineTo joining the next point to the
   * previous one.
   */
  protected void drawCanvasLine(int[] xPoints,
                                int[] yPoints,
                                String colorString,
                                float lineThickness) {
    if (xPoints.length < 1) {
      return;
    }

    int i = 0;

    setCanvasLineWidth(lineThickness, 1.0f);
    setCanvasColor(colorString);

    CanvasBuilder canvas = getCanvasBuffer();
    canvas.append("    ctx.beginPath();\n");
    canvas.append("    ctx.moveTo(").append(xPoints[i]).append(", ").append(yPoints[i]).append("); \n");

    do {
      canvas.append("    ctx.lineTo(").append(xPoints[i + 1]).append(", ").append(yPoints[i + 1]).append(");\n");
      ++i;
    } while (i < (xPoints.length - 1));

    canvas.append("  ctx.stroke();\n");
    canvas.append("    ctx.closePath();\n");

    setCanvasLineWidth(1.0f, lineThickness);

  }

  /**
   * Dashes each segment of the polyline through the per-segment overload, all under one beginPath;
   * fewer than two points draw nothing.
   */
  private void drawCanvasDashDot(int[] xPoints,
                                 int[] yPoints,
                                 String colorString,
                                 short pattern,
                                 float lineThickness) {
    if (xPoints.length < 2) {
      return;
    }

    int i = 0;

    setCanvasLineWidth(lineThickness, 1.0f);
    setCanvasColor(colorString);

    CanvasBuilder canvas = getCanvasBuffer();
    canvas.append("    ctx.beginPath();\n");

    do {
      drawCanvasDashDot(xPoints[i], xPoints[i + 1], yPoints[i], yPoints[i + 1], pattern);
      ++i;
    } while (i < (xPoints.length - 1));

    canvas.append("    ctx.closePath();\n");

    setCanvasLineWidth(1.0f, lineThickness);
  }

  /**
   * Dashes a vertical or horizontal segment from its smaller coordinate whatever the direction,
   * stroking each dash on its own. Dash and gap ends are clamped to the far end, so the last piece
   * may be short. For example pattern 5 from y 0 to 12 draws 0 to 5, skips to 9, then draws 9 to
   * 12.
   */
  private void drawCanvasStrightDashDot(int x1,
                                        int x2,
                                        int y1,
                                        int y2,
                                        short pattern) {
    boolean usingLong = false;

    if (x1 == x2) {
      int y = y1;
      int max = y2;
      if (y1 > y2) {
        max = y1;
        y = y2;
      }

      canvasMoveTo(x1, y);

      do {
        if (y >= max) {
          break;
        }

        // A positive pattern is a fixed dash length; otherwise long and short dashes alternate,
        // starting with long.
        if (pattern > 0) {
          y = Math.min(y + pattern, max);
        }
        else {
          if (!usingLong) {
            y = Math.min(y + DASH_LONG, max);
            usingLong = true;
          }
          else {
            y = Math.min(y + DASH_SHORT, max);
            usingLong = false;
          }
        }

        // line
        canvasLineTo(y, x1);

        if (y >= max) {
          break;
        }

        // break
        y = Math.min(y + DASH_DOT_WHITE_SPACE, max);

        // move to
        canvasMoveTo(x1, y);
      } while (y < max);

    }
    else if (y1 == y2) {

      int x = x1;
      int max = x2;
      if (x1 > x2) {
        max = x1;
        x = x2;
      }

      // move to
      canvasMoveTo(x, y1);

      do {
        if (x >= max) {
          break;
        }

        if (pattern > 0) {
          x = Math.min(x + pattern, max);
        }
        else {
          if (!usingLong) {
            x = Math.min(x + DASH_LONG, max);
            usingLong = true;
          }
          else {
            x = Math.min(x + DASH_SHORT, max);
            usingLong = false;
          }
        }

        // line
        canvasLineTo(y1, x);

        if (x >= max) {
          break;
        }

        // break
        x = Math.min(x + DASH_DOT_WHITE_SPACE, max);

        // move to
        canvasMoveTo(x, y1);
      } while (x < max);

    }

    getCanvasBuffer().append("    ctx.closePath();\n");
  }

  /**
   * Takes y before x but emits lineTo(x, y), then strokes at once so each dash is painted as it is
   * drawn.
   */
  private void canvasLineTo(int y1,
                            int x) {
    getCanvasBuffer().append("    ctx.lineTo(").append(x).append(",").append(y1).append("); \n")
            .append("  ctx.stroke();\n");
  }

  private void canvasMoveTo(int x,
                            int y) {
    getCanvasBuffer().append("    ctx.moveTo(").append(x).append(",").append(y).append("); \n");
  }

  /**
   * Parameters are ordered x1, x2, y1, y2. Axis-aligned segments go to the straight version;
   * diagonals are walked by distance along the segment from its left end, and each distance is
   * mapped back to x and y by linear interpolation.
   */
  private void drawCanvasDashDot(int x1,
                                 int x2,
                                 int y1,
                                 int y2,
                                 short pattern) {
    if ((x1 == x2) || (y1 == y2)) {
      // is a straight line
      drawCanvasStrightDashDot(x1, x2, y1, y2, pattern);
      return;
    }

    boolean usingLong = false;

    // reverse is set when y falls as x grows, so y is then measured down from the larger y and the
    // walk follows the segment rather than its mirror image.
    boolean reverse = false;
    if (((x1 < x2) && (y1 > y2)) || ((x2 < x1) && (y2 > y1))) {
      reverse = true;
    }

    // Example: (0,0) to (30,40) has length 50; a long dash ends at distance 5, at x 5*30/50 = 3
    // and y 5*40/50 = 4, and the gap after it ends at distance 9, at x 5 and y 7 after integer
    // division.
    int length = getLineLength(x1, x2, y1, y2);

    int line = 0;
    int x = getX(x1, x2, line, length);
    int y = getY(y1, y2, line, length, reverse);
    canvasMoveTo(x, y);
    while (line < length) {
      if (pattern > 0) {
        line = Math.min(line + pattern, length);
      }
      else {
        if (!usingLong) {
          line = Math.min(line + DASH_LONG, length);
          usingLong = true;
        }
        else {
          line = Math.min(line + DASH_SHORT, length);
          usingLong = false;
        }
      }
      // line
      x = getX(x1, x2, line, length);
      y = getY(y1, y2, line, length, reverse);
      canvasLineTo(y, x);


      if (line >= length) {
        break;
      }

      // break
      line = Math.min(line + DASH_DOT_WHITE_SPACE, length);
      x = getX(x1, x2, line, length);
      y = getY(y1, y2, line, length, reverse);

      // move to
      canvasMoveTo(x, y);
      if (line >= length) {
        break;
      }
    }

    getCanvasBuffer().append("    ctx.closePath();\n");
  }


  /**
   * Euclidean length truncated to int; for a diagonal it is at least 1, so getX and getY never
   * divide by zero.
   */
  private static int getLineLength(int x1,
                                   int x2,
                                   int y1,
                                   int y2) {
    return (int) Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
  }

  /**
   * Interpolates from the smaller x; the integer division truncates.
   */
  private static int getX(int x1,
                          int x2,
                          int line,
                          int length) {
    return Math.min(x1, x2) + (line * Math.abs(x1 - x2)) / length;
  }

  private static int getY(int y1,
                          int y2,
                          int line,
                          int length,
                          boolean reverse) {
    if (!reverse) {
      return Math.min(y1, y2) + (line * Math.abs(y1 - y2)) / length;
    }
    else {
      return Math.max(y1, y2) - (line * Math.abs(y1 - y2)) / length;
    }
  }

  /**
   * Alpha is round(255 * opacity), for example 0.5 gives 128; java.awt.Color rejects alpha outside
   * 0 to 255, so opacity must lie between 0 and 1.
   */
  protected static Color getTransparentColor(Color color,
                                             double opacity) {
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) Math.round(255.0 * opacity));
  }

  /**
   * Writes a v:polyline with space-separated x,y pairs; closed shapes are filled with the colour
   * and not stroked, open ones are unfilled. A child v:stroke is written only when the pattern is
   * not exactly "Solid", the width is not 1 or opacity is below 1, and it carries only the
   * differing attributes; otherwise the element closes itself with a strokecolor attribute.
   */
  protected static void drawPolylineOrPolygonVML(Appendable out,
                                                 int[] xPoints,
                                                 int[] yPoints,
                                                 String colorString,
                                                 boolean isPolygon,
                                                 String linePatternVml,
                                                 float lineThickness,
                                                 float opacity) throws IOException {
    boolean first = true;

    for (int i = 0; i < xPoints.length; ++i) {
      if (first) {
        out.append("<v:polyline points=\"");
        first = false;
      }
      out.append(String.valueOf(xPoints[i])).append(',').append(String.valueOf(yPoints[i])).append(' ');
    }

    out.append("\"");

    if (isPolygon) {
      out.append(" filled=\"true\" fillcolor=\"" + colorString + "\" stroked=\"false\"");
    }
    else {
      out.append(" filled=\"false\"");
    }

    // The test is case-sensitive, so lower-camel "solid" also gets a dashstyle attribute. For
    // example width 2, "Solid" and opacity 1 give a v:stroke with only weight="2.0px".
    if (!LEGACY_PATTERN_LINE.equals(linePatternVml) || (lineThickness != 1.0f) || (opacity < 1.0f)) {
      out.append(">").append("<v:stroke color=\"").append(colorString).append("\"");
      if (!LEGACY_PATTERN_LINE.equals(linePatternVml)) {
        out.append(" dashstyle=\"").append(linePatternVml).append("\"");
      }
      if (opacity < 1.0f) {
        out.append(" opacity=\"").append(String.valueOf(opacity)).append("\"");
      }
      if (lineThickness != 1.0f) {
        out.append(" weight=\"").append(String.valueOf(lineThickness)).append("px\"");
      }
      out.append("/></v:polyline>");
    }
    else {
      out.append(" strokecolor=\"").append(colorString).append("\"/>");
    }
  }

  /**
   * Builds the head with its tip at p2, aimed along p1 to p2. Its length is arrowLength grown by
   * half the extra width and, with scaleArrow, capped at 65 percent of the segment; for example
   * length 10 at width 3 becomes 20, and on a 20-unit segment it is cut to 13.
   */
  protected ArrowheadInfo getArrowheadPoints(Point2D p1,
                                             Point2D p2,
                                             double arrowSolidity,
                                             double lineThickness,
                                             boolean scaleArrow) {
    double theta = arrowAngle;
    double delta_x = p2.getX() - p1.getX();
    double delta_y = p2.getY() - p1.getY();
    double line_length = Math.sqrt(delta_x * delta_x + delta_y * delta_y);

    if (line_length == 0) {
      return null;
    }

    double scaledArrowLength = arrowLength * (1.0 + .5 * (lineThickness - 1.0)); // increase length for thick lines
    if (scaleArrow) {
      // reduce arrow size for short edges
      scaledArrowLength = Math.min(scaledArrowLength, line_length * 0.65);
    }

    theta = Math.toRadians(theta);

    double sin_theta = Math.sin(theta);
    double cos_theta = Math.cos(theta);
    double edge_adjustment = 0;
    double factor = scaledArrowLength / line_length;
    double back_factor = (scaledArrowLength * arrowSolidity) / line_length;

    // Solidity 0 gives an open three-point V, 1 a closed triangle of four points with the tip
    // repeated, and values in between a five-point shape notched on the shaft at back_factor.
    int numPoints = 5;
    if (arrowSolidity == 0) {
      numPoints = 3;
    }
    else if (arrowSolidity == 1) {
      numPoints = 4;
    }
    int[] xPoints = new int[numPoints];
    int[] yPoints = new int[numPoints];

    // calculate arrowhead point locations
    xPoints[0] = (int) Math.round(p2.getX());
    yPoints[0] = (int) Math.round(p2.getY());
    // Each barb is the segment vector rotated by minus or plus theta, scaled by factor and
    // subtracted from the tip. For p1 (0,0), p2 (100,0), length 10, angle 30 and width 1, factor
    // is 0.1 and the polygon is (100,0), (91,5), (91,-5), (100,0).
    xPoints[1] = (int) Math.round(p2.getX() - factor * (delta_x * cos_theta + delta_y * sin_theta));
    yPoints[1] = (int) Math.round(p2.getY() - factor * (-delta_x * sin_theta + delta_y * cos_theta));
    int next = 2;
    if ((arrowSolidity > 0) && (arrowSolidity < 1)) {
      xPoints[next] = (int) Math.round(p2.getX() - (back_factor * delta_x));
      yPoints[next] = (int) Math.round(p2.getY() - (back_factor * delta_y));
      ++next;
    }
    xPoints[next] = (int) Math.round(p2.getX() - factor * (delta_x * cos_theta - delta_y * sin_theta));
    yPoints[next] = (int) Math.round(p2.getY() - factor * (delta_x * sin_theta + delta_y * cos_theta));
    next++;
    if (arrowSolidity != 0) {
      // close the polygon
      xPoints[next] = xPoints[0];
      yPoints[next] = yPoints[0];
    }

    // calculate point where edge joins arrowhead
    int inX = xPoints[1] + (xPoints[2] - xPoints[1]) / 2;
    int inY = yPoints[1] + (yPoints[2] - yPoints[1]) / 2;

    return new ArrowheadInfo(xPoints, yPoints, inX, inY, edge_adjustment, line_length);
  }

  /**
   * Result of getArrowheadPoints: the head polygon, the point where the shaft meets the head, and
   * the adjustment and last-segment length that adjustByArrow uses as a ratio.
   */
  public static class ArrowheadInfo {

    protected int[] xPoints;
    protected int[] yPoints;
    protected int inX;
    protected int inY;
    protected double edgeAdjustment;
    protected double edgeLength;

    public ArrowheadInfo(int[] xPoints, int[] yPoints, int inX, int inY, double edgeAdjustment, double edgeLength) {
      this.xPoints = xPoints;
      this.yPoints = yPoints;
      this.inX = inX;
      this.inY = inY;
      this.edgeAdjustment = edgeAdjustment;
      this.edgeLength = edgeLength;
    }

    public int[] getXPoints() {
      return xPoints;
    }

    public int[] getYPoints() {
      return yPoints;
    }

    public int getInX() {
      return inX;
    }

    public int getInY() {
      return inY;
    }

    public double getEdgeAdjustment() {
      return edgeAdjustment;
    }

    public double getEdgeLength() {
      return edgeLength;
    }

  }

  public boolean isShowNested() {
    return showNested;
  }

  public void setShowNested(boolean showNested) {
    this.showNested = showNested;
  }

  /**
   * Gathers canvas 2D script whose preamble finds the element with id GUID plus "_canvas" and
   * opens an if block that runs only when that canvas and getContext exist. openCanvas must be
   * written before any drawing calls and closeCanvas after them to close the block. The preamble's
   * width 1, bevel joins and default colour are the state the drawing helpers assume.
   */
  public static abstract class CanvasBuilder {

    protected StringBuilder preamble;

    protected CanvasBuilder(String guid,
                            String colorString) {

      preamble = new StringBuilder(256);

      preamble.append("var canvas = document.getElementById(\"").append(guid).append("_canvas\");\n")
              .append("if (canvas && canvas.getContext) {\n")
              .append("    var ctx = canvas.getContext('2d');\n")
              .append("    ctx.lineWidth=1;\n")
              .append("    ctx.lineJoin='bevel';\n")
              .append("    ctx.fillStyle='").append(colorString).append("';\n");

      preamble.append("    ctx.strokeStyle='").append(colorString).append("';\n");
    }

    protected void openCanvas(Appendable out) throws IOException {
      out.append(preamble);
    }

    public void closeCanvas(Appendable out) throws IOException {
      out.append("}\n");
    }

    public abstract void startBlock();

    public abstract void endBlock();

    /**
     * Subclasses decide where text goes and what startBlock and endBlock emit; the drawing helpers
     * chain more appends on the returned StringBuilder.
     */
    public abstract StringBuilder append(@Nullable String text);
  }

}
