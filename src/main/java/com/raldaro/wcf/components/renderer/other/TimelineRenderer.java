/*
 * Renders a list of timeline data objects as a bar across the context's time range. The range is
 * cut into equal segments, and each segment takes the color and label of the winning object that
 * overlaps it. setPropertiesFromTreeConfigRoot fills the instance fields first. Each output path
 * then gets the list from evaluateValue, builds segments with aggregateTimelineObjects and writes
 * floated HTML divs, PDF rectangles, a single text label or an XML dump. In HTML, local select and
 * dwell reactions go through a TimelineActionHandler stored for each render, which maps the
 * segment index sent back to that segment's range and objects.
 */
package com.raldaro.wcf.components.renderer.other;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionHandler;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFlowInfo;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration lives in instance fields shared by every render, so one instance uses the same
 * paths, sets and reactions for each call until setPropertiesFromTreeConfigRoot runs again.
 */
public class TimelineRenderer extends BaseRenderer {
  private static final Log LOG = LogFactory.getLog(TimelineRenderer.class);

  /**
   * Keys read from the renderer's configuration tree; the per-object paths among them are
   * evaluated against each timeline data object.
   */
  private static final String TL_OBJECTS_PROPERTY_NAME = "timelineObjects";
  private static final String PER_TLO_TIME_PATH_PROPERTY_NAME = "timePath";
  private static final String PER_TLO_END_TIME_PATH_PROPERTY_NAME = "endTimePath";
  private static final String PER_TLO_DURATION_PATH_PROPERTY_NAME = "durationPath";
  private static final String PER_TLO_SEVERITY_PATH_PROPERTY_NAME = "severityPath";
  private static final String PER_TLO_COMPARE_ON_PATH_PROPERTY_NAME = "compareOnPath";
  private static final String VALUE_SET_PROPERTY_NAME = "valueSet";
  private static final String VALUE_SET_ORDER_PROPERTY_NAME = "valueSetOrder";
  private static final String STYLE_SET_PROPERTY_NAME = "styleSet";
  private static final String MIN_SEG_SIZE_PROPERTY_NAME = "minimumSegmentSize";
  private static final String SHOW_NORMAL_SEVERITY_PROPERTY_NAME = "showNormalSeverity";
  private static final String SHOW_INFO_SEVERITY_PROPERTY_NAME = "showInfoSeverity";
  private static final String ACTIONS_PROPERTY_NAME = "actions";
  private static final String SELECT_ACTION_PROPERTY_NAME = "selection";
  private static final String DWELL_ACTION_PROPERTY_NAME = "dwell";
  private static final String NULL_RENDERER_PROPERTY_NAME = "nullRenderer";
  private static final String ERROR_RENDERER_PROPERTY_NAME = "errorRenderer";

  /**
   * Incremented by each HTML render that gets past the fragment cache check, so each such render
   * stores its action handler under a distinct key.
   */
  private int renderId = 0;

  /**
   * Kept so that evaluateValue can re-evaluate the timelineObjects runtime value on every render
   * instead of once at setup.
   */
  protected ConfigDataObject rootConfig;
  /**
   * timePath gives each object's start, and HTML, PDF and text output write nothing more without
   * it; endTimePath takes precedence over durationPath (in seconds) for the end; severityPath
   * takes precedence over compareOnPath for choosing color and label.
   */
  protected String timePath;
  protected String endTimePath;
  protected String durationPath;
  protected String severityPath;
  protected String compareOnPath;
  /**
   * Optional explicit list of state values; when present it decides which values get colors first
   * and replaces each matching state by its index for ordering.
   */
  protected List<Object> valueSet;
  /**
   * Decides whether a higher or lower compared state wins a segment, and also how valueSet indexes
   * are numbered.
   */
  protected TimelineValueSetOrder valueSetOrder;
  /**
   * Entries assigned by position to the possible values before falling back to the theme's
   * component palette.
   */
  protected List<PaletteEntry> styleSet;
  /**
   * Minimum segment width in percent: HTML and PDF build 100 / minSegmentSize segments, so 5 gives
   * 20 segments and 1 gives 100.
   */
  protected int minSegmentSize = 1;
  /**
   * When false, objects of info or normal severity are dropped before they can affect a segment.
   */
  protected boolean showInfoSeverity;
  protected boolean showNormalSeverity;

  /**
   * Run by the local action handler on segment click and hover; a render config that supplies
   * component-level click or dwell scripts overrides them.
   */
  protected Reaction selectReaction;
  protected Reaction dwellReaction;

  /**
   * Delegates for a null or non-list value and for evaluation failures; defaults come from
   * RendererManager when the configuration names none.
   */
  protected DataRenderer nullRenderer;
  protected DataRenderer errorRenderer;


