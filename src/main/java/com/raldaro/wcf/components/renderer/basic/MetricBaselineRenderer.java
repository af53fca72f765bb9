/*
 * Renders a metric value against its baseline range in three output forms that share the same
 * evaluator inputs. The HTML form maps the current value to a position relative to the baseline
 * and writes one table row whose cells put the severity-coloured bar before, inside or after the
 * baseline span. The AJAX form writes a set of elements whose ids all derive from one guid, then a
 * script call that passes the value, that position, the baseline, the thresholds and the maximum
 * to a client-side constructor. The PDF form scales values by the frame width over the maximum and
 * draws the baseline, bar, threshold lines, label and icon directly.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Renders a severity background followed by a foreground bar showing
 * the current value as a percentage of the maximum value, then a label and 
 * an icon.
 * 
 */
public class MetricBaselineRenderer extends BaseMetricRenderer
{

    
    /* (non-Javadoc)
     * @see com.raldaro.wcf.components.renderer.basic.BaseMetricRenderer#generateHTML(com.raldaro.wcf.core.component.RenderContext, com.raldaro.wcf.components.renderer.basic.BaseMetricRenderer.RendererEvaluator, java.lang.Appendable)
     */
    @Override
    protected void generateHTML(@NotNull RenderContext renderContext, @NotNull RendererEvaluator<RenderContext> evaluator, @NotNull Appendable out) throws IOException
    {
        // The baseline is used here only through its min and max, and any value outside that range
        // collapses to -1 or 2, so how far outside it lies is not kept.
        MetricBaseline baseline = evaluator.getBaseline();
        
        double current = evaluator.getCurrent();
        
        // Worked example: with a baseline of 20..60 and a current value of 30, location is
        // (30-20)/40 = 0.25; a current value of 10 gives -1 and 70 gives 2.
        double location = getPositionRelativeToBaseline(current, baseline);
        
        Severity severity = evaluator.getSeverity();
        
        out.append("<table class=\"mbaseline\"><tr>");
        
        // A negative location puts the coloured current cell before the left end marker, which
        // becomes thin to show the value lies outside the range.
        if (location < 0)
        {
            // before baseline
            out.append("<td class=\"currentbar ")
                .append(severity.name()).append("\">&nbsp;</td>")
                .append("<td class=\"endbar thin\">&nbsp;</td>");
        }
        else
        {
            // on or after baseline
            out.append("<td class=\"endbar\">&nbsp;</td>");
        }

        // Only in this branch is location a fraction, so the two remainder cells split 100% around
        // the current cell; for location 0.25 the left cell is 25.0% wide and the right one 75.0%.
        if (location <= 1 && location >= 0)
        {
            // on baseline
            
            // TODO - maybe split into one td per threshold
            out.append("<td class=\"remainderbar left\" style=\"width: ")
                .append(String.valueOf(location * 100)).append("%\">&nbsp;</td>");
            
            out.append("<td class=\"currentbar ")
                .append(severity.name()).append("\">&nbsp;</td>");
            
            out.append("<td class=\"remainderbar right\" style=\"width: ")
                .append(String.valueOf(100 - location * 100)).append("%\">&nbsp;</td>");
        }
        else
        {
            // to the right, or obscured
            out.append("<td class=\"remainderbar\">&nbsp;</td>");
        }
        
        // Mirrors the first branch: a location above 1 puts the current cell after a thin right
        // end marker. For a value below, inside or above the range, only one of the three branches
        // writes a current cell.
        if (location > 1)
        {
            // to the right
            out.append("<td class=\"endbar thin\">&nbsp;</td>")
                .append("<td class=\"currentbar ").append(severity.name()).append("\">&nbsp;</td>");
        }
        else
        {
            // on or before the 100% mark
            out.append("<td class=\"endbar\">&nbsp;</td>");
        }
        
        // barOnly drops the label and icon cells, so only the bar cells stay in the row.
        if (! barOnly)
        {
            
            // Text label
            out.append("<td style=\"width: 6em;\">")
                .append(StringEscapeUtils.escapeHtml(evaluator.getLabel()))
                .append("</td>");
            
            // Severity Icon
            String url = severity.getIconURL(renderContext);
            // The icon is a fixed 11 pixels square, used for both the cell width and the img width
            // and height.
            String size = String.valueOf("11");
            out.append("<td style=\"width: ").append(size).append("px\">")
                .append("<img src=\"").append(url);
            // Severity.none gets no alt attribute; the src value's closing quote comes from
            // whichever append runs next, so the tag is closed correctly either way.
            if (severity != Severity.none)
            {
                out.append("\" alt=\"")
                    .append(severity.getLocalizedName(renderContext.getLocale()));
            }
            out.append("\" width=\"").append(size).append("\" height=\"").append(size).append("\"/></td>");
        }
        
        out.append("</tr></table>");
        
    }

