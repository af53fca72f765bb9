/*
 * Renders a single number or a list of numbers as horizontal bars, either as HTML table markup or
 * as a painted component pasted into a PDF frame. setPropertiesFromTreeConfigRoot fills the layout
 * fields, and both render paths read them. Each path follows the same steps. It resolves the
 * value, gets a scale maximum from the subclass's calcRelativeMaxValue, converts each entry
 * through getNumericValue, and turns each entry into a percent of that maximum capped at 100. It
 * then colours each bar from user-set bar colours, falling back to the theme palette. The HTML
 * path writes nested tables directly. The PDF path builds width, colour and label arrays for
 * NumberBarRendererComponent, which paints them.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.BarRenderer;
import com.raldaro.wcf.core.module.renderer.NumberRendererConfig;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseNumberRenderer;
import com.raldaro.wcf.core.renderers.NumberUnitRenderer;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renderer to display a numeric value as either a single number bar or group of bars.
 */
public abstract class BaseNumberBarRenderer extends NumberUnitRenderer implements BarRenderer
{
    /**
     * Shared logger. It reports bad bar-area-width config, failed colour evaluation and PDF text
     * that did not fit its frame.
     */
    private static final Log LOG = LogFactory.getLog(BaseNumberBarRenderer.class);

    /**
     * Width in ems of one de-emphasized character.
     */
    protected static final double EMS_PER_DEEMPHASIZED_CHARACTER = .75;
    /**
     * Number designated for one character space.
     */
    protected static final double EMS_PER_CHARACTER = 1.0;
    /**
     * Number designated for one space.
     */
    protected static final double EMS_SPACE = 0.5;
    /**
     * Number designated for the decimal point.
     */
    protected static final double EMS_DECIMAL = 0.25;
    /**
     * Number designated for the deemphasize decimal point, if any.
     */
    protected static final double EMS_DEEMPHASIZED_DECIMAL = 0.25;
    /**
     * Just a string of zeros of needed to measure the text that can be into the area.
     */
    protected static String zeros = "0000000000000000000000000000000000000000";
    /**
     * Flag indicating whether the number text is shown beside the bars.
     */
    protected boolean textVisible;
    /**
     * Width of the space where the text is going to be rendered.
     */
    protected String textAreaWidth;
    /**
     * Width of the space where the bar is going to be rendered.
     */
    protected int barAreaWidth;
    /**
     * Height of the bar.
     */
    protected int barHeight;
    /**
     * Height of the space between the bars.
     */
    protected int barSpacing;
    /**
     * If the bars are arranged in a stack or cluster.
     */
    protected boolean stackOrCluster;
    /**
     * Placement of the text to be left or right of each bar.
     */
    protected boolean textLeftOrRight;
    /**
     * Whether the text shows the biggest value ("max") or the total of the values.
     */
    protected String textSource;
    /**
     * Labels to place to the left of the bars.
     */
    protected List<String> barLabels;
    /**
     * Whether the area the bar may drawn into but not part of the percentage bar is displayed.
     */
    protected boolean remainderBarVisible;
    /**
     * Whether the bar is relative to the maximum value.
     */
    protected boolean relativeToMax;
    /**
     * When true, getBarColor uses index 0 for every bar, so all bars share the first user colour
     * or palette entry. Reading the config resets it to false.
     */
    protected boolean allBarsSameColor = false;