  /**
   * Must run before any render method, since all of them read these fields and evaluateValue
   * dereferences rootConfig. The value set and style set are runtime values evaluated here once
   * against the given context, not on each render; an evaluation error is logged and leaves that
   * field as it was.
   */
  protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext,
                                                 @NotNull ConfigDataObject myRootConfig) {
    rootConfig = myRootConfig;
    timePath = myRootConfig.getString(TimelineRenderer.PER_TLO_TIME_PATH_PROPERTY_NAME);
    endTimePath = myRootConfig.getString(TimelineRenderer.PER_TLO_END_TIME_PATH_PROPERTY_NAME);
    durationPath = myRootConfig.getString(TimelineRenderer.PER_TLO_DURATION_PATH_PROPERTY_NAME);
    severityPath = myRootConfig.getString(TimelineRenderer.PER_TLO_SEVERITY_PATH_PROPERTY_NAME);
    compareOnPath = myRootConfig.getString(TimelineRenderer.PER_TLO_COMPARE_ON_PATH_PROPERTY_NAME);
    minSegmentSize = myRootConfig.getInt(TimelineRenderer.MIN_SEG_SIZE_PROPERTY_NAME);
    showNormalSeverity = myRootConfig.getBoolean(TimelineRenderer.SHOW_NORMAL_SEVERITY_PROPERTY_NAME);
    showInfoSeverity = myRootConfig.getBoolean(TimelineRenderer.SHOW_INFO_SEVERITY_PROPERTY_NAME);

    // Reactions are optional; without an actions object both reaction fields keep their earlier
    // values, which are null on a fresh instance.
    ConfigDataObject actions = (ConfigDataObject) myRootConfig.get(TimelineRenderer.ACTIONS_PROPERTY_NAME);
    if (actions != null) {
      selectReaction = (Reaction) actions.get(TimelineRenderer.SELECT_ACTION_PROPERTY_NAME);
      dwellReaction = (Reaction) actions.get(TimelineRenderer.DWELL_ACTION_PROPERTY_NAME);
    }

    RuntimeValue valueSetRV = (RuntimeValue) rootConfig.get(TimelineRenderer.VALUE_SET_PROPERTY_NAME);
    if (valueSetRV != null) {
      try {
        valueSet = (List<Object>) valueSetRV.getValue(componentContext);
      } catch (RuntimeValueException rve) {
        LOG.warn("Error evaluationg valueSet property", rve);
      }
    }
    valueSetOrder = (TimelineValueSetOrder)rootConfig.getEnum(TimelineRenderer.VALUE_SET_ORDER_PROPERTY_NAME);

    RuntimeValue styleSetRV = (RuntimeValue) rootConfig.get(TimelineRenderer.STYLE_SET_PROPERTY_NAME);
    if (styleSetRV != null) {
      try {
        styleSet = (List<PaletteEntry>) styleSetRV.getValue(componentContext);
      } catch (RuntimeValueException rve) {
        LOG.warn("Error evaluationg styleSet property", rve);
      }
    }

    // Without a configured reference, the default renderer from RendererManager is used; the error
    // renderer below follows the same rule.
    NullRendererReference nullRef = (NullRendererReference) rootConfig.get(TimelineRenderer.NULL_RENDERER_PROPERTY_NAME);
    nullRenderer = nullRef == null ?
                   RendererManager.getNullRenderer(componentContext, null, true, false) :
                   nullRef.getRenderer(componentContext);

    ErrorRendererReference errorRef = (ErrorRendererReference) rootConfig.get(TimelineRenderer.ERROR_RENDERER_PROPERTY_NAME);
    errorRenderer = errorRef == null ?
                    RendererManager.getErrorRenderer(componentContext, null, true) :
                    errorRef.getRenderer(componentContext);
  }

  /**
   * Returns true because the HTML output attaches its own tooltip or dwell script to each segment.
   */
  public boolean rendersOwnTooltip(@NotNull ComponentContext componentContext) {
    return true;
  }

  /**
   * Aggregates the whole time range into a single segment and returns the label of the object that
   * wins it. When the value is null or not a list, evaluateValue has already written the null or
   * error renderer's text into the builder, and that text is returned. If no object supplies a
   * label, the null renderer's text is returned instead.
   */
  @NotNull
  protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value,
                                     @Nullable RenderConfig renderConfig) {
    try {
      StringBuilder sb = new StringBuilder(256);
      List<?> timelineObjects = evaluateValue(componentContext, renderConfig, sb, value, null, false);
      if (timelineObjects == null || timePath == null)
        return sb.toString();

      TimeRange timeRange = componentContext.getTimeRange();
      Calendar timestamp = componentContext.getTimestamp();
      SpecificTimeRange specificTimeRange = timeRange.createTimeRange(timestamp);

      // Passing 1 makes one segment spanning the whole range, so its label is the winner over
      // every overlapping object.
      List<TimelineSegment> aggObjects =
        aggregateTimelineObjects(timelineObjects, componentContext, specificTimeRange, 1);

      String aggLabel = null;
      if (!aggObjects.isEmpty())
        aggLabel = aggObjects.get(0).getLabel();

      if (aggLabel != null)
        return aggLabel;

      // Appends the null renderer's plain text, because a null output type with html false selects
      // the text branch.
      renderNull(componentContext, renderConfig, sb, null, null, false);
      
      return sb.toString();
      
    } catch (IOException ioe) {
      // unlikely -- StringBuilder does not throw IOException
      LOG.error("Exception evaluating timeline objects for text output", ioe);
      return "";
    }
  }

  /**
   * AJAX output reuses the HTML markup, written to the context's own writer.
   */
  protected void renderAJAXImpl(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig,
                                @Nullable Object value) throws IOException {
    renderHTMLImpl(renderContext, renderContext.getOut(), value, renderConfig);
  }

  /**
   * Writes one outer div filling its container and, inside it, one floated div per segment that
   * holds objects, sized in percent of the range. Scripts from the render config go on the outer
   * div; local reactions go on each segment div and need a fragment object cache to hold the
   * handler that later resolves the segment index. Without local dwell, each segment gets an
   * inline tooltip when the tooltip rule is all.
   */
  @SuppressWarnings({"ConstantConditions"})
  protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out,
                                @Nullable Object value, @Nullable RenderConfig renderConfig)
    throws IOException {

    // With html true, a null or non-list value has already been rendered into out by the null or
    // error renderer; when timePath is unset nothing is written.
    List<?> timelineObjects = evaluateValue(renderContext, renderConfig, out, value, null, true);
    if (timelineObjects == null || timePath == null)
      return;

    FragmentObjectCache fragmentObjectCache = null;
    ActionScriptRenderer componentDwellRenderer = renderConfig != null ? renderConfig.getDwellRenderer() : null;
    ActionScriptRenderer componentClickRenderer = renderConfig != null ? renderConfig.getClickRenderer() : null;
    boolean hasComponentDwellAction = componentDwellRenderer != null;
    boolean hasComponentSelectAction = componentClickRenderer != null;
    // A component-level script overrides the matching local reaction, so local select or dwell
    // applies only when the render config has no click or dwell renderer.
    boolean hasLocalDwellAction = (dwellReaction != null && !hasComponentDwellAction);
    boolean hasLocalSelectAction = (selectReaction != null && !hasComponentSelectAction);
    boolean hasLocalActions = hasLocalDwellAction || hasLocalSelectAction;

    // Local actions rely on a handler kept in the fragment object cache; without a cache the whole
    // value goes to the error renderer. The assignment inside the condition also sets
    // fragmentObjectCache for the lookups further down.
    if (hasLocalActions &&
        (renderConfig == null || (fragmentObjectCache = renderConfig.getFragmentObjectCache()) == null)) {
      LOG.error("Error -- no fragment object cache for storing Timeline Renderer action handlers");
      errorRenderer.renderHTML(renderContext, out, value);
      return;
    }

    // The new counter value makes this render's action id differ from those of earlier renders on
    // the same instance.
    renderId++;

    RenderConfig.RenderTooltipRule tooltipRule;
    // With no rule given, every segment gets a tooltip.
    if (renderConfig == null || renderConfig.getRenderTooltipRule() == null) {
      tooltipRule = RenderConfig.RenderTooltipRule.all;
    } else {
      tooltipRule = renderConfig.getRenderTooltipRule();
    }
    TimeRange tr = renderContext.getTimeRange();
    Calendar timestamp = renderContext.getTimestamp();
    SpecificTimeRange specificTimeRange = tr.createTimeRange(timestamp);

    // The segment count comes from the minimum size in percent; for example 100 / 4 gives 25
    // segments, each 4% wide.
    List<TimelineSegment> aggObjects =
      aggregateTimelineObjects(timelineObjects, renderContext, specificTimeRange, 100/minSegmentSize);

    String actionId = null;
    if (hasLocalActions) {
      // Joins the renderer id and the render counter, so renderId 3 yields the id followed by .r3;
      // the same key is used to fetch the script handlers for each segment below.
      actionId = getId() + ".r" + renderId;

      try {
        RendererEntity rendererEntity = ModuleManager.getRenderer(getId());
  
        // The handler keeps the same segment list whose indexes are emitted as divIndex, and
        // receives only the reactions that are active locally.
        TimelineActionHandler actionHandler =
          new TimelineActionHandler(aggObjects,
                                    hasLocalSelectAction ? selectReaction : null,
                                    hasLocalDwellAction ? dwellReaction : null,
                                    rendererEntity);
        fragmentObjectCache.store(actionId, actionHandler);
      } catch (DefinitionNotFoundException dnfe) {
        // no renderer definition: no action handler is stored
      }
    }

    Date startRange = specificTimeRange.getStart();
    Date endRange = specificTimeRange.getEnd();
    long startRangeTime = startRange.getTime();
    long endRangeTime = endRange.getTime();
    // Segment positions are fractions of this extent; lastEndPct tracks where the previously drawn
    // segment ended.
    long rangeExtentTime = endRangeTime - startRangeTime;
    double lastEndPct = 0;

    // The outer div carries the component-level click and hover scripts, so they apply to the bar
    // as a whole.
    out.append("<div style=\"width: 100%; height: 100%;");
    if (hasComponentSelectAction)
      out.append(" cursor: pointer;");
    out.append("\"");
    if (hasComponentSelectAction) {
      out.append(" onclick=\"");
      componentClickRenderer.render(out);
      out.append("\"");
    }
    if (hasComponentDwellAction) {
      out.append(" onmouseover=\"");
      componentDwellRenderer.render(out);
      out.append("\"");
    }
    out.append(">");

    // Starts at -1 and is incremented before the skip test, so it always equals the segment's
    // position in aggObjects, which the action handler uses to look the segment up.
    int divIndex = -1;
    for (Iterator<TimelineSegment> it=aggObjects.iterator(); it.hasNext(); ) {
      TimelineSegment agg = it.next();
      ++divIndex;
      // A segment that received no object has no actual start and is left as empty space, absorbed
      // into the margin of the next drawn segment.
      if (agg.getActualStart() == null)
        continue;
      Date start = agg.getActualStart();
      Date end = agg.getActualEnd();

      if (end != null) {
        long startTime = start.getTime();
        long endTime = end.getTime();
        // Uses the clipped actual start and end, not the segment bounds, as fractions of the
        // range.
        double startPct = (double)(startTime - startRangeTime) / rangeExtentTime;
        double endPct = (double)(endTime - startRangeTime) / rangeExtentTime;

        int scale = 100;
        if (renderContext.getUserAgent().getType() == UserAgent.Type.ie &&
            !it.hasNext()) {
          // IE: scale the last segment down to leave a margin
          scale = 96;
        }

        // The divs float left one after another, so each margin is the gap since the previously
        // drawn segment's end. For example, a previous end of 0.30 and a segment from 0.45 to 0.60
        // give margin-left 15% and width 15%.
        out.append("<div style=\"float: left; margin-left: ");
        out.append(String.valueOf(Math.round((startPct - lastEndPct) * scale)));
        out.append("%; ");

        out.append("width: ");
        out.append(String.valueOf(Math.round((endPct - startPct) * scale)));
        out.append("%; ");

        out.append("height: 100%; ");
        // Local select shows a pointer on each segment; with a component-level select the segment
        // inherits the outer div's pointer; otherwise the default cursor is set.
        if (hasLocalSelectAction)
          out.append("cursor: pointer; ");
        else if (!hasComponentSelectAction)
          out.append("cursor: default; ");

        lastEndPct = endPct;

        Color color = agg.getColor();
        // A segment whose winning object had no color is drawn without a background.
        if (color != null) {
          out.append("background-color: ");
          out.append(ColorUtils.fromColor(color));
          out.append(";");
        }
        out.append("\"");

        // Tells the handler which action fired and which segment was targeted; the parameters are
        // set on the handler for this action id before it renders each segment's script.
        if (hasLocalSelectAction) {
          ActionScriptHandler selectHandler = fragmentObjectCache.getActionScriptHandler(ActionScriptHandler.Type.normal, actionId);
          setActionScriptHandlerParams(selectHandler, "select", divIndex);
          out.append(" onclick=\"");
          selectHandler.render(out);
          out.append("\"");
        }

        if (hasLocalDwellAction) {
          ActionScriptHandler dwellHandler = fragmentObjectCache.getActionScriptHandler(ActionScriptHandler.Type.dwell, actionId);
          setActionScriptHandlerParams(dwellHandler, "dwell", divIndex);
          out.append(" onmouseover=\"");
          dwellHandler.render(out);
          out.append("\"");
        }
        else if (tooltipRule == RenderConfig.RenderTooltipRule.all) {
          out.append(" onmouseover=\"Tooltip.setupFromText(this, '");
          StringBuilder sb = new StringBuilder(256);
          sb.append("<div>");
          sb.append(agg.getTooltipText(renderContext));
          sb.append("</div>");
          // HTML-escaped and then JavaScript-escaped because the markup sits inside a
          // single-quoted JavaScript string within a double-quoted HTML attribute.
          String escapedText = StringEscapeUtils.escapeHtml(sb.toString());
          out.append(StringEscapeUtils.escapeJavaScript(escapedText));
          out.append("')\"");
        }

        out.append(">&nbsp;</div>");
      }
    }

    out.append("</div>");
  }

  /**
   * Sets the two parameters that TimelineActionHandler.setup reads back: the action name, select
   * or dwell, and the segment index as text.
   */
  private static void setActionScriptHandlerParams(ActionScriptHandler actionScriptHandler, String timelineAction, int divIndex) {
    actionScriptHandler.setParameter("timelineAction", timelineAction);
    actionScriptHandler.setParameter("divIndex", String.valueOf(divIndex));
  }

  /**
   * Draws each segment that holds objects and has a color as a filled rectangle, at the same
   * fractional position as in HTML, scaled to the render width in points. Width and height default
   * to 100 by 20 when there is no render config. The context's draw style is swapped for a fill
   * style while drawing and restored afterwards.
   */
  protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig)
    throws IOException {

    // With OutputType.pdf, null and error cases render straight into the PDF context, so no
    // Appendable is needed.
    List<?> timelineObjects = evaluateValue(pdfContext, renderConfig, null, value, OutputType.pdf, false);
    if (timelineObjects == null || timePath == null)
      return;

    TimeRange tr = pdfContext.getTimeRange();
    Calendar timestamp = pdfContext.getTimestamp();
    SpecificTimeRange specificTimeRange = tr.createTimeRange(timestamp);

    List<TimelineSegment> aggObjects =
      aggregateTimelineObjects(timelineObjects, pdfContext, specificTimeRange, 100 / minSegmentSize);

    Date startRange = specificTimeRange.getStart();
    Date endRange = specificTimeRange.getEnd();
    long startRangeTime = startRange.getTime();
    long endRangeTime = endRange.getTime();
    long rangeExtentTime = endRangeTime - startRangeTime;

    JCDrawStyle currentStyle = pdfContext.getPDFDrawStyle();
    double width = 100;
    double height= 20;
    if (renderConfig != null) {
      width = renderConfig.getRenderWidth();
      height= renderConfig.getRenderHeight();
    }
    JCFlowInfo flowInfo = pdfContext.getPDFCurrentFrame().getFlowInfo();

    // set up one time
    JCDrawStyle ds = new JCDrawStyle("fill");

    for (TimelineSegment agg : aggObjects) {
      if(agg.getActualStart()== null) continue;
      Date start = agg.getActualStart();
      Date end = agg.getActualEnd();

      Color color = agg.getColor();
      // Unlike the HTML output, segments without a color are not drawn at all.
      if (end != null && color != null) {
        ds.setFillForegroundColor(color);

        long startTime = start.getTime();
        long endTime = end.getTime();
        double startPct = (double)(startTime - startRangeTime) / rangeExtentTime;
        double endPct = (double)(endTime - startRangeTime) / rangeExtentTime;
        
        // draw a flat rectangle from startPct to endPct of the total width
        try {
          // Only the insertion X moves: the left edge is startPct of the width, so startPct 0.25
          // on a 200-point width puts the rectangle at 50 points.
          double left = startPct * width;
          flowInfo.insertion.setX(new JCUnit.Measure(JCUnit.POINTS, left));
          double wide = (endPct - startPct) * width;
          JCUnit.Dimension rect = new JCUnit.Dimension(JCUnit.POINTS, wide, height);
          pdfContext.setPDFDrawStyle(ds);
          pdfContext.renderEmbedFillRect(rect);
        } catch (EndOfFrameException eofe) {
          // When the frame runs out of space, a localized error message is rendered and the loop
          // goes on with the next segment.
          LOG.warn("Error rendering: "+id,eofe);
          String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
          pdfContext.renderError(msg);
        }
      }
    }
    // restore style
    pdfContext.setPDFDrawStyle(currentStyle);

  }

  /**
   * Excel gets the same single label as text output, because getRenderedTextImpl passes a null
   * output type and collects any null or error text in its own builder. Cells are merged only when
   * a span is greater than 1.
   */
  protected void renderExcelImpl(@NotNull ExcelContext excelContext, @Nullable Object value, @Nullable RenderConfig renderConfig, int colspan, int rowspan) {
    String text = getRenderedTextImpl(excelContext, value, renderConfig);

    if (colspan <= 1 && rowspan <= 1)
      excelContext.addCell(text);
    else
      excelContext.addCell(text, colspan, rowspan);
  }

  /**
   * Dumps the raw object list with the resolved time range and no aggregation, so timePath is not
   * needed here; a new RenderConfigImpl is passed because this method receives no render config.
   */
  protected void renderXMLImpl(@NotNull XmlContext xmlContext, @Nullable Object value) throws IOException {
    List<?> timelineObjects = evaluateValue(xmlContext, new RenderConfigImpl(), null, value, OutputType.xml, false);
    if (timelineObjects == null)
      return;

    TimeRange tr = xmlContext.getTimeRange();
    Calendar timestamp = xmlContext.getTimestamp();
    SpecificTimeRange specificTimeRange = tr.createTimeRange(timestamp);

    xmlContext.dumpList(timelineObjects, specificTimeRange);
  }

  /**
   * A set timelineObjects property replaces the passed value, and a set but null entry counts as
   * null. Returns the list, or null once the null renderer (null value) or the error renderer
   * (failed evaluation or non-list value) has produced output for the given output type; callers
   * must stop on null.
   */
  protected List<?> evaluateValue(ComponentContext renderContext, RenderConfig renderConfig,
                                  Appendable out, Object value,
                                  OutputType outputType, boolean html) throws IOException {
    if (rootConfig.isSet(TimelineRenderer.TL_OBJECTS_PROPERTY_NAME)) {
      RuntimeValue tlObjectsRV = (RuntimeValue) rootConfig.get(TimelineRenderer.TL_OBJECTS_PROPERTY_NAME);
      if (tlObjectsRV != null) {
        try {
          value = tlObjectsRV.getValue(renderContext);
        } catch (RuntimeValueException rve) {
          LOG.error("Error evaluating Timeline Renderer timeline objects rv ", rve);
          // The exception is handed to the error renderer with the same output type and html flag
          // as the caller's output.
          renderError(renderContext, renderConfig, out, rve, outputType, html);

          return null;
        }
      } else {
        value = null;
      }
    }

    if (value == null) {
      renderNull(renderContext, renderConfig, out, null, outputType, html);
      
      return null;
    } else if (!(value instanceof List)) {
      LOG.error("Error -- attempt to render a non-list value "+value+" with Timeline Renderer");
      renderError(renderContext, renderConfig, out, null, outputType, html);
      
      return null;
    } else {
      return (List<?>)value;
    }
  }

  /**
   * Splits the range into numSegments equal buckets and offers each usable object to every bucket
   * it overlaps; each bucket keeps the winning severity or state. Items that are not data objects,
   * or whose start is null, are skipped. Colors for compared states come from a map built in
   * advance for all possible values and extended when unseen states appear.
   */
  protected List<TimelineSegment> aggregateTimelineObjects(List<?> timelineObjects,
                                                           ComponentContext componentContext,
                                                           SpecificTimeRange specificTimeRange,
                                                           int numSegments) {
    Theme theme = componentContext.getTheme();
    Palette componentPalette = theme.getPalette("/theme/style[@name=\"componentPalette\"]");

    List<Object> possibleValues = createPossibleValueList(timelineObjects, specificTimeRange);
    Map<Object, PaletteEntry> statePEMap = assignColorsToPossibleValues(possibleValues, componentPalette);
    // Unseen states take palette entries numbered from the map size onward; with three values
    // already mapped, the first unseen state gets entry 3.
    int peIndex = statePEMap.size();

    Date rangeStart = specificTimeRange.getStart();
    Date rangeEnd = specificTimeRange.getEnd();
    long rangeStartMs = rangeStart.getTime();
    long rangeEndMs = rangeEnd.getTime();

    long rangeExtentMs = rangeEndMs - rangeStartMs;
    // Integer division, so the remainder goes to the last segment: 1,000,005 ms over 100 segments
    // gives 10,000 ms steps, and the last segment runs 10,005 ms to the range end.
    int segIntervalMs = (int) (rangeExtentMs / numSegments);
    Calendar segCal = Calendar.getInstance();
    segCal.setTime(rangeStart);

    List<TimelineSegment> aggTimelineObjects = new ArrayList<TimelineSegment>();
    for (int i = 0; i < numSegments; i++) {
      TimelineSegment seg = new TimelineSegment();
      seg.setSegmentStart(segCal.getTime());
      segCal.add(Calendar.MILLISECOND, segIntervalMs);
      // The last segment is closed at the range end rather than at the stepped calendar time,
      // which absorbs the rounding remainder.
      if (i < numSegments - 1)
        seg.setSegmentEnd(segCal.getTime());
      else
        seg.setSegmentEnd(rangeEnd);

      aggTimelineObjects.add(seg);
    }

    for (Object tlo : timelineObjects) {
      if (!(tlo instanceof DataObject))
        continue;
      DataObject tloDObj = (DataObject) tlo;

      Date start = ConversionUtils.convertToDate(tloDObj.get(timePath, specificTimeRange));
      if (start == null)
        continue;
      Date end = null;
      // The end comes from endTimePath if that is set, otherwise from adding durationPath seconds
      // to the start; when neither gives a value, the object is treated as an instant at its
      // start.
      if (endTimePath != null) {
        end = ConversionUtils.convertToDate(tloDObj.get(endTimePath, specificTimeRange));
      }
      else if (durationPath != null) {
        int duration = ConversionUtils.convertToInt(tloDObj.get(durationPath, specificTimeRange));
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(start);
        tmpCal.add(Calendar.SECOND, duration);
        end = tmpCal.getTime();
      }

      if (end == null)
        end = start;

      Severity sev = null;
      Object state = null;
      Color color = null;
      String label = null;
      // Severity takes precedence over state comparison: with a severity path the state stays
      // null, and a missing severity object leaves severity, color and label all null.
      if (severityPath != null) {
        DataObject sevDObj = (DataObject) tloDObj.get(severityPath, specificTimeRange);
        if (sevDObj != null) {
          sev = Severity.stateToSeverity(sevDObj, componentContext);
          color = sev.getColor(componentContext);
          label = sev.getLocalizedName(componentContext.getUserLocale());
        }
      } else if (compareOnPath != null) {
        state = tloDObj.get(compareOnPath, specificTimeRange);
        PaletteEntry statePE;
        // A state seen for the first time claims the next palette entry and keeps it for later
        // objects, so equal states share a color.
        if (statePEMap.containsKey(state)) {
          statePE = statePEMap.get(state);
        } else {
          statePE = componentPalette.getEntry(peIndex++);
          statePEMap.put(state, statePE);
        }

        // The entry's fill-color is preferred, with its plain color as the fallback.
        color = statePE.getColor("fill-color");
        if (color == null)
          color = statePE.getColor("color");

        // A data object state with a name property is labelled with its localized name; other
        // states use their string conversion, or toString when the conversion rejects them.
        if (state instanceof DataObject && ((DataObject)state).getType().findProperty("name") != null) {
          label = ConversionUtils.convertToString(((DataObject)state).getLocalizedValue("name", componentContext.getUserLocale(), specificTimeRange));
        } else {
          try {
            label = ConversionUtils.convertToString(state);
          } catch (IllegalArgumentException iae) {
            label = state.toString();
          }
        }

        // The label is already fixed, so swapping the state for its valueSet index only affects
        // ordering. Ascending order uses the index as is; any other order reverses it, so in a
        // three-item set index 0 becomes 2. States not in the set keep their own value.
        if (valueSet != null) {
          int found = valueSet.indexOf(state);
          if (found >= 0)
            if (valueSetOrder == TimelineValueSetOrder.ascending)
              state = found;
            else
              state = valueSet.size() - found - 1;
        }
      }

      // Segments are in time order, so once the object ends before a segment starts, no later
      // segment can overlap it.
      for (TimelineSegment agg : aggTimelineObjects) {
        // skip fully outside range
        if (end.before(agg.getSegmentStart()))
          break;
        if (start.after(agg.getSegmentEnd()))
          continue;

        agg.checkAndAddObject(componentContext, tlo, sev, state, valueSetOrder, color, label, start, end);
      }
    }

    return aggTimelineObjects;
  }

  /**
   * Lists the values that get colors before any data is seen: the explicit value set if there is
   * one, otherwise every instance of each distinct enum type found among the compared states.
   * Taking full instance lists ties a value's color to its position in its enum, not to which
   * values happen to occur. Returns null when neither source applies, including when no compared
   * state is an enum data object.
   */
  protected List<Object> createPossibleValueList(List<?> timelineObjects, SpecificTimeRange specificTimeRange) {
    List<Object> possibleValues = null;

    if (valueSet != null) {
      possibleValues = valueSet;
    } else if (compareOnPath != null) {
      List<Type> allTypes = new ArrayList<Type>();
      for (Object tlo : timelineObjects) {
        if (tlo instanceof DataObject) {
          Object state = ((DataObject) tlo).get(compareOnPath, specificTimeRange);
          if (state != null && state instanceof DataObject) {
            Type stateType = ((DataObject) state).getType();
            if (stateType.isEnum() && !allTypes.contains(stateType)) {
              if (possibleValues == null)
                possibleValues = new ArrayList<Object>();
              possibleValues.addAll(stateType.getInstances());

              allTypes.add(stateType);
            }
          }
        }
      }
    }
    return possibleValues;
  }

  /**
   * Maps values to palette entries by position: the style set covers the first values, and the
   * rest take consecutive component palette entries from 0. With a two-entry style set and four
   * values, the third and fourth values get palette entries 0 and 1. A null list gives an empty
   * map.
   */
  protected Map<Object, PaletteEntry> assignColorsToPossibleValues(List<Object> possibleValues, Palette componentPalette) {
    Map<Object, PaletteEntry> statePEMap = new HashMap<Object, PaletteEntry>();
    int peIndex = 0;
    if (possibleValues != null) {
      int valueIndex = 0;
      for (Object valueItem : possibleValues) {
        PaletteEntry statePE;
        if (styleSet != null && styleSet.size() > valueIndex)
          statePE = styleSet.get(valueIndex);
        else
          statePE = componentPalette.getEntry(peIndex++);
        statePEMap.put(valueItem, statePE);

        valueIndex++;
      }
    }


    return statePEMap;
  }

  /**
   * Dispatches on the output type: for PDF, Excel, XML and AJAX the context is cast to the
   * matching type and receives the output, and out is not used. Otherwise HTML goes to out through
   * renderHTML, and plain text is appended to out.
   */
  protected void renderError(ComponentContext componentContext, RenderConfig renderConfig,
                             @NotNull Appendable out, Exception exc, OutputType outputType, boolean html) throws IOException {
    if (outputType == OutputType.pdf) {
      errorRenderer.renderPDF((RenderPDFContext)componentContext, exc);
      return;
    } else if (outputType == OutputType.excel) {
      errorRenderer.renderExcel((ExcelContext)componentContext, exc);
      return;
    } else if (outputType == OutputType.xml) {
      errorRenderer.renderXML((XmlContext)componentContext, exc);
      return;
    } else if (outputType == OutputType.ajax) {
      errorRenderer.renderAJAX((RenderContext)componentContext, exc);
      return;
    }

    if (html)
      errorRenderer.renderHTML((RenderContext)componentContext, out, exc);
    else
      out.append(errorRenderer.getRenderedText(componentContext, out, null));
  }

  /**
   * Same dispatch as renderError, but through the null renderer with a null value; exc is not
   * used.
   */
  protected void renderNull(ComponentContext componentContext, RenderConfig renderConfig,
                            @NotNull Appendable out, Exception exc, OutputType outputType, boolean html) throws IOException {
    if (outputType == OutputType.pdf) {
      nullRenderer.renderPDF((RenderPDFContext)componentContext, null);
      return;
    } else if (outputType == OutputType.excel) {
      nullRenderer.renderExcel((ExcelContext)componentContext, null);
      return;
    } else if (outputType == OutputType.xml) {
      nullRenderer.renderXML((XmlContext)componentContext, null);
      return;
    } else if (outputType == OutputType.ajax) {
      nullRenderer.renderAJAX((RenderContext)componentContext, null);
      return;
    }

    if (html)
      nullRenderer.renderHTML((RenderContext)componentContext, out, null);
    else
      out.append(nullRenderer.getRenderedText(componentContext, out, null));
  }

  /**
   * One time bucket of the bar. segStart and segEnd are fixed bounds; actualStart and actualEnd
   * grow to the clipped union of added objects; severity, state, color and label belong to the
   * current winner; the tooltip text gathers one line per object. It is an inner class because it
   * reads the renderer's showNormalSeverity and showInfoSeverity settings.
   */
  public class TimelineSegment {
    protected List<Object> tloList;

    protected Date segStart;
    protected Date segEnd;
    protected Date actualStart;
    protected Date actualEnd;
    protected Severity segSeverity;
    protected Object segState;
    protected Color segColor;
    protected String segLabel;

    protected StringBuilder tooltipContainsText;

    public Date getSegmentStart() {
      return segStart;
    }
    public void setSegmentStart(Date segStart) {
      this.segStart = segStart;
    }
    public Date getActualStart() {
      return actualStart;
    }
    public void setActualStart(Date actualStart) {
      this.actualStart = actualStart;
    }
    public Date getSegmentEnd() {
      return segEnd;
    }
    public void setSegmentEnd(Date segEnd) {
      this.segEnd = segEnd;
    }
    public Date getActualEnd() {
      return actualEnd;
    }
    public void setActualEnd(Date actualEnd) {
      this.actualEnd = actualEnd;
    }
    public Severity getSegSeverity() {
      return segSeverity;
    }
    public void setSegSeverity(Severity sev) {
      this.segSeverity = sev;
    }
    public Object getSegState() {
      return segState;
    }
    public void setSegState(Object segState) {
      this.segState = segState;
    }
    public Color getColor() {
      return segColor;
    }
    public void setColor(Color color) {
      this.segColor = color;
    }
    public String getLabel() {
      return segLabel;
    }

    public List<Object> getObjectList() {
      return tloList;
    }

    /**
     * Drops normal-severity objects unless showNormalSeverity is set and info-severity objects
     * unless showInfoSeverity is set. It then adds the object when its start or end lies inside
     * the segment, or when it starts before and ends after it. The tests use strict before and
     * after, so a time equal to a segment bound does not count as inside.
     */
    public void checkAndAddObject(ComponentContext componentContext,
                                  Object tlo, Severity sev, Object state,
                                  TimelineValueSetOrder order,
                                  Color objColor, String label,
                                  Date start, Date end) {
      if (sev != null &&
          (!showNormalSeverity && sev == Severity.normal) ||
          (!showInfoSeverity && sev == Severity.info))
        return;

      if ((start.after(segStart) && start.before(segEnd)) ||
          (end.after(segStart) && end.before(segEnd)) ||
          (start.before(segStart) && end.after(segEnd))) {
        addObject(componentContext, tlo, sev, state, order, objColor, label, start, end);
      }
    }

    /**
     * Records the object, appends its span and label to the tooltip, decides whether it becomes
     * the segment's winner, and widens the actual span. Severities win by higher ordinal; no
     * severity or Severity.none falls through to state comparison, where the first state stays
     * unless a later one compares greater under ascending or lower under descending order.
     */
    private void addObject(ComponentContext componentContext,
                           Object tlo, Severity sev, Object state,
                           TimelineValueSetOrder order,
                           Color objColor, String label,
                           Date start, Date end) {
      if (tloList == null)
        tloList = new ArrayList<Object>();
      tloList.add(tlo);

      if (tooltipContainsText == null) {
        tooltipContainsText = new StringBuilder(256);
        tooltipContainsText.append(i18n.getString(componentContext.getUserLocale(), "segmentContains"));
      }

      tooltipContainsText.append("<br/>");
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, componentContext.getUserLocale());
      tooltipContainsText.append(dateFormat.format(start));
      tooltipContainsText.append(" - ");
      tooltipContainsText.append(dateFormat.format(end));
      // A missing label is shown as the localized unknown state text, which also becomes the
      // segment label if this object wins.
      if (label == null)
        label = i18n.getString(componentContext.getUserLocale(), "unknownState");
      tooltipContainsText.append(" ");
      tooltipContainsText.append(label);

      // a higher severity wins; without a severity the state is compared by the value set order
      if (sev != null && sev != Severity.none) {
        if (segSeverity == null || sev.ordinal() > segSeverity.ordinal()) {
          segSeverity = sev;
          segColor = objColor;
          segLabel = label;
        }
      } else if (state != null) {
        Object aggState = segState;
        if (aggState == null) {
          segState = state;
          segColor = objColor;
          segLabel = label;
        }
        else if (state instanceof DataObject && aggState instanceof DataObject) {
          // States are compared only when both are data objects or both are plain comparables; a
          // mixed pair leaves the current winner unchanged.
          DataObject stateDObj = (DataObject)state;
          DataObject aggstateDObj = (DataObject)aggState;
          int cmp = stateDObj.compareTo(aggstateDObj);
          if ((order == TimelineValueSetOrder.ascending && cmp > 0) ||
              (order == TimelineValueSetOrder.descending && cmp < 0)) {
            segState = state;
            segColor = objColor;
            segLabel = label;
          }
        }
        else if (state instanceof Comparable && !(state instanceof DataObject) && !(aggState instanceof DataObject)) {
          Comparable<Object> comparable = (Comparable<Object>)state;
          int cmp = comparable.compareTo(aggState);
          if ((order == TimelineValueSetOrder.ascending && cmp > 0) ||
              (order == TimelineValueSetOrder.descending && cmp < 0)) {
            segState = state;
            segColor = objColor;
            segLabel = label;
          }
        }
      }

      // Clips the object to the segment and merges it into the actual span: for a segment from
      // 10:00 to 10:05 and an object from 09:58 to 10:02, the actual span becomes 10:00 to 10:02.
      Date newStart;
      if (start.after(segStart))
        newStart = start;
      else
        newStart = segStart;

      if (actualStart == null || newStart.before(actualStart))
        actualStart = newStart;

      Date newEnd;
      if (end.before(segEnd))
        newEnd = end;
      else
        newEnd = segEnd;
      if (actualEnd == null || newEnd.after(actualEnd))
        actualEnd = newEnd;
    }

    /**
     * Builds the clipped span and winning label, a line break, then the lines gathered for each
     * object. It is only called for segments with an actual start, so at least one object has
     * filled the contained text.
     */
    public String getTooltipText(ComponentContext componentContext) {
      StringBuilder preSB = new StringBuilder(256);
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, componentContext.getUserLocale());
      preSB.append(dateFormat.format(actualStart));
      preSB.append(" - ");
      preSB.append(dateFormat.format(actualEnd));
      if (segLabel != null) {
        preSB.append(" ");
        preSB.append(segLabel);
      }

      preSB.append("<br/>");
      preSB.append(tooltipContainsText);

      return preSB.toString();
    }
  }

  /**
   * Answers a select or dwell event from a rendered segment div. It reads the action name and
   * segment index sent back as parameters, publishes time range and object data into the action
   * context under names mapped by the renderer entity, and returns the matching reaction. It holds
   * the segment list of the render that stored it, so the index refers to that render's layout.
   */
  public static class TimelineActionHandler implements ActionHandler {
    private List<TimelineSegment> segments;
    private Reaction selectReaction;
    private Reaction dwellReaction;
    private RendererEntity rendererEntity;

    public TimelineActionHandler(List<TimelineSegment> segments,
                                 Reaction selectReaction, Reaction dwellReaction,
                                 RendererEntity rendererEntity) {
      this.segments = segments;
      this.selectReaction = selectReaction;
      this.dwellReaction = dwellReaction;
      this.rendererEntity = rendererEntity;
    }

    public Reaction setup(@NotNull ActionContext actionContext) {
      String timelineAction = actionContext.getParameter("timelineAction");
      String divId = actionContext.getParameter("divIndex");

      Context thisContext = actionContext.getContext();
      // The index is the segment's position in the list, matching the divIndex emitted in the
      // HTML.
      TimelineSegment segment = segments.get(Integer.valueOf(divId));
      Date start = segment.getSegmentStart();
      Date end = segment.getSegmentEnd();

      // The current time range is always published, under the mapped name, or under timeRange when
      // no mapping exists.
      String trKey = rendererEntity.getGeneratedContextMapping("timeRange");
      if (trKey == null) trKey = "timeRange";
      thisContext.put(trKey, actionContext.getTimeRange());

      if (end != null && start != null) {
        // The selected range uses the segment's full bounds, not its clipped span, with a
        // granularity equal to its length; a one-hour range split into 100 segments gives 36,000
        // ms.
        long gran = end.getTime() - start.getTime();
        TimeRange selectedTimeRange = new CustomTimeRange(start, end, gran);

        trKey = rendererEntity.getGeneratedContextMapping("selectedTimeRange");
        if (trKey != null)
          thisContext.put(trKey, selectedTimeRange);
      }

      // Published only when mapped; for a segment that never received an object the list is null.
      trKey = rendererEntity.getGeneratedContextMapping("selectedTimelineObjects");
      if (trKey != null)
        thisContext.put(trKey, segment.getObjectList());

      // Any action name other than select or dwell yields a null reaction.
      Reaction reaction = null;
      if ("select".equals(timelineAction)) {
        reaction = selectReaction;
      } else if ("dwell".equals(timelineAction)) {
        reaction = dwellReaction;
      }

      return reaction;
    }
  }
}