    /* (non-Javadoc)
     * @see com.raldaro.wcf.components.renderer.basic.BaseMetricRenderer#generateAJAX(com.raldaro.wcf.core.component.RenderContext, com.raldaro.wcf.components.renderer.basic.BaseMetricRenderer.RendererEvaluator)
     */
    @Override
    protected void generateAJAX(@NotNull RenderContext renderContext, @NotNull RendererEvaluator<RenderContext> evaluator) throws IOException
    {
        MetricBaseline baseline = evaluator.getBaseline();
        
        double current = evaluator.getCurrent();
        
        double location = getPositionRelativeToBaseline(current, baseline);
        
        RenderConfig renderConfig = evaluator.getRenderConfig();
        
        // Every element id below is this guid plus a suffix (_c, _bg, _base, _bar, _thresholds,
        // _label, _icon), so the script call at the end can find them from the same guid.
        String guid = generateGuid(renderContext, evaluator);

        Writer out = renderContext.getOut();
        
        out.append("<div id=\"").append(guid).append("\"");
        
        ActionScriptRenderer selectionRenderer = null;
        ActionScriptRenderer dwellRenderer = null;
        // Click and dwell handlers are optional: with no render config neither attribute is
        // written. Each renderer writes its script straight into the open attribute value.
        if (renderConfig != null)
        {
            selectionRenderer = renderConfig.getClickRenderer();
            dwellRenderer = renderConfig.getDwellRenderer();
        }
        if (selectionRenderer != null)
        {
            out.append(" onclick=\"");
            selectionRenderer.render(out);
            out.append("\"");
        }
        if (dwellRenderer != null)
        {
            out.append(" onmouseover=\"");
            dwellRenderer.render(out);
            out.append("\"");
        }
        
        out.append(">");
        // The relatively positioned container holds the background frame, baseline, bar and empty
        // threshold layer. No widths or offsets are set here; placement is left to the script call
        // below.
        out.append("<div id=\"").append(guid).append("_c\" class=\"renderer\" style=\"position: relative\">");
        
        out.append("<div id=\"").append(guid).append("_bg\" class=\"bgframe\">");
        out.append("<div id=\"").append(guid).append("_base\" class=\"baseline\"></div></div>");

        // The foreground bar
        Severity severity = evaluator.getSeverity();
        out.append("<div id=\"").append(guid).append("_bar\" class=\"currentBar ").append(severity.name()).append("\"></div>");
        
        // Container for the thresholds
        out.append("<div class=\"thresholds\" id=\"").append(guid).append("_thresholds\"></div>");
        
        // Closes the _c container, so the label and icon sit beside it inside the outer guid div.
        out.append("</div>");
        
        if (! barOnly)
        {
            
            // With no severity the alt text is written as an empty attribute rather than left out
            // as in the HTML form.
            String alt = (severity == Severity.none) ? "" : severity.getLocalizedName(renderContext.getLocale());
            String url = severity.getIconURL(renderContext);
            String icon_size = String.valueOf("11");
            
            // Text label
            out.append("<div id=\"").append(guid).append("_label\" class=\"value\"");
            if (evaluator.isFixedWidthValue())
                out.append(" style=\"width: 6em;\"");
            String label = evaluator.getLabel();
            out.append(">").append(StringEscapeUtils.escapeHtml(label)).append("</div>");
            
            // Icon
            
            out.append("<img id=\"").append(guid).
                append("_icon\" src=\"").append(url).
                append("\" alt=\"").append(alt).
                append("\" width=\"").append(icon_size).
                append("\" height=\"").append(icon_size).
                append("\"/>");
        }

        // Closes the outer div that carries the click and dwell handlers.
        out.append("</div>");
        
        // start of generated JS
        
        Writer scriptOut = renderContext.getScriptOut();
        
        // Arguments are positional: guid, pulsing flag, current value, location, baseline,
        // thresholds, maximum value and the cooperative table flag. The baseline's toString output
        // is placed between brackets as an array literal.
        scriptOut.append("new SeverityBaselineRenderer('").append(guid).append("', ")
            .append(String.valueOf(isPulsing(renderContext, severity))).append(", ")
            .append(String.valueOf(current)).append(", ")
            .append(String.valueOf(location)).append(", ")
            .append("[").append(baseline.toString()).append("], ");
        
        scriptOut.append("[");
        scriptOut.append(buildThresholdsString(evaluator.getThresholds()));
        scriptOut.append("], ").
            append(String.valueOf(evaluator.getMaxValue())).append(", ").
            append(String.valueOf(cooperativeTableRender)).
            append(");\n");
        
    }