    /**
     * Copies config values into the layout fields that both render paths read. The superclass runs
     * first, so its settings are in place. useMaxFractionalDigitsForMin is assigned after that
     * call, so the value set here is the one in effect.
     */
    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull final ComponentContext componentContext, @NotNull final ConfigDataObject rootConfig)
    {
        super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);
        useMaxFractionalDigitsForMin = true;

        // text-area-width is only taken when set. Otherwise the field keeps its earlier value,
        // which is null at first, and renderHTMLTextCell then sizes the text cell in ems from the
        // maximum value.
        if (rootConfig.isSet("text-area-width"))
        {
            this.textAreaWidth = rootConfig.getString("text-area-width");
        }

        this.textVisible = rootConfig.getBoolean("text-visible");
        // A bar-area-width that cannot be read as an integer falls back to 50 with a warning.
        // bar-height and bar-spacing get no such fallback.
        try
        {
            barAreaWidth = rootConfig.getInt("bar-area-width");
        }
        catch (final NumberFormatException nfe)
        {
            LOG.warn("Error converting bar area width " + rootConfig.get("bar-area-width") + " to integer");
            barAreaWidth = 50;
        }
        barHeight = rootConfig.getInt("bar-height");
        barSpacing = rootConfig.getInt("bar-spacing");
        rendersList = rootConfig.getBoolean("renders-list");
        relativeToMax = rootConfig.getBoolean("relative-to-max");
        // Any bar-mode other than "cluster", including an unset one, gives stacked mode
        // (stackOrCluster true). In the same way, any text-position other than "right" puts the
        // text on the left.
        final String barMode = rootConfig.getEnumValue("bar-mode");
        stackOrCluster = !"cluster".equals(barMode);
        final String textPos = rootConfig.getEnumValue("text-position");
        textLeftOrRight = !"right".equals(textPos);
        // Only "max" is tested later. Any other value, or none, makes the text show the total of
        // the values.
        textSource = rootConfig.getEnumValue("text-source");

        allBarsSameColor = false;
    }

    /**
     * One width serves both outputs: the pixel width of the HTML bar table and the width of the
     * PDF bar area in points.
     */
    @Override
    public int getBarAreaWidth()
    {
        return barAreaWidth;
    }

    /**
     * Normalises the value with getNumberValue and wraps the caller's config in a
     * NumberRendererConfig, so the changes below stay local to this render.
     */
    protected void renderHTMLImpl(@NotNull final RenderContext renderContext, @NotNull final Appendable out, @Nullable Object value, @Nullable final RenderConfig renderConfig)
        throws IOException
    {
        value = getNumberValue(value, renderContext);

        final NumberRendererConfig subConfig = new NumberRendererConfig(renderConfig);
        // A list with no preset relative maximum takes its total and its largest entry from the
        // list itself. For example, [2, 5, 3] gives a total of 10 and a largest value of 5.
        if (value instanceof List && !subConfig.isRelativeMaxValueSet())
        {
            subConfig.relativeMaxTotal(RendererUtils.totalNumericList((List) value, renderContext));
            subConfig.relativeMaxValue(RendererUtils.getBiggestNumericValueFromList((List) value));
        }
        renderHTMLRelativeToMax(renderContext, out, value, subConfig);
    }

    /**
     * With no config, bars are drawn. The callers here always pass the non-null wrapper config, so
     * its render-number-bar flag decides. When that flag is false, only the text is written.
     */
    private static boolean shouldRenderNumberBar(@Nullable RenderConfig renderConfig)
    {
        return renderConfig == null || renderConfig.isRenderNumberBar();
    }

    /**
     * Works out the scale maximum, the numeric form of every entry and the number to show as text,
     * then writes the outer table, the text cell and the bar cells in layout order.
     */
    private void renderHTMLRelativeToMax(@NotNull RenderContext renderContext, @NotNull Appendable out, Object value, @NotNull final NumberRendererConfig renderConfig)
        throws IOException
    {
        // When bars are not relative to the maximum, a list's own total and largest entry replace
        // any preset relative maximum, so the scale comes from the data being drawn.
        if (!relativeToMax && value instanceof List)
        {
            renderConfig.relativeMaxTotal(RendererUtils.totalNumericList((List) value, renderContext));
            renderConfig.relativeMaxValue(RendererUtils.getBiggestNumericValueFromList((List) value));
        }
        // calcRelativeMaxValue is supplied by the subclass. When scaling from the maximum, or when
        // a maximum is needed, that value goes through getNumericValue so it is converted the same
        // way as the entries. A null result keeps the raw maximum.
        double maxValue = calcRelativeMaxValue(renderContext, renderConfig);
        if (renderConfig.isScalingFromMax() || needsMaxValue())
        {
            final Number numericMax = getNumericValue(renderContext, renderConfig, maxValue, maxValue);
            if (numericMax != null)
            {
                maxValue = numericMax.doubleValue();
            }
        }
        // This is the fallback scale. It applies when bars are not relative to the maximum, or
        // when the maximum is unusable: the Double.MAX_VALUE sentinel, NaN, zero or negative. A
        // single Number then becomes its own maximum, so a value of 42 gets a maximum of 42 and a
        // full bar. For a list, the current maximum is kept and converted again.
        if (!relativeToMax || maxValue == Double.MAX_VALUE || Double.isNaN(maxValue) || maxValue <= 0.0)
        {
            if (value instanceof Number)
            {
                maxValue = ((Number) value).doubleValue();
            }
            final Number numericMax = getNumericValue(renderContext, renderConfig, maxValue, maxValue);
            if (numericMax != null)
            {
                maxValue = numericMax.doubleValue();
            }
        }

        Number numericTotal;
        Number biggestNumeric;
        final List<Number> numericValues = new ArrayList<Number>();
        // DataPoint entries are resolved before conversion. Null results are kept in numericValues
        // so that each index still matches its list position. The total and largest entry stay
        // ints only while every entry counts as an integer. For example, [2, 5, 3] gives int 10
        // and int 5.
        if (value instanceof List)
        {
            double doubleTotal = 0.0;
            double biggestDouble = -Double.MAX_VALUE;
            boolean isInteger = true;
            for (Object listValue : (List<?>) value)
            {
                if (listValue instanceof DataPoint)
                {
                    listValue = ((DataPoint) listValue).getValue(renderContext);
                }
                final Number numericValue = getNumericValue(renderContext, renderConfig, listValue, maxValue);
                if (isInteger && !isInteger(numericValue))
                {
                    isInteger = false;
                }
                numericValues.add(numericValue);
                if (numericValue != null)
                {
                    doubleTotal += numericValue.doubleValue();
                    biggestDouble = Math.max(biggestDouble, numericValue.doubleValue());
                }
            }
            // For an empty list the flag stays true and biggestDouble keeps -Double.MAX_VALUE,
            // which the int cast turns into Integer.MIN_VALUE. The total is 0.
            if (isInteger)
            {
                numericTotal = (int) doubleTotal;
                biggestNumeric = (int) biggestDouble;
            }
            else
            {
                numericTotal = doubleTotal;
                biggestNumeric = biggestDouble;
            }
        }
        else
        {
            // A single value that cannot be converted is written as HTML-escaped text, with no
            // bar. A null value writes nothing at all.
            final Number numericValue = getNumericValue(renderContext, renderConfig, value, maxValue);
            if (numericValue == null)
            {
                if (value != null)
                {
                    final String textValue = value.toString();
                    out.append(StringEscapeUtils.escapeHtml(textValue));
                }
                return;
            }
            numericValues.add(numericValue);
            // For a single value, the total and the largest value are the same number, kept as int
            // or double depending on isInteger.
            if (isInteger(numericValue))
            {
                numericTotal = numericValue.intValue();
            }
            else
            {
                numericTotal = numericValue.doubleValue();
            }
            biggestNumeric = numericTotal;
        }

        Number textNumeric;
        // Picks which number the text cell shows: the largest entry for "max", otherwise the sum.
        if ("max".equals(textSource))
        {
            textNumeric = biggestNumeric;
        }
        else
        {
            textNumeric = numericTotal;
        }

        if (shouldRenderNumberBar(renderConfig))
        {
            // The outer table opens first. The text cell goes before the bar cell when the text is
            // on the left. Stacked mode opens one inner bar table that holds every segment in a
            // single row. Cluster mode opens a table that gets one row per bar.
            out.append(renderHTMLStart(renderConfig));
            if (textLeftOrRight)
            {
                out.append(renderHTMLTextCell(renderContext, textNumeric, maxValue, true, renderConfig));
            }
            out.append(renderHTMLBarCellStart());
            if (stackOrCluster)
            {
                renderHTMLBarStart(out);
            }
            if (!stackOrCluster)
            {
                out.append("<table class=\"bar-outer-formatting\">");
            }
            // The palette, remainder colour and user-set colours are looked up once and reused for
            // every bar. The palette comes from the theme's componentPalette style.
            final Palette palette = renderContext.getTheme().getPalette("/theme/style[@name=\"componentPalette\"]");
            final Color remainderColor = getRemainderBarColor(renderContext);
            final List<Color> userSetColors = getUserSetBarColors(renderContext);
            double pct;
            double runningPct = 0.0;
            int paletteIndex = 0;
            boolean empty = true;
            // Null and zero entries draw nothing but still advance paletteIndex, so later bars
            // keep the colour and label of their list position. For example, in [3, 0, 5] the 5
            // uses palette entry 2.
            for (Number numericValue : numericValues)
            {
                if (numericValue == null)
                {
                    ++paletteIndex;
                    continue;
                }
                final double numericDouble = numericValue.doubleValue();
                if (numericDouble == 0.0)
                {
                    ++paletteIndex;
                    continue;
                }
                // Percents above 100 are capped. A positive value whose percent comes out as
                // exactly 0 is raised to 1 so it stays visible.
                pct = calcPercent(numericDouble, maxValue);
                if (pct > 100.0)
                {
                    pct = 100.0;
                }
                if ((pct == 0.0) && (numericDouble > 0.0))
                {
                    pct = 1.0;
                }
                // Only stacked mode uses this running sum. It sets the width of the single
                // remainder cell after all segments.
                runningPct += pct;

                String barLabel = null;
                // Labels apply only in cluster mode and are picked by list position. Positions
                // beyond the end of barLabels get no label text.
                if (!stackOrCluster && barLabels != null && paletteIndex < barLabels.size())
                {
                    barLabel = barLabels.get(paletteIndex);
                }

                // paletteIndex is post-incremented here. Skipped entries advance it above, so the
                // colour index always equals the list position.
                final Color barColor = getBarColor(palette, paletteIndex++, userSetColors, allBarsSameColor);

                // Each cluster row holds an optional label cell, then a cell with its own bar
                // table containing the value and remainder cells. After it comes a spacer row,
                // barSpacing pixels high, spanning two columns.
                if (!stackOrCluster)
                {
                    out.append("<tr>");
                    if (barLabels != null)
                    {
                        out.append(renderHTMLBarLabel(barLabel));
                    }
                    out.append("<td valign=\"center\" class=\"bar-outer-formatting\">");
                    renderHTMLBarStart(out);
                }
                renderHTMLValueBarCell(out, pct, barColor);

                if (!stackOrCluster)
                {
                    renderHTMLRemainderBarCell(out, pct, remainderColor);
                    out.append(renderHTMLBarEnd());
                    out.append("</td></tr>");
                    out.append("<tr><td colspan=\"2\" style=\"height: ");
                    out.append(String.valueOf(barSpacing));
                    out.append("px;\"></td>");
                    out.append("</tr>");
                }
                // empty stays true only when the list had no entries or every entry was null or
                // zero.
                empty = false;
            }

            final Color zeroColor = getZeroColor(renderContext);
            // When nothing was drawn and bars are not relative to the maximum, the zero colour
            // fills a 100% value cell so an all-zero value still shows a bar.
            if (empty && !relativeToMax && zeroColor != null)
            {
                renderHTMLValueBarCell(out, 100.0, zeroColor);
            }
            if (!stackOrCluster)
            {
                out.append("</table>");
            }
            if (stackOrCluster)
            {
                // The stack remainder is 100 minus the sum of all segments, never below 0. For
                // example, segments of 30% and 45% leave a 25% remainder cell.
                renderHTMLRemainderBarCell(out, Math.min(runningPct, 100.0), remainderColor);
                // Closes the single inner bar table that stacked mode opened before the loop.
                // Cluster mode closed each of its bar tables inside the loop.
                out.append(renderHTMLBarEnd());
            }
            out.append(renderHTMLBarCellEnd());
            // The text cell goes after the bar cell when the text is on the right. Either way,
            // exactly one text cell is written per render.
            if (!textLeftOrRight)
            {
                out.append(renderHTMLTextCell(renderContext, textNumeric, maxValue, true, renderConfig));
            }
            out.append(renderHTMLEnd());
        }
        else
        {
            // Text-only output passes false for insideTableCell, so no td wrapper is written
            // around the number.
            out.append(renderHTMLTextCell(renderContext, textNumeric, maxValue, false, renderConfig));
        }
    }

    /**
     * Renders this component as PDF markup using the render API.
     * <p>
     * This implementation of render places the number bar in the current location of the PDF file.
     *
     * @param pdfContext context of the PDF render.
     * @param value      value to render.
     */
    protected void renderPDFImpl(@NotNull final RenderPDFContext pdfContext, @Nullable Object value, @Nullable final RenderConfig renderConfig)
        throws IOException
    {
        // Unlike the HTML path, a list with no preset maximum gets its total as both the relative
        // maximum and the relative total. For example, [2, 5, 3] sets both to 10.
        value = getNumberValue(value, pdfContext);
        final NumberRendererConfig subConfig = new NumberRendererConfig(renderConfig);
        if (value instanceof List && !subConfig.isRelativeMaxValueSet())
        {
            subConfig.relativeMaxValue(RendererUtils.totalNumericList((List) value, pdfContext));
            subConfig.relativeMaxTotal(subConfig.getRelativeMaxValue());
        }
        renderPDFRelativeToMax(pdfContext, value, subConfig);
    }

    /**
     * Follows the same maximum and conversion steps as the HTML path. It then works out sizes in
     * points and pastes a NumberBarRendererComponent, centred horizontally in the current PDF
     * frame.
     */
    private void renderPDFRelativeToMax(@NotNull RenderPDFContext pdfContext, Object value, final NumberRendererConfig renderConfig)
    {
        // When bars are not relative to the maximum, the list's total and largest entry replace
        // the preset values, as in the HTML path.
        if (!relativeToMax && value instanceof List)
        {
            renderConfig.relativeMaxTotal(RendererUtils.totalNumericList((List) value, pdfContext));
            renderConfig.relativeMaxValue(RendererUtils.getBiggestNumericValueFromList((List) value));
        }
        double maxValue = calcRelativeMaxValue(pdfContext, renderConfig);
        if (renderConfig.isScalingFromMax() || needsMaxValue())
        {
            final Number numericMax = getNumericValue(pdfContext, renderConfig, maxValue, maxValue);
            if (numericMax != null)
            {
                maxValue = numericMax.doubleValue();
            }
        }
        // Same fallback as the HTML path: a single Number becomes its own maximum when no usable
        // relative maximum exists, so its bar is full width.
        if (!relativeToMax || maxValue == Double.MAX_VALUE || Double.isNaN(maxValue) || maxValue <= 0.0)
        {
            if (value instanceof Number)
            {
                maxValue = ((Number) value).doubleValue();
            }
            final Number numericMax = getNumericValue(pdfContext, renderConfig, maxValue, maxValue);
            if (numericMax != null)
            {
                maxValue = numericMax.doubleValue();
            }
        }

        Number numericTotal;
        Number biggestNumeric;
        final List<Number> numericValues = new ArrayList<Number>();
        // Null conversions stay in the list to keep palette and label positions. The total and
        // largest entry are ints only if every entry was an integer.
        if (value instanceof List)
        {
            double doubleTotal = 0.0;
            double biggestDouble = -Double.MAX_VALUE;
            boolean isInteger = true;
            for (Object listValue : (List<?>) value)
            {
                if (listValue instanceof DataPoint)
                {
                    listValue = ((DataPoint) listValue).getValue(pdfContext);
                }
                final Number numericValue = getNumericValue(pdfContext, renderConfig, listValue, maxValue);
                if (isInteger && !isInteger(numericValue))
                {
                    isInteger = false;
                }
                numericValues.add(numericValue);
                if (numericValue != null)
                {
                    doubleTotal += numericValue.doubleValue();
                    biggestDouble = Math.max(biggestDouble, numericValue.doubleValue());
                }
            }
            if (isInteger)
            {
                numericTotal = (int) doubleTotal;
                biggestNumeric = (int) biggestDouble;
            }
            else
            {
                numericTotal = doubleTotal;
                biggestNumeric = biggestDouble;
            }
        }
        else
        {
            final Number numericValue = getNumericValue(pdfContext, renderConfig, value, maxValue);
            if (numericValue == null)
            {
                if (value != null)
                {
                    // A value that cannot be converted is written as plain text. If it does not
                    // fit the frame, the failure is logged and a localised error message is
                    // rendered instead.
                    try
                    {
                        pdfContext.renderText(value.toString());
                    }
                    catch (final EndOfFrameException eofe)
                    {
                        LOG.warn("Error rendering: " + id, eofe);
                        final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
                        pdfContext.renderError(msg);
                    }
                }
                return;
            }

            numericValues.add(numericValue);
            if (isInteger(numericValue))
            {
                numericTotal = numericValue.intValue();
            }
            else
            {
                numericTotal = numericValue.doubleValue();
            }
            biggestNumeric = numericTotal;
        }

        Number textNumeric;
        if ("max".equals(textSource))
        {
            textNumeric = biggestNumeric;
        }
        else
        {
            textNumeric = numericTotal;
        }

        // Stacked mode needs one bar height. Cluster mode needs a row per entry, skipped entries
        // included. For example, 3 entries with barHeight 10 and barSpacing 4 give 42.
        double overall_height;
        if (stackOrCluster)
        {
            overall_height = barHeight;
        }
        else
        {
            overall_height = numericValues.size() * (barHeight + barSpacing);
        }
        double text_width = 0.0;
        StringBuilder text = null;
        // The text column is sized by measuring a run of zeros as long as the formatted maximum,
        // plus a space and the unit text. For example, a maximum formatted as "1,234" with unit
        // "ms" gives 5 + 1 + 2 = 8 zeros.
        if (textVisible)
        {
            final boolean scaled = renderConfig.isScaled();
            text = new StringBuilder(formatAndSplitNumericValue(pdfContext, renderConfig, textNumeric, maxValue, renderConfig).getFormattedNumber());
            int minFracDigits = calcMinFractionalDigits();
            // -1 from calcMinFractionalDigits is treated as zero minimum fraction digits when
            // formatting the maximum.
            if (minFracDigits == -1)
            {
                minFracDigits = 0;
            }
            // The format uses the default locale. Grouping separators and the decimal point
            // therefore count toward the character total.
            final NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(minFracDigits);
            int digits = nf.format(maxValue).length();

            if (text != null)
            {
                // The unit is appended after a space to the shown text, and the same characters
                // are added to the measured width.
                final String unit_str = getUnitText(pdfContext, renderConfig, scaled);
                if (unit_str != null && unit_str.length() > 0)
                {
                    digits += 1 + unit_str.length();
                    text.append(" ").append(unit_str);
                }
            }

            final Rectangle2D bounds = pdfContext.getStringBounds(zeros.substring(0, digits));
            text_width = bounds.getWidth();
            final double font_height = bounds.getHeight();
            // The component is made at least as tall as the measured text, so a font taller than
            // the bars is not clipped.
            if (overall_height < font_height)
            {
                overall_height = font_height;
            }
        }
        final Theme theme = pdfContext.getTheme();
        final Palette palette = theme.getPalette("/theme/style[@name=\"componentPalette\"]");
        Color remainderColor = null;
        // A remainder colour is only chosen when the remainder bar is visible. Without a
        // configured colour, it falls back to the background-color of the componentPalette style.
        // When left null, the painter draws no remainder.
        if (remainderBarVisible)
        {
            remainderColor = getRemainderBarColor(pdfContext);
            if (remainderColor == null)
            {
                ThemeObject paletteStyle = theme.get("/theme/style[@name=\"componentPalette\"]");
                remainderColor = paletteStyle.getColor("background-color");
            }
        }

        // The arrays are sized to every entry but filled from barIndex, so drawn bars occupy the
        // leading slots. Trailing slots keep width 0 and a null colour, and the painter skips
        // them.
        final double[] barWidths = new double[numericValues.size()];
        final Color[] localBarColors = new Color[numericValues.size()];
        String[] localBarLabels = null;
        if (!stackOrCluster && barLabels != null)
        {
            localBarLabels = new String[numericValues.size()];
        }
        final List<Color> userSetColors = getUserSetBarColors(pdfContext);
        double pct;
        int barIndex = 0;
        int paletteIndex = 0;
        boolean empty = true;
        double labelAreaWidth = 0.0;
        double labelAreaHeight = 0.0;
        // Applies the same skip rules and percent capping as the HTML path, then converts each
        // percent to a width in points. For example, barAreaWidth 50 at 40% gives 20.
        for (Number numericValue : numericValues)
        {
            if (numericValue == null)
            {
                ++paletteIndex;
                continue;
            }
            final double numericDouble = numericValue.doubleValue();
            if (numericDouble == 0.0)
            {
                ++paletteIndex;
                continue;
            }
            pct = calcPercent(numericDouble, maxValue);
            if (pct > 100.0)
            {
                pct = 100.0;
            }
            if ((pct == 0.0) && (numericDouble > 0.0))
            {
                pct = 1.0;
            }

            String barLabel = null;
            // The label is picked by list position but stored at the compacted barIndex. The label
            // column is sized to the widest and tallest label seen.
            if (!stackOrCluster && barLabels != null)
            {
                if (paletteIndex < barLabels.size())
                {
                    barLabel = barLabels.get(paletteIndex);
                }
                localBarLabels[barIndex] = barLabel;
                final Rectangle2D bounds = pdfContext.getStringBounds(barLabel);
                labelAreaWidth = Math.max(labelAreaWidth, bounds.getWidth());
                labelAreaHeight = Math.max(labelAreaHeight, bounds.getHeight());
            }

            final Color barColor = getBarColor(palette, paletteIndex++, userSetColors, allBarsSameColor);

            localBarColors[barIndex] = barColor;
            barWidths[barIndex] = barAreaWidth * pct / 100.0;
            barIndex++;
            empty = false;
        }
        // The total width is the bar area, text column and label column plus 1.0, which matches
        // the one-unit gap the painter leaves after the label column.
        final double overall_width = barAreaWidth + text_width + labelAreaWidth + 1.0;
        // With labels, the height also has to hold one label height per entry. For example, 4
        // entries with 12-point labels need 48.
        if (barLabels != null)
        {
            final double overall_label_height = labelAreaHeight * (numericValues.size());
            if (overall_label_height > overall_height)
            {
                overall_height = overall_label_height;
            }
        }

        final Color zeroColor = getZeroColor(pdfContext);
        // Fills the whole bar area only when no bar was drawn and bars are not relative to max.
        // This writes slot 0, so it is skipped when the value list has no entries.
        if (empty && !relativeToMax && zeroColor != null && barWidths.length > 0)
        {
            localBarColors[0] = zeroColor;
            barWidths[0] = barAreaWidth;
        }

        // The original text style is kept so the text-only branch can restore it in its finally
        // block.
        final JCTextStyle original_style = pdfContext.getPDFTextStyle();
        final JCTextStyle style = computePDFTextStyle(pdfContext, original_style);

        if (shouldRenderNumberBar(renderConfig))
        {
            // The component receives the finished arrays and sizes. Its text is null when the
            // number text is hidden, and the painter then draws bars only.
            final JComponent comp = new NumberBarRendererComponent(
                overall_width, overall_height, barWidths, localBarColors, localBarLabels, labelAreaWidth, labelAreaHeight, barHeight, barAreaWidth, barSpacing, text, style, text_width, stackOrCluster, textLeftOrRight, remainderColor
            );

            final JCFrame currentFrame = pdfContext.getPDFCurrentFrame();
            final JCUnit.Dimension frame_size = currentFrame.getSize();

            try
            {
                // A space is written to the frame before pasting. If it does not fit, the failure
                // is only logged and the component is still pasted.
                pdfContext.renderText(" ");
            }
            catch (final EndOfFrameException eofe)
            {
                LOG.warn("Error rendering string to table cell: " + eofe.toString());
            }

            // Center the component in current cell if frame height < overall_height

            // 0-point is the JCFrame's layout origin
            final JCUnit.Point compOrigin = new JCUnit.Point(JCUnit.POINTS);

            final double frame_height = frame_size.getHeight().getAs(JCUnit.POINTS);
            // When the frame is shorter than the component, y becomes minus half the overflow so
            // the component straddles the cell evenly. For example, a frame of 20 and a height of
            // 30 give -5.
            if (frame_height < overall_height)
            {
                // adjust y to be the middle of the height of the cell
                final double delta_y = ((frame_height - overall_height) / 2.0);
                compOrigin.setY(new JCUnit.Measure(JCUnit.POINTS, delta_y));
            }
            // else leave y at 0

            final double frame_width = frame_size.getWidth().getAs(JCUnit.POINTS);
            // Horizontal centring always applies and goes negative when the component is wider
            // than the frame. For example, a frame of 100 and a width of 61 give 19.5.
            final double delta_x = (frame_width - overall_width) / 2.0;
            compOrigin.setX(new JCUnit.Measure(JCUnit.POINTS, delta_x));

            pdfContext.renderPasteComponent(comp, compOrigin);
        }
        else if (text != null)
        {
            final String string = text.toString();
            try
            {
                // The computed style applies only for this text. The finally block restores the
                // original style whether or not the text fit the frame.
                pdfContext.setPDFTextStyle(style);
                pdfContext.renderText(string);
            }
            catch (final EndOfFrameException e)
            {
                LOG.warn("Error rendering number: " + string + " : " + e.toString());
                final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
                pdfContext.renderError(msg);
            }
            finally
            {
                pdfContext.setPDFTextStyle(original_style);
            }
        }
    }

    // Returns the value the bars are scaled against.
    protected abstract double calcRelativeMaxValue(@NotNull ComponentContext componentContext, NumberRendererConfig renderConfig);

    /**
     * This default ignores maxValue and uses the superclass conversion. Subclasses can override it
     * to convert values relative to the maximum.
     */
    protected Number getNumericValue(@NotNull ComponentContext componentContext, NumberRendererConfig renderConfig, Object value, double maxValue)
    {
        return super.getNumericValue(componentContext, renderConfig, value);
    }

    /**
     * Returns the value as a percent of the maximum. For example, 25 of 200 gives 12.5. A zero
     * maximum with a positive value gives Infinity under double arithmetic, which the callers cap
     * at 100.
     */
    protected double calcPercent(double numericValue, double maxValue)
    {
        return 100.0 * numericValue / maxValue;
    }

    /**
     * The inline-block style is added whenever a config object is passed. The callers here always
     * pass the non-null wrapper, so they always get it.
     */
    protected static String renderHTMLStart(@Nullable RenderConfig renderConfig)
    {
        final StringBuilder sb = new StringBuilder(64);
        sb.append("<table class=\"bar-outer-formatting\"");
        if (renderConfig != null)
        {
            sb.append(" style=\"display: inline-block\"");
        }
        sb.append("><tr>");
        return sb.toString();
    }

    /**
     * Returns an empty string when the text is hidden, the number is null or the formatted number
     * is null. In those cases no td is written even inside a table, so that row has one cell
     * fewer.
     */
    protected String renderHTMLTextCell(@NotNull RenderContext renderContext, Number numericValue, double maxValue, boolean insideTableCell, final NumberRendererConfig renderConfig)
        throws IOException
    {
        if (!textVisible || numericValue == null)
        {
            return "";
        }

        final boolean scaled = renderConfig.isScaled();
        final BaseNumberRenderer.FormattedNumber formattedNumber = formatAndSplitNumericValue(renderContext, renderConfig, numericValue, maxValue, renderConfig);
        String unitText = null;
        if (!formattedNumber.isNull())
        {
            unitText = getUnitText(renderContext, renderConfig, scaled);
        }

        final String textWidthString;
        // Uses the configured CSS width as written. With none configured, it estimates an em width
        // from the maximum value, the unit text and the decimal places actually shown.
        if (textAreaWidth == null)
        {
            textWidthString = getMaxTextWidthString(maxValue, unitText, formattedNumber.getNumberOfDecimalPlaces());
        }
        else
        {
            textWidthString = textAreaWidth;
        }

        final StringBuilder htmlStringBuffer = new StringBuilder(256);

        if (!formattedNumber.isNull())
        {
            // The td gets a fixed width and right alignment, plus the classes and styles from
            // addHTMLClassesAndStyles for this value, font style and size.
            if (insideTableCell)
            {
                final Set<String> classes = new HashSet<String>();
                classes.add("bar-outer-formatting");
                final StringBuilder styles = new StringBuilder(64);
                styles.append("width: ").append(textWidthString).append("; text-align: right;");
                addHTMLClassesAndStyles(renderContext, classes, styles, numericValue, renderConfig, fontStyle, fontSize, false);
                htmlStringBuffer.append("<td ");
                appendClassesAndStyles(htmlStringBuffer, classes, styles);
                htmlStringBuffer.append(">");
            }

            // When showNumber is false, the number is left out but the unit text is still written.
            if (showNumber)
            {
                // fractionsDeemphasized only applies to the numeric value, not (K, M, etc.) or units, hence formattedNumber is split here.
                if (fractionsDeemphasized && formattedNumber.isSplit())
                {
                    // Only a number split into whole and fraction parts can have its fraction
                    // de-emphasised. Otherwise the whole formatted string is written as one piece.
                    renderNumberWithDeemphasizedFraction(renderContext, htmlStringBuffer, formattedNumber, numericValue, renderConfig);
                }
                else
                {
                    htmlStringBuffer.append(formattedNumber.getFormattedNumber());
                }

                // A non-breaking space follows both the number and the unit, so the text keeps a
                // gap from the bar and does not wrap.
                htmlStringBuffer.append("&nbsp;");
            }

            if (StringUtils.isNotBlank(unitText))
            {
                htmlStringBuffer.append(unitText);
                htmlStringBuffer.append("&nbsp;");
            }
            if (insideTableCell)
            {
                htmlStringBuffer.append("</td>");
            }
        }

        return htmlStringBuffer.toString();
    }

    /**
     * Never returns null. It gives an empty string when the unit should not be shown for this
     * config and scaling, otherwise the unit renderer's text.
     */
    @NotNull
    protected String getUnitText(@NotNull ComponentContext componentContext, final NumberRendererConfig renderConfig, boolean scaled)
    {
        if (shouldShowUnit(renderConfig, scaled, unitRenderer.getRenderUnit()))
        {
            return unitRenderer.getRenderedText(componentContext, false, null);
        }
        return "";
    }

    protected String renderHTMLBarCellStart()
    {
        return "<td valign=\"center\" class=\"bar-outer-formatting\">";
    }

    /**
     * A cell is written even for a null label, so every cluster row keeps the same number of
     * columns. The label text is appended as given.
     */
    protected String renderHTMLBarLabel(String barLabel)
    {
        final StringBuilder sb = new StringBuilder(256);
        sb.append("<td valign=\"center\" class=\"bar-label\">");
        if (barLabel != null)
        {
            sb.append(barLabel).append("&nbsp;");
        }
        sb.append("</td>");

        return sb.toString();
    }

    /**
     * Uses a fixed-layout table with a pixel width, so the percent widths of the value and
     * remainder cells are shares of barAreaWidth.
     */
    private void renderHTMLBarStart(@NotNull final Appendable out)
        throws IOException
    {
        out.append("<table class=\"bar-formatting\" ");
        out.append("style=\"table-layout: fixed; width:")
            .append(String.valueOf(barAreaWidth)).append("px;\">");
        out.append("<tr>");
    }

    /**
     * The percent is truncated to an int for the width. For example, 37.9 becomes 37%. With no
     * colour, the cell gets no background, so CSS for bar-value decides its look.
     */
    private void renderHTMLValueBarCell(@NotNull final Appendable out, final double pct, @Nullable final Color color)
        throws IOException
    {
        out.append("<td valign=\"center\" class=\"bar-value\" style=\"width: ");
        out.append(String.valueOf((int) pct));
        out.append("%;");
        out.append(" height: ");
        out.append(String.valueOf(barHeight));
        out.append("px;");
        if (color != null)
        {
            out.append(" background-color: ");
            out.append(ColorUtils.fromColor(color));
            out.append(";");
        }
        out.append("\"></td>");
    }

    /**
     * The cell width is 100 minus the percent, truncated. For example, 37.9 gives 62%. It always
     * takes up its width, but it only gets a colour, or the bar-remaining class when no colour is
     * set, when the remainder bar is visible.
     */
    private void renderHTMLRemainderBarCell(@NotNull final Appendable out, final double pct, @Nullable final Color color)
        throws IOException
    {
        out.append("<td style=\"width: ");
        out.append(String.valueOf((int) (100.0 - pct)));
        out.append("%; height: ").append(String.valueOf(barHeight)).append("px;");
        if (remainderBarVisible)
        {
            if (color != null)
            {
                out.append("background-color: ");
                out.append(ColorUtils.fromColor(color));
                out.append(";");
            }
            out.append("\"");

            if (color == null)
            {
                out.append(" class=\"bar-remaining\"");
            }
        }
        else
        {
            out.append("\"");
        }
        out.append("></td>");
    }

    /**
     * Closes the inner bar table opened by renderHTMLBarStart. It is the same markup as
     * renderHTMLEnd, which closes the outer table.
     */
    protected static String renderHTMLBarEnd()
    {
        return "</tr></table>";
    }

    protected static String renderHTMLBarCellEnd()
    {
        return "</td>";
    }

    protected static String renderHTMLEnd()
    {
        return "</tr></table>";
    }

    /**
     * Returns null when there is no config. Otherwise it returns one entry per configured colour.
     * RuntimeValue entries are evaluated against their data point, Color entries are used as they
     * are, and anything else or a failed evaluation becomes null, so list positions still match
     * bar positions.
     */
    @Nullable
    protected List<Color> getUserSetBarColors(final ComponentContext componentContext)
    {
        if (config == null)
        {
            return null;
        }

        final List<?> configBarColors = config.getList("bar-colors");
        final List<Color> barColors = new ArrayList<Color>();
        for (final Object configBarColor : configBarColors)
        {
            Color barColor = null;
            if (configBarColor instanceof RuntimeValue)
            {
                try
                {
                    barColor = PropertyAccessor.getColor(componentContext, ((RuntimeValue) configBarColor).getDataPoint(componentContext));
                }
                catch (final RuntimeValueException rve)
                {
                    LOG.warn("Exception evaluating property zero-color", rve);
                }
            }
            else if (configBarColor instanceof Color)
            {
                barColor = (Color) configBarColor;
            }

            barColors.add(barColor);
        }
        return barColors;
    }

    /**
     * A user colour at the index wins. A missing or null one falls back to the palette entry at
     * the same index. For example, user colours [red, null] at index 1 use palette entry 1. With
     * neither available, it returns null, so HTML omits the background and the PDF painter skips
     * the bar.
     */
    protected Color getBarColor(final Palette palette, final int paletteIndex, final List<Color> userSetBarColors, final boolean barsSameColor)
    {
        final int cIndex;
        if (barsSameColor)
        {
            cIndex = 0;
        }
        else
        {
            cIndex = paletteIndex;
        }

        Color barColor = null;
        if (userSetBarColors != null && cIndex < userSetBarColors.size())
        {
            barColor = userSetBarColors.get(cIndex);
        }
        if (barColor == null && palette != null)
        {
            final ThemeObject paletteEntry = palette.getEntry(cIndex);
            barColor = paletteEntry.getColor();
        }
        return barColor;
    }

    /**
     * Returns null when there is no config or when evaluating zero-color fails. Callers then draw
     * no zero bar.
     */
    protected Color getZeroColor(final ComponentContext componentContext)
    {
        if (config == null)
        {
            return null;
        }

        Color zeroColor = null;
        try
        {
            zeroColor = PropertyAccessor.getColor(componentContext, config, "zero-color");
        }
        catch (final RuntimeValueException rve)
        {
            LOG.warn("Exception evaluating property zero-color", rve);
        }
        return zeroColor;
    }

    /**
     * Returns null when there is no config or when evaluation fails. The PDF path then falls back
     * to the palette background, and the HTML path to the bar-remaining class.
     */
    protected Color getRemainderBarColor(final ComponentContext componentContext)
    {
        if (config == null)
        {
            return null;
        }

        Color remainderColor = null;
        try
        {
            remainderColor = PropertyAccessor.getColor(componentContext, config, "remainder-bar-color");
        }
        catch (final RuntimeValueException rve)
        {
            LOG.warn("Exception evaluating property remainder-bar-color", rve);
        }
        return remainderColor;
    }

    /**
     * Estimates a CSS em width for the text cell from the whole digits of the maximum, the decimal
     * places and the unit length. For example, maximum 1234 with 2 plain decimals and unit "ms"
     * gives 4 + 2.25 + 2.5 = 8.75em.
     */
    protected String getMaxTextWidthString(double maxValue, String units, final int numDecPlaces)
    {
        // Determines the number of characters in the text to be displayed.

        final int numDigits = getNumDigits(maxValue);
        // Fractional digits of the maximum are not counted here. Only the decimal places passed in
        // add width.
        double textWidthInEms = EMS_PER_CHARACTER * numDigits;
        final double parameterWidthInEms;

        // Adds number of characters for the decimal part of the number and the decimal point.

        if (numDecPlaces != -1 && numDecPlaces != 0)
        {
            // De-emphasised fractions count as narrower: 0.25 for the point plus 0.75 per digit,
            // so 2 decimals add 1.75 ems instead of 2.25.
            if (fractionsDeemphasized)
            {
                parameterWidthInEms = EMS_DEEMPHASIZED_DECIMAL + EMS_PER_DEEMPHASIZED_CHARACTER * numDecPlaces;
            }
            else
            {
                parameterWidthInEms = EMS_PER_CHARACTER * EMS_DECIMAL + EMS_PER_CHARACTER * numDecPlaces;
            }
        }
        else
        {
            parameterWidthInEms = 0.0;
        }

        // Adds number of characters for the units that follow the number, e.g. bps.

        final double unitsWidthInEms;
        // An empty unit string still adds the half-em space. Only a null unit, which happens when
        // the formatted number is null, adds nothing.
        if (units != null)
        {
            unitsWidthInEms = EMS_SPACE + EMS_PER_CHARACTER * units.length();
        }
        else
        {
            unitsWidthInEms = 0.0;
        }

        // A configured zeroValue sets a minimum width of one em per character, so its text also
        // fits the cell.
        if (zeroValue != null)
        {
            textWidthInEms = Math.max((textWidthInEms + parameterWidthInEms + unitsWidthInEms), zeroValue.length() * EMS_PER_CHARACTER);
        }
        else
        {
            textWidthInEms = textWidthInEms + parameterWidthInEms + unitsWidthInEms;
        }

        //CSS units, they are a measure relative to the current font-size.
        return String.valueOf(textWidthInEms) + "em";
    }

    /**
     * Counts whole-number digits of the absolute value. Anything up to 1 counts as one digit.
     * Above that it takes the ceiling of the base-10 logarithm, for example 999 gives 3 and 5.5
     * gives 1.
     */
    protected static int getNumDigits(double value)
    {
        int numDigits;
        final double calcValue = Math.abs(value);

        if (calcValue >= 0.0 && calcValue <= 1.0)
        {
            numDigits = 1;
        }
        else
        {
            numDigits = (int) Math.ceil(Math.log(calcValue) / Math.log(10.0));

            // Exact powers of ten have an integer logarithm and would come out one short, so they
            // are bumped. For example, 10 gives 1 and is raised to 2.
            if (Math.pow(10.0, numDigits) == calcValue)
            {
                numDigits++;
            }
        }
        return numDigits;
    }

    /**
     * Being relative to the maximum always needs a maximum. Otherwise the superclass decides.
     */
    @Override
    public boolean needsMaxValue()
    {
        if (relativeToMax)
        {
            return relativeToMax;
        }
        else
        {
            return super.needsMaxValue();
        }
    }

    /**
     * Swing component that paints the finished bars, labels and text into the PDF. All sizes are
     * passed in ready-made, and its preferred size is set to the computed total width and height.
     */
    private static class NumberBarRendererComponent extends JComponent
    {
        private double componentWidth;
        private double componentHeight;
        /**
         * Drawn bars occupy the leading slots of these arrays. Slots with a null colour are
         * skipped entirely when painting.
         */
        private double[] barDrawnWidths;
        private Color[] barDrawnColors;
        private String[] barLabels;
        private double labelAreaWidth;
        private double labelAreaHeight;
        private double barDrawnHeight;
        private double barAreaWidth;
        private double barSpacing;
        private double textSpaceWidth;
        private String textContent;
        private JCTextStyle textStyle;
        private boolean stackOrCluster;
        private boolean textLeftOrRight;
        private Color remainderColor;

        private NumberBarRendererComponent(double width
            , double height
            , double[] barWidths
            , Color[] barColors
            , String[] barLabels
            , double labelAreaWidth
            , double labelAreaHeight
            , double barHeight
            , double barAreaWidth
            , double barSpacing
            , StringBuilder text
            , JCTextStyle style
            , double textWidth
            , boolean stackOrCluster
            , boolean textLeftOrRight
            , Color remainderColor
        )
        {
            this.componentWidth = width;
            this.componentHeight = height;
            this.barDrawnWidths = barWidths;
            this.barDrawnColors = barColors;
            this.barDrawnHeight = barHeight;
            this.textSpaceWidth = textWidth;
            // The text is copied to a String once. Null means no number text is drawn on either
            // side.
            this.textContent = text != null ? text.toString() : null;
            this.textStyle = style;
            this.barSpacing = barSpacing;
            this.barAreaWidth = barAreaWidth;
            this.stackOrCluster = stackOrCluster;
            this.textLeftOrRight = textLeftOrRight;
            this.barLabels = barLabels;
            this.labelAreaWidth = labelAreaWidth;
            this.labelAreaHeight = labelAreaHeight;
            this.remainderColor = remainderColor;

            // The preferred size set here is the overall size the PDF path centres in the frame.
            final Dimension dim = new Dimension();
            dim.setSize(width, height);
            setPreferredSize(dim);

        }

        @Override
        protected void paintComponent(Graphics graphics)
        {
            final Graphics2D gc = (Graphics2D) graphics;

            gc.setFont(textStyle.getFont());
            final FontMetrics fm = gc.getFontMetrics();

            // Uses the font's largest character box so the baseline does not depend on which
            // characters the text contains.
            final Rectangle2D char_bounds = fm.getMaxCharBounds(gc);

            final double font_size = fm.getFont().getSize();

            final double chars_height = char_bounds.getHeight() * font_size;
            final double chars_ascent = -char_bounds.getY() * font_size;

            // Places the text at mid-height: the scaled character box is centred in the component
            // and shifted down by its ascent to give the baseline.
            Double baseline = ((componentHeight - chars_height) / 2.0) + chars_ascent;

            // Text is absent when the number text is not visible
            double text_width = 0.0;
            if (textContent != null)
            {
                final Rectangle2D bounds = fm.getStringBounds(textContent, gc);
                text_width = bounds.getWidth();
            }
            double runningX = 0.0;
            // Left text is right-aligned within the reserved text column, and bars start right
            // after that column.
            if (textLeftOrRight && textContent != null)
            {
                Double text_x = textSpaceWidth - text_width; // text right-aligned

                gc.setColor(textStyle.getColor());
                gc.drawString(textContent, text_x.floatValue(), baseline.floatValue());
                runningX = textSpaceWidth;
            }
            double y_offset;

            // Stacked mode centres one bar. Cluster mode centres a block of rows, each as tall as
            // the larger of label and bar plus the spacing. For example, height 42 with 3 rows of
            // 10 plus 4 gives an offset of 0.
            if (stackOrCluster)
            {
                y_offset = ((componentHeight - barDrawnHeight) / 2.0);
            }
            else
            {
                y_offset = (componentHeight - (barDrawnWidths.length * (Math.max(labelAreaHeight, barDrawnHeight) + barSpacing))) / 2.0;
            }
            for (int i = 0; i < barDrawnWidths.length; i++)
            {
                double startRunningX = runningX;
                // Slots with a null colour draw nothing and do not move x or y. These are the
                // unfilled trailing slots, or bars whose colour could not be resolved.
                if ((barDrawnColors.length > i) && (barDrawnColors[i] != null))
                {
                    // Each label is drawn at the top of its row using the character ascent. The
                    // bar then starts after the label column plus a one-unit gap.
                    if (barLabels != null)
                    {
                        final String barLabel = barLabels[i];
                        if (barLabel != null)
                        {
                            gc.setColor(textStyle.getColor());
                            gc.drawString(barLabel, (float) runningX, (float) (y_offset + chars_ascent));
                        }
                        runningX += labelAreaWidth;
                        runningX += 1;
                    }

                    double bar_y;
                    // In cluster mode the bar is offset by half the difference between label
                    // height and bar height, centring it against the label.
                    if (stackOrCluster)
                    {
                        bar_y = y_offset;
                    }
                    else
                    {
                        bar_y = y_offset + (labelAreaHeight - barDrawnHeight) / 2.0;
                    }

                    gc.setColor(barDrawnColors[i]);

                    final Rectangle2D bar = new Rectangle2D.Double(runningX, bar_y, barDrawnWidths[i], barDrawnHeight);
                    gc.fill(bar);

                    // The remainder runs from the end of the bar out to barAreaWidth. In stacked
                    // mode the next segment is painted over it afterwards, so paint order matters.
                    if (remainderColor != null)
                    {
                        gc.setColor(remainderColor);
                        final Rectangle2D remainderBar = new Rectangle2D.Double(runningX + barDrawnWidths[i], bar_y, barAreaWidth - barDrawnWidths[i], barDrawnHeight);
                        gc.fill(remainderBar);
                    }

                    // Stacked segments sit side by side along x. Cluster bars move down one row
                    // and return to the starting x.
                    if (stackOrCluster)
                    {
                        runningX += barDrawnWidths[i];
                    }
                    else
                    {
                        y_offset += (Math.max(barDrawnHeight, labelAreaHeight)) + barSpacing;
                        runningX = startRunningX;
                    }
                }
            }
            // Right text is aligned to the component's right edge, inside the width reserved for
            // it.
            if (!textLeftOrRight && textContent != null)
            {
                final Double text_x = componentWidth - text_width;
                gc.setColor(textStyle.getColor());
                gc.drawString(textContent, text_x.floatValue(), baseline.floatValue());
            }
        }
    }
}
