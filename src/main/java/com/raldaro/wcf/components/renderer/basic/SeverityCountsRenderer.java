/*
 * Renders a list of counts as plain text joined by commas, as coloured HTML spans or as coloured
 * PDF text. The list comes from evaluating the configured counts runtime value. Each render method
 * first evaluates that value to a data point, picks a number renderer for the data point's results
 * unit, and takes its real value. getElementSet then turns each list entry into an ElementInfo
 * that holds the formatted text, a foreground colour and a background colour, which is chosen by
 * the entry's position in the list. In equal style, getCountRatio estimates how wide each text is,
 * so that narrower entries get more horizontal padding. setPropertiesFromTreeConfigRoot sets rv,
 * state, style, margin and separator, so it has to run before any rendering.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.renderers.NumberUnitRenderer;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeverityCountsRenderer extends BaseRenderer
{
	private static final Log LOG = LogFactory.getLog(SeverityCountsRenderer.class);
	/**
	 * Default left and right padding in em for each count in HTML. In equal style it is also added
	 * on top of the extra padding.
	 */
	public static final double PADDING = 0.25;
	/**
	 * Em of padding added for each unit of difference between a count's estimated width and the
	 * widest count's, in equal style.
	 */
	private static final double SCALING_FACTOR = 0.29;

	/**
	 * In equal style, narrower counts are padded so that all counts take about the same width;
	 * natural keeps the default padding.
	 */
	private enum Style
	{
		equal, natural
	}

	/**
	 * Only normal gives the fourth list entry the normal palette background; standard leaves that
	 * entry on the none palette.
	 */
	private enum CountState
	{
		standard, normal
	}

	private static final String MARGIN = "margin";
	private static final String COUNTS = "counts";
	private static final String SEPARATOR = "separator";

	/**
	 * Declared before the static block, so the renderer already exists when the block sets the
	 * Count unit on it.
	 */
	private static NumberUnitRenderer numberUnitRenderer = createNumberUnitRenderer();
	static
	{
		// The assert only checks when assertions are enabled. Otherwise a missing Count type
		// surfaces on the getInstance call.
		final Type countType = TypeRegistry.UNITS.getType("Count");
		assert (countType != null) : "Count type not found";
		final DataObject countUnit = countType.getInstance("count");
		SeverityCountsRenderer.numberUnitRenderer.setUnit(countUnit);
	}

	/**
	 * Em padding on each side of the HTML separator. setPropertiesFromTreeConfigRoot replaces it
	 * with the configured margin.
	 */
	protected double margin = 0.05;
	@NotNull
	protected RuntimeValue rv;
	private CountState state;
	private Style style;
	/**
	 * Stays empty unless the separator property is set. Only HTML output uses it; text and PDF
	 * output join counts with a comma.
	 */
	private String separator = "";

	@Override
	public boolean rendersList(@NotNull final ComponentContext componentContext)
	{
		return true;
	}

	@Override
	protected void setPropertiesFromTreeConfigRoot(@NotNull final ComponentContext componentContext, @NotNull final ConfigDataObject rootConfig)
	{
		// The counts value is required, and the assert only guards it when assertions are enabled.
		final RuntimeValue tmp = (RuntimeValue) rootConfig.get(SeverityCountsRenderer.COUNTS);

		assert (tmp != null);
		rv = tmp;

		if (rootConfig.isSet(SeverityCountsRenderer.SEPARATOR))
		{
			separator = rootConfig.getString(SeverityCountsRenderer.SEPARATOR);
		}

		// These three are read without an isSet check, unlike separator. state is later compared
		// for the fourth list entry.
		state = rootConfig.getEnumValue("countState", CountState.class);
		style = rootConfig.getEnumValue("style", Style.class);
		margin = rootConfig.getDouble(SeverityCountsRenderer.MARGIN);
	}

	@NotNull
	protected String getRenderedTextImpl(@NotNull final ComponentContext componentContext, @Nullable Object value, @Nullable final RenderConfig renderConfig)
	{
		NumberUnitRenderer ren;
		try
		{
			// The passed value is discarded and replaced by the data point's real value, which
			// getElementSet expects to be a List.
			final DataPoint dp = rv.getDataPoint(componentContext);
			final DataObject unit = dp.getResultsUnit(componentContext);
			// A null results unit gives the shared renderer that carries the Count unit. Any other
			// unit gets a fresh renderer, so the shared one keeps its unit.
			ren = SeverityCountsRenderer.getNumberUnitRenderer(unit);

			value = dp.getRealValue(componentContext);
		}
		catch (final RuntimeValueException e)
		{
			SeverityCountsRenderer.LOG.error("error evaluating " + rv, e);
			// An evaluation failure is logged and renders as empty text.
			return "";
		}

		// Plain text ignores colours, padding and the configured separator.
		final Set<ElementInfo> elementSet = getElementSet(componentContext, renderConfig, value, ren);
		final StringBuilder sb = new StringBuilder(64);
		boolean needsSeparator = false;
		for (final ElementInfo elementInfo : elementSet)
		{
			if (needsSeparator)
			{
				sb.append(", ");
			}
			sb.append(elementInfo.getText());
			needsSeparator = true;
		}
		return sb.toString();
	}

	protected void renderHTMLImpl(@NotNull final RenderContext renderContext, @NotNull final Appendable out, @Nullable Object value, @Nullable final RenderConfig renderConfig)
		throws IOException
	{
		NumberUnitRenderer ren;
		try
		{
			final DataPoint dp = rv.getDataPoint(renderContext);
			final DataObject unit = dp.getResultsUnit(renderContext);
			ren = SeverityCountsRenderer.getNumberUnitRenderer(unit);

			value = dp.getRealValue(renderContext);
		}
		catch (final RuntimeValueException e)
		{
			SeverityCountsRenderer.LOG.error("error evaluating " + this.rv, e);
			return;
		}

		final Set<ElementInfo> elementSet = getElementSet(renderContext, renderConfig, value, ren);

		// nowrap keeps all the counts on one line.
		out.append("<span style=\"white-space: nowrap\">");
		boolean needsSeparator = false;
		for (final ElementInfo elementInfo : elementSet)
		{
			if (needsSeparator)
			{
				// The separator span gets margin em on its left and right; for example, margin
				// 0.05 gives padding: 0px 0.05em.
				out.append("<span style=\"padding: 0px ").append(String.valueOf(margin)).append("em;\">").append(separator).append("</span>");
			}
			// Each count's span carries its own colours and its computed padding.
			out.append("<span style=\"").append(elementInfo.getColorString()).append(elementInfo.getPadding()).append("\">").append(elementInfo.getText()).append("</span>");
			needsSeparator = true;
		}

		out.append("</span>");
	}

	@Override
	protected void renderPDFImpl(@NotNull final RenderPDFContext pdfContext, @Nullable Object value, @Nullable final RenderConfig renderConfig)
		throws IOException
	{
		NumberUnitRenderer ren;
		try
		{
			final DataPoint dp = rv.getDataPoint(pdfContext);
			final DataObject unit = dp.getResultsUnit(pdfContext);
			ren = SeverityCountsRenderer.getNumberUnitRenderer(unit);
			value = dp.getRealValue(pdfContext);
		}
		catch (final RuntimeValueException e)
		{
			SeverityCountsRenderer.LOG.error("error evaluating " + this.rv, e);
			return;
		}

		final Set<ElementInfo> elementSet = getElementSet(pdfContext, renderConfig, value, ren);

		// render alarm counts
		final JCTextStyle base = pdfContext.getPDFTextStyle();
		// Only a clone is changed for each element, so the context's base style is left alone; the
		// base style is set back after the loop.
		final JCTextStyle textStyle = (JCTextStyle) base.clone();

		boolean needsSeparator = false;
		for (final ElementInfo elementInfo : elementSet)
		{
			try
			{
				if (needsSeparator)
				{
					pdfContext.renderText(", ");
				}
				// This is set before the text is rendered, so an element that follows a failed one
				// still gets a comma.
				needsSeparator = true;
				textStyle.setColor(elementInfo.getForegroundColor());
				textStyle.setBackground(elementInfo.getBackgroundColor());
				pdfContext.setPDFTextStyle(textStyle);
				pdfContext.renderText(elementInfo.getText());
			}
			catch (final EndOfFrameException e)
			{
				// A frame overflow on one element renders a localized error in its place, and the
				// loop goes on with the next element.
				SeverityCountsRenderer.LOG.warn("Error rendering: " + this.id, e);
				final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
				pdfContext.renderError(msg);
			}
		}

		// Restores the original style so that later PDF content does not take the last count's
		// colours.
		pdfContext.setPDFTextStyle(base);
	}

	@NotNull
	private Set<ElementInfo> getElementSet(@NotNull final ComponentContext componentContext, @Nullable final RenderConfig renderConfig, @Nullable final Object obj,
			@NotNull final NumberUnitRenderer renderer)
	{
		// A non-list value, null included, gives no elements, so the text is empty and the HTML is
		// only the outer span.
		if (!(obj instanceof List))
		{
			return Collections.emptySet();
		}

		// LinkedHashSet keeps list order, and that order decides each background colour through
		// index. ElementInfo does not override equals, so equal counts are not merged.
		final Set<ElementInfo> elementSet = new LinkedHashSet<>();
		double max = 0.0;
		int index = 0;
		for (Object val : (List) obj)
		{
			String text;
			// Entries that are not numbers keep zero set to true, so they get the zero-value
			// colours.
			boolean zero = true;
			if ((val instanceof DataPoint))
			{
				final DataPoint dp = (DataPoint) val;
				try
				{
					// If evaluation fails, val stays the DataPoint and then takes the
					// null-renderer branch.
					val = dp.getRealValue(componentContext);
				}
				catch (final RuntimeValueException e)
				{
					SeverityCountsRenderer.LOG.warn("error evaluating datapoint value : " + val.toString());
				}
			}

			if (val != null && val instanceof Number)
			{
				text = renderer.getRenderedText(componentContext, val, renderConfig);
				// Negative counts are treated as zero as well.
				zero = ((Number) val).doubleValue() <= 0.0;
			}
			else
			{
				final NullRenderer nullRenderer = RendererManager.getNullRenderer(componentContext, null, true, false);
				text = nullRenderer.getRenderedText(componentContext, null);
			}

			final ElementInfo elementInfo = new ElementInfo(getColor(zero, componentContext), getBackgroundColor(index, zero, componentContext), text);
			// Only equal style records a width. In other styles every length stays 0 and max stays
			// 0, so the loop below changes no padding.
			if (Style.equal.equals(style))
			{
				final double count = SeverityCountsRenderer.getCountRatio(text);
				elementInfo.setLength(count);
				max = Math.max(max, count);
			}
			elementSet.add(elementInfo);

			++index;
		}

		// Widens each count that is narrower than the widest. For example, texts 12 and 3 give
		// lengths 2 and 1 and max 2, so 3 gets (2 - 1) * 0.29 + 0.25 = 0.54em while 12 keeps
		// 0.25em. When max is 1 or less, every count keeps the default.
		for (final ElementInfo elementInfo : elementSet)
		{
			if (max > 1 && max != elementInfo.getLength())
				elementInfo.setPadding((max - elementInfo.getLength()) * SeverityCountsRenderer.SCALING_FACTOR + SeverityCountsRenderer.PADDING);
		}

		return elementSet;
	}

	/**
	 * Estimates display width in digit widths. Each digit counts 1, and a dot, space, K, M or G
	 * each add a fixed fraction once, however often they occur. For example, 1.5 K splits into 1
	 * and 5 for a total of 2, plus 0.57143 for the dot, 0.57143 for the space and 1 for K, giving
	 * 4.14286.
	 */
	private static double getCountRatio(@NotNull final String text)
	{
		final String[] nums = text.split("[^0-9]");
		double count = 0.0;
		for (final String num : nums)
		{
			count += num.length();
		}

		if (text.contains("."))
		{
			count += 0.57143; // Count of '.'
		}

		if (text.contains(" "))
		{
			count += 0.57143; // Count of ' '
		}

		if (text.contains("K"))
		{
			count += 1d; // Count of 'K'
		}

		if (text.contains("M"))
		{
			count += 1.28571; // Count of 'M'
		}

		if (text.contains("G"))
		{
			count += 1.14286; // Count of 'G'
		}
		return count;
	}

	/**
	 * Zero counts try the configured zero-value-color first. If reading it throws, and for every
	 * nonzero count, the colour of the theme's alarm-count-colors style is used.
	 */
	@Nullable
	private Color getColor(final boolean zero, final ComponentContext componentContext)
	{
		if (zero)
		{
			try
			{
				return PropertyAccessor.getColor(componentContext, config, "zero-value-color");
			}
			catch (final RuntimeValueException e)
			{
				/* don't care if property is not set */
			}
		}

		final ThemeObject to = componentContext.getTheme().get("/theme/public/style[@name=\"alarm-count-colors\"]");
		assert to != null : "ERROR: standard theme style 'alarm-count-colors' not found.";
		return to.getColor();
	}

	/**
	 * The background comes from a theme palette picked by list position: 0 fatal, 1 critical, 2
	 * warning, 3 normal when state is normal, and anything else the none palette. Zero counts
	 * first try zero-value-background-color. Returns null when the theme has no matching palette.
	 */
	@Nullable
	private Color getBackgroundColor(final int index, final boolean zero, final ComponentContext componentContext)
	{
		if (zero)
		{
			try
			{
				return PropertyAccessor.getBackgroundColor(componentContext, config, "zero-value-background-color");
			}
			catch (final RuntimeValueException e)
			{
				/* don't care if property is not set */
			}
		}

		String str = "none";
		switch (index)
		{
			case 0:
				str = "fatal";
				break;
			case 1:
				str = "critical";
				break;
			case 2:
				str = "warning";
				break;
			case 3:
				if (state.equals(CountState.normal))
				{
					str = "normal";
				}
				break;
			default:
				break;
		}

		final Theme theme = componentContext.getTheme();
		str = "/theme/public/style[@name=\"alarm-count-colors\"]/palette[@name=\"" + str + "\"]";
		final ThemeObject alarmStyle = theme.get(str);
		if (alarmStyle != null)
		{
			return alarmStyle.getColor("background-color");
		}
		return null;

	}

	/**
	 * Returns the shared renderer when there is no unit; otherwise builds a new one, so setUnit
	 * never changes the shared instance.
	 */
	@NotNull
	private static NumberUnitRenderer getNumberUnitRenderer(@Nullable final DataObject unit)
	{
		if (unit == null)
		{
			return SeverityCountsRenderer.numberUnitRenderer;
		}
		final NumberUnitRenderer ren = SeverityCountsRenderer.createNumberUnitRenderer();
		ren.setUnit(unit);
		return ren;
	}

	/**
	 * Formats with two significant digits, scales values and shows the unit when scaled, with unit
	 * precision 0.
	 */
	@NotNull
	private static NumberUnitRenderer createNumberUnitRenderer()
	{
		final NumberUnitRenderer numberUnitRenderer = new NumberUnitRenderer();
		numberUnitRenderer.setSignificantDigits(2);
		numberUnitRenderer.setUnitPrecision(0);
		numberUnitRenderer.setShowUnitWhenScaled(true);
		numberUnitRenderer.setScaling(true);
		numberUnitRenderer.setUsingSigDigits(true);
		return numberUnitRenderer;
	}

	/**
	 * Display data for one count. length is the getCountRatio width estimate and is set only in
	 * equal style.
	 */
	private static class ElementInfo
	{

		/**
		 * padding keeps PADDING unless equal style computes a larger value.
		 */
		Color color;
		Color bgColor;
		/**
		 * Kept when no equal-style padding is computed.
		 */
		double padding = PADDING;
		String text;
		double length;

		private ElementInfo(final Color color, final Color bgColor, @NotNull final String text)
		{
			this.color = color;
			this.bgColor = bgColor;
			this.text = text;
		}

		public void setPadding(final double padding)
		{
			this.padding = padding;
		}

		public void setLength(final double length)
		{
			this.length = length;
		}

		@NotNull
		public String getText()
		{
			return text;
		}

		public double getLength()
		{
			return length;
		}

		public Color getForegroundColor()
		{
			return color;
		}

		public Color getBackgroundColor()
		{
			return bgColor;
		}

		/**
		 * CSS fragment for the style attribute of the HTML span.
		 */
		public String getColorString()
		{
			return " color: " + ColorUtils.fromColor(this.color) + "; background-color: " + ColorUtils.fromColor(this.bgColor) + ";";
		}

		/**
		 * CSS left and right padding in em; for example, 0.54 gives padding: 0px 0.54em;.
		 */
		public String getPadding()
		{
			return " padding: 0px " + String.valueOf(padding) + "em; ";
		}
	}
}