    @Override
    protected void generatePDF(@NotNull RenderPDFContext pdfContext, @NotNull RendererEvaluator<RenderPDFContext> evaluator) throws IOException
    {
        JCFrame frame = pdfContext.getPDFCurrentFrame();
        JCDrawStyle baseDraw = pdfContext.getPDFDrawStyle();
        Theme theme = pdfContext.getTheme();
    
        // Baseline styles
        JCDrawStyle baselineLine = pdfContext.getThemeDrawStyle(baseDraw, "bar-baseline");
        
        // The baseline is drawn one point thick. The outer style and every threshold style are
        // cloned from this style afterwards, so they inherit that width.
        baselineLine.setLineWidth(new JCUnit.Measure(JCUnit.POINTS, 1));
        
        // Style for the outer parts of the line
        JCDrawStyle baselineOuter = (JCDrawStyle) baselineLine.clone();
        
        String stylePath = "/theme/style[@name=\"bar-baseline\"]";
        // If the theme's bar-baseline style has a background colour, the outer parts of the
        // baseline use it; otherwise they keep the bar-baseline colour.
        ThemeObject th_obj = theme.get(null, stylePath);
        if (th_obj != null)
        {
            Color c = th_obj.getColor("background-color");
            if (c != null)
                baselineOuter.setForegroundColor(c);
        }
        
        // outer style / background for bar
        JCDrawStyle barBG = (JCDrawStyle) baseDraw.clone();
        barBG.setLineWidth(new JCUnit.Measure());
        
        // grab background colour from the theme
        stylePath = "/theme/public/style[@name=\"severity-colours\"]";
        // The bar's unfilled part takes the background colour of the public severity-colours style
        // when the theme defines one.
        th_obj = theme.get(null, stylePath);
        if (th_obj != null)
        {
            Color c = th_obj.getColor("background-color");
            if (c != null)
               barBG.setForegroundColor(c);
        }
        
        // Style for fill of the bar, starts with the background
        JCDrawStyle barFG = (JCDrawStyle) barBG.clone();
        
        Severity severity = evaluator.getSeverity();
        // The fill starts as a copy of the background style, and only its colour is replaced by
        // the severity colour.
        barFG.setForegroundColor( severity.getColor(pdfContext) );
        
        String label = evaluator.getLabel();
        
        // With a fixed-width value, the space kept for the label is measured from a fixed sample
        // string instead of the label, so the bar width does not depend on the label text.
        Rectangle2D bounds = pdfContext.getStringBounds(
                  evaluator.isFixedWidthValue() 
                    ? "mmmmmmm" // TODO - use different fixed width
                    : label);
        double text_width = bounds.getWidth();
        
        Image img = severity.getIcon(pdfContext);
        Icon temp_icon = new ImageIcon(img);
        int img_width = temp_icon.getIconWidth();
    
        JCUnit.Measure frame_width = frame.getSize().getWidth();
        double width = frame_width.getAs(JCUnit.POINTS);
        
        // The label and icon take their widths out of the frame; for example, a 200 point frame
        // with a 40 point label and an 11 wide icon leaves 149 for the bar.
        if (! barOnly)
            width -= text_width + img_width;
        
        // If nothing is left for the bar, no bar is drawn, and the label is printed at this zero
        // or negative x.
        if (width > 0)
        {
            double max = evaluator.getMaxValue();
            // factor turns values into points: with width 149 and max 100, a value of 50 maps to
            // 74.5.
            double factor = width / max;
    
            MetricBaseline baseline = evaluator.getBaseline();
    
            if (baseline.isSet())
            {
                double bmin = baseline.getBaselineMin() * factor;
                double bmax = baseline.getBaselineMax() * factor;
    
                // The outer segments stop one point short of the baseline bracket on each side,
                // and each is drawn only if there is more than a point of room for it.
                if (bmin > 1)
                    frame.drawLine(baselineOuter, 
                        new JCUnit.Point(JCUnit.POINTS, 0, 1), 
                        new JCUnit.Point(JCUnit.POINTS, bmin - 1, 1));
                
                if (bmax < width - 1)
                    frame.drawLine(baselineOuter, 
                        new JCUnit.Point(JCUnit.POINTS, bmax + 1, 1), 
                        new JCUnit.Point(JCUnit.POINTS, width, 1));
                else if (bmax > width) // avoid drawing off-image
                    bmax = width;
                
                // The four points draw a bracket: up from y 1 to 0 at bmin, across at y 0, and
                // back down to y 1 at bmax.
                List<JCUnit.Point> basePoints = new ArrayList<JCUnit.Point>(4);
                basePoints.add(new JCUnit.Point(JCUnit.POINTS, bmin, 1));
                basePoints.add(new JCUnit.Point(JCUnit.POINTS, bmin, 0));
                basePoints.add(new JCUnit.Point(JCUnit.POINTS, bmax, 0));
                basePoints.add(new JCUnit.Point(JCUnit.POINTS, bmax, 1));
    
                frame.drawLine(baselineLine, basePoints);
            }
    
            // bar_end is not clamped; the background rectangle fills from it to the end of the bar
            // area and the severity rectangle from 0 to it, both 8 points tall at y 3.
            double bar_end = evaluator.getCurrent() * factor;
    
            frame.fillRectangle(barBG, new JCUnit.Point(JCUnit.POINTS, bar_end, 3), 
                new JCUnit.Dimension(JCUnit.POINTS, width - bar_end, 8));
           
            frame.fillRectangle(barFG, new JCUnit.Point(JCUnit.POINTS, 0, 3), 
                new JCUnit.Dimension(JCUnit.POINTS, bar_end, 8));
           
            List<MetricThreshold> thresholds = evaluator.getThresholds();

            int numThresholds = thresholds.size();
            int count = 0;
            for (MetricThreshold mt : thresholds)
            {
                JCDrawStyle thresholdStyle = (JCDrawStyle) baselineLine.clone();
                thresholdStyle.setForegroundColor(mt.getSeverity().getColor(pdfContext));
                double x0 = mt.getLowerBound() * factor;
                double x1 = mt.getUpperBound() * factor;
                
                // count goes up before the off-image check, so it still matches each threshold's
                // position in the list.
                count += 1;
    
                // don't bother drawing lines that are off-image
                if (x1 <= 0 || x0 >= width)
                    continue;
                if (x0 < 0) 
                    x0 = 0;
                // Every segment except the last is shortened by a point, leaving a gap between
                // neighbouring thresholds, unless it reaches the right edge, where it is clamped
                // instead.
                if (x1 >= width)
                    x1 = width;
                else if (count < numThresholds)
                    x1 -= 1;
                
                frame.drawLine(thresholdStyle, 
                    new JCUnit.Point(JCUnit.POINTS, x0, 13), 
                    new JCUnit.Point(JCUnit.POINTS, x1, 13));
            }
        }
        
        if (! barOnly )
        {
            // The label starts where the bar area ends, and the icon follows after the measured
            // text width.
            frame.print(pdfContext.getPDFTextStyle(), label, new JCUnit.Point(JCUnit.POINTS, width, 13));
            
            width += text_width;
           
            frame.pasteImage(img, new JCUnit.Point(JCUnit.POINTS, width, 0));
        }
    }

    /**
     * Return current position relative to the baseline.
     * <ul>
     * <li> == 0 at baselineMin
     * <li> == 1 at baselineMax
     * <li> &lt; 0 past the left
     * <li> &gt; 1 past the right
     * </ul>
     * @param current the current value
     * @param baseline the baseline
     * @return the current value minus the min baseline, divided by the baseline range;
     *  -1 if before the min baseline, or 2 if past the max baseline
     */
    private static double getPositionRelativeToBaseline(double current, MetricBaseline baseline)
    {
        double min = baseline.getBaselineMin();
        double max = baseline.getBaselineMax();
        if (current < min)
            return -1;
        else if (current > max)
            return 2;
        else if (max == min)
            return 0;
        else
            return (current - min) / (max - min);
    }
    
}
