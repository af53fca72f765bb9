/*
 * Draws a pulse gauge, optionally overlaid with a history graph, either as HTML backed by cached
 * images or as an image embedded in a PDF. setPropertiesFromTreeConfigRoot must run first, because
 * it fills the shared fields (root configs, width, height, showHistory) that every render path
 * reads. Each render builds a fresh gauge and, when history is on, a graph, then updateData copies
 * bounds, current value and history from a Metric data object into them. The HTML path stores both
 * images in the fragment cache under MD5 ids derived from the renderer id, image format, data
 * identity and time range, and emits a sized div with the gauge as background and the graph as an
 * overlaid img. The PDF path nests the graph inside the gauge and embeds one snapshot.
 */
package com.raldaro.wcf.components.renderer.other;

import com.raldaro.wcf.components.gauge.BasePulseGauge;
import com.raldaro.wcf.components.gauge.Graph;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PulseGaugeRenderer extends BaseRenderer
{
   private static final Log LOG = LogFactory.getLog(PulseGaugeRenderer.class);

   protected static int renderCount = 0;
   /**
    * Incremented by every constructor call and shared by all instances.
    */
   protected static int pgRendererInstance = 0;

   protected ConfigDataObject rootConfig;
   protected ConfigDataObject rootPulseGaugeConfig;
   /**
    * Starts as the configured size but is overwritten with the gauge's actual size during HTML
    * rendering; writeHTML reads it for the img attributes.
    */
   protected int width;
   protected int height;
   protected boolean showHistory = false;
   
   private final static String METRIC_CONFIG_PROPERTY = "metric";   
   private final static String SHOW_HISTORY = "showHistory";

   @SuppressWarnings({"MagicNumber"})
   public PulseGaugeRenderer()
   {
      pgRendererInstance++;
   }

   @Override
   protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject myRootConfig)
   {
      rootConfig = myRootConfig;
      width = myRootConfig.getInt("width");
      height = myRootConfig.getInt("height");
      // A missing sub-object is replaced by an empty config of the property's declared value type,
      // so later reads never see a null rootPulseGaugeConfig.
      rootPulseGaugeConfig = (ConfigDataObject) myRootConfig.get("pulseGauge");
      if (rootPulseGaugeConfig == null)
      {
         // FIXME - we probably should have the init handle creating this.
         rootPulseGaugeConfig = new ConfigDataObjectImpl(myRootConfig.getType().getProperty("pulseGauge").getValueType());
      }
      showHistory = rootPulseGaugeConfig.getBoolean(SHOW_HISTORY);
   }

   @NotNull
   protected String getRenderedTextImpl(@NotNull ComponentContext renderContext, @Nullable Object value, @Nullable RenderConfig renderConfig)
   {
      // No text form exists; the empty string satisfies the non-null contract.
      return "";
   }

   protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
   {
      FragmentObjectCache fragmentObjectCache;
      // The cache is fetched inside the condition; without it there is nowhere to store the images
      // or resolve their URLs, so nothing is written.
      if ((renderConfig == null) || ((fragmentObjectCache = renderConfig.getFragmentObjectCache()) == null))
      {
         LOG.error("Error -- no fragment object cache");
         return;
      }
      
      BasePulseGauge pulseGauge = getPulseGauge(renderContext);      
      
      Graph graph = null;
      if (showHistory)
         graph = getGraph(renderContext);
      
      Pair<DataObject, SpecificTimeRange> theData = updateData(renderContext, value, pulseGauge, graph);
      
      StringBuilder sb = new StringBuilder(64);
      sb.append("wcf.pulse-gauge.");
      sb.append(getId());
      boolean supportsPNG;
      // GIF is chosen only when the agent lacks PNG support and the context is secure; a PNG-less
      // agent over an insecure context still gets PNG and is handled by the filter in writeHTML.
      if(!renderContext.getUserAgent().supports(UserAgent.Feature.png) && renderContext.isSecure())
      {
         supportsPNG = false;
         sb.append("gif");
      }
      else
      {
         supportsPNG = true;
         sb.append("png");
      }
      // Adding the metric's unique id and the time range to the key makes the hashed ids differ
      // whenever the data or period differs, so cached images are not reused across them.
      if (theData != null)
      {
         DataObject dataObj = theData.getFirst();
         if (dataObj != null)
            sb.append(dataObj.getUniqueId());
         SpecificTimeRange spec = theData.getSecond();
         if (spec != null)
         {
            // The frozen form of the range, not the original, supplies the string appended to the
            // key.
            spec = TimeRangeUtils.freeze(spec, renderContext);
            sb.append(spec.toString());
         }
      }
      // The copy is taken before the suffixes, so both ids hash the same prefix plus "gauge" or
      // "graph" and never collide with each other.
      StringBuilder graphSB = new StringBuilder(sb);
      sb.append("gauge");
      String gaugeId = DigestUtils.md5Hex(sb.toString());
      graphSB.append("graph");
      String graphId = DigestUtils.md5Hex(graphSB.toString());

      // Syncing the fields to the gauge makes the div and the graph img use the same dimensions as
      // the gauge image.
      width = pulseGauge.getWidth();
      height = pulseGauge.getHeight();
      pulseGauge.renderToHTML(fragmentObjectCache, gaugeId);
      // The gauge is a background image; the graph img written inside the div overlays it.
      out.append("<div id=\"" + gaugeId + "\" style=\"width:" + width + "px; height:" + height + "px; background-image: url(" + fragmentObjectCache.getLookupURL(gaugeId) + "); background-repeat:no-repeat;\">");
      if (showHistory)
      {
         try
         {
            if (graph != null)
            {
               if (supportsPNG) 
               {
                  graph.renderToHTML(fragmentObjectCache, graphId, ComponentUtils.getPNGEncoder());
               }
               else
               {
                  graph.renderToHTML(fragmentObjectCache, graphId, JCEncodeComponent.GIF);
               }

               writeHTML(renderContext, fragmentObjectCache.getLookupURL(graphId),  out, true);
            }
         }
         catch (Exception ioe)
         {
            LOG.error(ioe);
         }
      }
      out.append("</div>");
   }

    /**
     * Reads the metric from the configured "metric" runtime value if that property is set,
     * otherwise from the passed value. A non-RuntimeValue or a failed evaluation leaves nothing to
     * read and returns null, as does any object that is not a DataObject of type "Metric".
     * Otherwise returns the metric with the context's time range, after pushing bounds and values
     * into the gauge and graph.
     */
    private Pair<DataObject, SpecificTimeRange> updateData(@NotNull ComponentContext renderContext, 
            Object data_obj, BasePulseGauge pulseGauge, Graph graph)   {
        Pair<DataObject, SpecificTimeRange> theData = null;
      
        //metric defined on pulse gauge?
        Object val_obj = null;
        if (rootPulseGaugeConfig.isSet(METRIC_CONFIG_PROPERTY))
        {
           Object rv_obj = rootPulseGaugeConfig.get(METRIC_CONFIG_PROPERTY);
           if (rv_obj instanceof RuntimeValue)
           {
              RuntimeValue rv = (RuntimeValue) rv_obj;
              try
              {
                 val_obj = rv.getValue(renderContext);
              }
              catch (RuntimeValueException rve)
              {
                 LOG.warn("Error evaluating metric property rv ", rve);
              }
           }
        }
        else
        {
           val_obj = data_obj;
        }
        
        if (val_obj instanceof DataObject)
        {
           DataObject sdo = (DataObject) val_obj;
           if (sdo.getType().getName().equals("Metric"))
           {
              Property containmentProperty = sdo.getContainmentProperty();

              assert containmentProperty != null : "containmentProperty is null";
              DataObject unit = containmentProperty.getUnit();

              boolean maxDefined = false;
              boolean minDefined = false;
              double maxD = 0;
              double minD = 0;
              SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);
              theData = new Pair<DataObject, SpecificTimeRange>(sdo, timeRange);
              
              if (unit != null)
              {
                 // The unit's upperBound counts only if positive and lowerBound only if not
                 // negative; otherwise the current value's max and min are tried below.
                 DataObject upper = (DataObject) unit.get("upperBound", timeRange);
                 if (upper != null)
                 {
                    maxD = ConversionUtils.convertToDouble(upper.get("value", timeRange));
                    if (maxD > 0)
                       maxDefined = true;
                 }

                 DataObject lower = (DataObject) unit.get("lowerBound", timeRange);
                 if (lower != null)
                 {
                    minD = ConversionUtils.convertToDouble(lower.get("value", timeRange));
                    if (!(minD < 0))
                       minDefined = true;
                 }
              }
              else
              {
                 LOG.warn("no unit defined for this metric");
              }

              DataObject metricValue = (DataObject) sdo.get("current", timeRange);
              if (metricValue != null)
              {
                 if (!minDefined)
                 {
                    minD = ConversionUtils.convertToDouble(metricValue.get("min", timeRange));
                    if (!(minD < 0))
                       minDefined = true;
                 }

                 if (!maxDefined)
                 {
                    maxD = ConversionUtils.convertToDouble(metricValue.get("max", timeRange));
                    if (maxD > 0)
                       maxDefined = true;
                 }

                 //special case... min and max are the same... widen the range to 0 .. 2 * max.
                 if (minDefined && maxDefined && (minD == maxD))
                 {
                    minD -= minD;
                    maxD += maxD;
                 }

                 // Only the upper bound reaches the gauge; the lower bound is used by the graph
                 // alone.
                 if (maxDefined)
                 {
                    pulseGauge.setMaxValue(maxD);
                 }

                 // The gauge shows the current entry's average, not its latest sample.
                 double value = ConversionUtils.convertToDouble(metricValue.get("average", timeRange));
                 pulseGauge.setValue(value);
              }

              // Callers create the graph whenever showHistory is true, so graph is non-null here;
              // bounds apply even when no current entry exists.
              if (showHistory)
              {
                 if (maxDefined){
                    graph.setMaxValue(maxD);
                    }

                 if (minDefined)
                 {
                    graph.setMinValue(minD);
                 }
                 java.util.List<?> metricHistory = (java.util.List<?>) sdo.get("history", timeRange);
                 assert metricHistory != null : "metricHistory is null";
                 double[] vals = new double[metricHistory.size()];
                 for (int i = 0; i < metricHistory.size(); ++i)
                 {
                    // Null history entries leave 0 at their slot, keeping the array aligned with
                    // the list.
                    DataObject metricVal = (DataObject) metricHistory.get(i);
                    if (metricVal != null)
                       vals[i] = ConversionUtils.convertToDouble(metricVal.get("average", timeRange));
                 }

                 graph.setValues(vals);
              }
           }
        }
        return theData;
    }

    /**
     * renderFragmentID receives the image's lookup URL, which becomes the img source.
     */
    protected void writeHTML(@NotNull RenderContext renderContext, @NotNull String renderFragmentID, @NotNull Appendable out, boolean graph) throws IOException
   {
       out.append("<img src=\"");
       // background images are not allowed width PNG alpha transparency
       // not very pretty but its the best we can do.
       if (!renderContext.getUserAgent().supports(UserAgent.Feature.png) && !renderContext.isSecure() && graph)
       {
          //render a transparent image first, so its the case of gauge showing a grid and the graph not showing.
          //then the transparent image is shown instead of the grey border of the graph shown without the backgroun-image style.
          out.append(renderContext.getContextPath() + "/images/transparent.png\" ");
          out.append("style=\"filter:progid:DXImageTransform.Microsoft.AlphaImageLoader(src='");
          out.append(renderFragmentID);
          out.append("', sizingMethod='image');");
       }
       else
       {
          out.append(renderFragmentID);
       }
      // Uses the width and height fields, which renderHTMLImpl has set to the gauge's size.
      out.append("\" width=\"" + width);
      out.append("\" height=\"" + height); 
      out.append("\"/>");
   }

    private Graph getGraph(@NotNull ComponentContext renderContext)
    {
        // Sized from the width and height fields, so it must be called after they are set.
        Graph graph = new Graph();
        graph.setSize(new Dimension(width, height));
        graph.setProperties(rootPulseGaugeConfig, renderContext.getTheme());
        return graph;
    }

    private BasePulseGauge getPulseGauge(@NotNull ComponentContext renderContext)
    {
        BasePulseGauge bpg = new BasePulseGauge();
        bpg.setPreferredSize(new Dimension(width, height));
        bpg.setSize(bpg.getPreferredSize());
        // A failure evaluating config values is logged and the gauge is still returned with
        // whatever properties were applied.
        try
        {
           bpg.setProperties(renderContext, rootPulseGaugeConfig, renderContext.getTheme());
        }
        catch (RuntimeValueException e)
        {
           LOG.warn(e);
        }        
        return bpg;
    }
    
   @Override
   protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
   {
      BasePulseGauge pulseGauge = getPulseGauge(pdfContext); 
      Graph graph = null;
      
      if (rootPulseGaugeConfig != null)
      {
         // The history flag is reread only if explicitly set; otherwise the value from
         // setPropertiesFromTreeConfigRoot stands.
         if (rootPulseGaugeConfig.isSet(SHOW_HISTORY))
            showHistory = rootPulseGaugeConfig.getBoolean(SHOW_HISTORY);

         if (showHistory)
            graph = getGraph(pdfContext);
        
         updateData(pdfContext, value, pulseGauge, graph);
         
         if (showHistory)
         {
            if (graph != null)
               graph.setOpaque(false);
            // A 1x1 grid makes the transparent graph fill the whole gauge, so one snapshot holds
            // both.
            pulseGauge.setLayout(new GridLayout(1, 1));
            pulseGauge.add(graph);
         }
         
         try
         {
            pdfContext.getPDFCurrentFrame().embedImage(pdfContext.getPDFTextStyle(), pulseGauge.snapshot());
         }
         catch (EndOfFrameException e)
         {
            LOG.error(e);
         }
      }
   }

}
