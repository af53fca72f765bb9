/*
 * Builds and configures a cylinder gauge for a view component, and works out the tooltip text that
 * describes its fill. getCylinder creates the Cylinder on first use and keeps it. On every call it
 * reapplies the size, colors, gradient setting and percentage value, taken from the component
 * configuration, the theme's "cylinder" style and the metric data. Each color is resolved in a
 * fixed order: the explicit property, then the metric's severity (fill only), then the theme
 * style, then a built-in default. getEffectiveBackgroundColor resolves a background separately,
 * from the component's background, the theme's content style or a color passed in by the caller.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.jclass.legacy.spotlight.gauge.cylinder.Cylinder;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.awt.Color;
import java.awt.Dimension;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CylinderComponent extends AtomicViewComponent
{
	private static final Log LOG = LogFactory.getLog(CylinderComponent.class);
	/**
	 * Created lazily on the first getCylinder call and reused afterwards, with each call
	 * reconfiguring it in place.
	 */
	protected Cylinder cylinder;
	protected byte[] gaugeBytes;

	public CylinderComponent(BaseViewComponent.Builder builder)
	{
		super(builder);
	}

	@SuppressWarnings({"ResultOfMethodCallIgnored"})
	protected String getCylinder(ComponentContext componentContext) throws RuntimeValueException
	{
		if (cylinder == null)
		{
			cylinder = new Cylinder();
		}

		ConfigDataObject config = getConfiguration();
		if (config != null)
		{
			// Sizing is required whenever a configuration exists, and the same width and height
			// are applied as both the preferred size and the actual size.
			ComponentSizing sizing = (ComponentSizing) config.get("sizing");
			assert sizing != null : "The value of sizing should not be null";
			Dimension size = new Dimension(sizing.getPreferredWidth(), sizing.getPreferredHeight());
			cylinder.setPreferredSize(size);
			cylinder.setSize(size);
		}

		Theme theme = componentContext.getTheme();
		ThemeObject cylinderStyle = theme.get("wcf.gauge", "/theme/style[@name=\"cylinder\"]");

		Color fillColor = null;
		try
		{
			fillColor = PropertyAccessor.getBackgroundColor(componentContext, config, "fillColor");
		}
		catch (RuntimeValueException e)
		{
			LOG.warn(e);
		}

		Color background = null;
		try
		{
			background = PropertyAccessor.getBackgroundColor(componentContext, config, "background");
		}
		catch (RuntimeValueException e)
		{
			LOG.warn(e);
		}

		// A configured background wins, and the theme style's background-color is only a fallback.
		if (background == null && cylinderStyle != null)
		{
			background = cylinderStyle.getColor("background-color");
		}

		if (background != null)
		{
			cylinder.setBackground(background);
		}
		else
		{
			// With no background anywhere, the cylinder gets white with alpha 0, which is fully
			// transparent, and is marked non-opaque.
			cylinder.setBackground(new Color(0xFF, 0xFF, 0xFF, 0x00));
			cylinder.setOpaque(false);
		}

		Color outlineColor = null;
		try
		{
			outlineColor = PropertyAccessor.getColor(componentContext, config, "outlineColor");
		}
		catch (RuntimeValueException e)
		{
			LOG.warn(e);
		}

		// Gradients and the glass effect are switched together. Both default to on when the theme
		// style is missing or has no use-gradients entry, and any value other than "true"
		// (case-insensitive) turns both off.
		String useGradients = cylinderStyle != null ? cylinderStyle.getString("use-gradients") : null;
		if (useGradients != null)
		{
			boolean use = Boolean.parseBoolean(useGradients);
			cylinder.setUsingGradients(use);
			cylinder.setGlassEffectDrawn(use);
		}
		else
		{
			cylinder.setUsingGradients(true);
			cylinder.setGlassEffectDrawn(true);
		}

		// get the specific time range
		SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);

		// lookup current value
		double initValue = 0;
		// Records which property supplied the value, so that the unit lookup for a missing maximum
		// uses the same property.
		String maxFinder = "metric";
		DataObject dobj = PropertyAccessor.getDataObject(componentContext, config, "metric");
		// A configured metric takes precedence over the plain value property, and if the metric
		// has no current reading the value stays 0.
		if (dobj != null)
		{
			DataObject metricValue = (DataObject) dobj.get("current", timeRange);
			if (metricValue != null)
			{
				initValue = ConversionUtils.convertToDouble(metricValue.get("average", timeRange));
			}
		}
		else
		{
			initValue = PropertyAccessor.getDouble(componentContext, config, "value");
			maxFinder = "value";
		}

		// lookup max value
		double maxValue = PropertyAccessor.getDouble(componentContext, config, "maxValue");
		// A maxValue of 0 is treated as unset and replaced by the upper bound of the source's
		// unit, when that bound exists.
		if (maxValue == 0)
		{
			DataObject unit = PropertyAccessor.getUnit(componentContext, config, maxFinder);
			if (unit != null)
			{
				DataObject upper = (DataObject) unit.get("upperBound", timeRange);
				if (upper != null)
				{
					maxValue = ConversionUtils.convertToDouble(upper.get("value", timeRange));
				}
			}
		}

		// Fill color order is: explicit fillColor, then the severity color of the metric's current
		// state, then the theme's fill-color, then the fixed default below.
		if (fillColor == null)
		{
			fillColor = getRendererColor(componentContext, config);

			if ((fillColor == null) && (cylinderStyle != null))
			{
				fillColor = cylinderStyle.getColor("fill-color");
			}
		}

		if (outlineColor == null && cylinderStyle != null)
		{
			outlineColor = cylinderStyle.getColor("border-color");
		}

		cylinder.setFillColor(fillColor != null ? fillColor : new Color(0x0A, 0xAA, 0x0A));
		// Without an outline color, the outline matches the fill.
		cylinder.setOutline(outlineColor != null ? outlineColor : cylinder.getFillColor());

		//validate
		if (initValue < 0)
		{
			LOG.warn("Value is negative");
			initValue = 0;
		}

		if (maxValue < 0)
		{
			LOG.warn("MaxValue is negative");
		}

		// set value
		double value = 0;
		boolean greater = false;
		// Maps the value to a whole percentage: 30 against a maximum of 120 gives 30 / 120 * 100 =
		// 25. A value above the maximum is pinned to 100, including any positive value while the
		// maximum is still 0. A zero value or a non-positive maximum leaves 0.
		if (initValue > maxValue)
		{

			value = 100;
			LOG.warn("Value is greater than maxValue");
			greater = true;
		}
		else if ((initValue > 0) && (maxValue > 0))
		{
			value = initValue / maxValue;
			value *= 100.0;
		}

		value = Math.round(value);
		cylinder.setValue((int) value);

		// return the tooltip
		if ((maxValue == 100) || greater)
		{
			return initValue + "%";
		}

		return initValue + "/" + maxValue + " = " + (int) value + "%";
	}

	/**
	 * Derives a fill color from the severity state of the metric's current value. Returns null,
	 * after logging the reason, when the metric property is unset, fails to evaluate, yields null,
	 * is not a DataObject, is not a metric, or has no current value for the time range.
	 */
	private static Color getRendererColor(ComponentContext componentContext, ConfigDataObject config)
	{
		RuntimeValue rv = (RuntimeValue) config.get("metric");
		if (rv == null)
		{
			return null;
		}

		DataPoint dp = rv.getDataPoint(componentContext);

		if (dp.getException() != null)
		{
			LOG.warn("failed to evaluate metric property", dp.getException());
		}
		else if (dp.isNull())
		{
			LOG.warn("result of metric property evaluation is null");
		}
		else if (dp.getValue(componentContext) instanceof DataObject)
		{
			DataObject sdo = (DataObject) dp.getValue(componentContext);
			SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
			if (TypeSupport.isMetric(sdo))
			{
				DataObject currentMV = (DataObject) sdo.get("current", timeRange);
				if (currentMV == null)
				{
					return null;
				}

				DataObject state = DataObjectUtils.getStateForMetricValue(currentMV, componentContext);
				return Severity.getColorForState(componentContext, state);
			}
			LOG.warn("metric property is not configured to a metric");
		}
		else
		{
			LOG.warn("result of metric property evaluation is not a DataObject. it is " + dp.getValue(componentContext).getClass());
		}

		return null;
	}

	/**
	 * Resolution order is the component's effective background color, then the theme's
	 * component-content background-color, then forceColor, which may itself be null.
	 */
	protected Color getEffectiveBackgroundColor(RenderContext renderContext, Color forceColor)
	{

		Background bg = getEffectiveBackground(renderContext);
		if ((bg != null) && (bg.getColor() != null))
		{
			return bg.getColor();
		}

		Theme theme = renderContext.getTheme();
		ThemeObject themeObject = theme.get("/theme/public/style[@name=\"component-content\"]");
		assert themeObject != null : "Missing style: component-content";
		Color gaugeBackground = themeObject.getColor("background-color");
		if (gaugeBackground == null)
		{
			gaugeBackground = forceColor;
		}
		return gaugeBackground;
	}
}
