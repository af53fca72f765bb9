/*
 * Holds the metric data a gauge draws from and derives the gauge's range and color from it.
 * loadConfig clears every field, evaluates the metric property, and reads the metric's current and
 * period values for the context's time range. The getters hold meaningful data only after
 * loadConfig returns true, which isLoaded also reports. Range bounds come from the metric's unit
 * when available, and otherwise from observed min and max values. Color lookup tries severity
 * thresholds or a registered palette entry, then the theme's component palette, then a fixed blue.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.data.metric.MetricHelper;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.awt.Color;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GaugeConfig
{
	private static final Log LOG = LogFactory.getLog(GaugeConfig.class);
	/**
	 * Assigned before the metric is evaluated, so it stays available to getException even when
	 * loading stops early.
	 */
	private DataPoint metricDataPoint;
	private DataObject metric;
	private DataObject current;
	private DataObject period;
	private SpecificTimeRange specificTimeRange;
	/**
	 * Gauge bounds, where null means unknown. The setters keep a minimum non-negative and a
	 * maximum strictly positive by nulling out-of-range values.
	 */
	protected Number min;
	protected Number max;
	protected Number periodMin;
	protected Number periodMax;
	private boolean loaded;
	private Palette componentPalette;

	public DataPoint getMetricDataPoint()
	{
		return this.metricDataPoint;
	}

	public Exception getException(@NotNull ComponentContext componentContext)
	{
		return (this.metricDataPoint == null) ? null : this.metricDataPoint.getException();
	}

	public DataObject getMetric()
	{
		return this.metric;
	}

	public DataObject getCurrent()
	{
		return this.current;
	}

	public SpecificTimeRange getSpecificTimeRange()
	{
		return this.specificTimeRange;
	}

	public Number getMin()
	{
		return this.min;
	}

	public Number getMax()
	{
		return this.max;
	}

	public Number getPeriodMin()
	{
		return this.periodMin;
	}

	public Number getPeriodMax()
	{
		return this.periodMax;
	}

	/**
	 * Returns the current average, or 0 when nothing is loaded or no average exists for the time
	 * range. The average is expected to be a Number.
	 */
	public double getValue()
	{
		if (this.current == null)
		{
			return 0.0D;
		}

		Object value = this.current.get("average", this.specificTimeRange);

		if (value == null)
		{
			return 0.0D;
		}

		return ((Number) value).doubleValue();
	}

	@Nullable
	public Color doColorLookup(@NotNull ComponentContext componentContext, @Nullable String colorMode)
	{
		Color color = null;
		if (current != null)
		{
			if ((colorMode == null) || "threshold".equals(colorMode))
			{
				color = getColorFromThresholds(componentContext);
			}
			else if (("registry".equals(colorMode)) && (this.metric != null))
			{
				DataObject metricParent = metric.getContainer();
				assert (metricParent != null) : "metricParent should not be null";
				Property metricProperty = metric.getContainmentProperty();
				ThemeObject registeredPalette = MetricHelper.lookupTypePropertyPaletteEntry(metricParent.getType(), metricProperty, componentContext);
				if (registeredPalette != null)
				{
					color = registeredPalette.getColor();
				}
			}
		}

		return color;
	}

	/**
	 * Null when the theme has no component palette or no entry at that index.
	 */
	public Color getPaletteColor(int paletteIndex)
	{
		Color color = null;

		if (componentPalette != null)
		{
			PaletteEntry pentry = componentPalette.getEntry(paletteIndex);

			if (pentry != null)
			{
				color = pentry.getColor();
			}
		}

		return color;
	}

	/**
	 * Never returns null: it falls back to the first palette entry and finally to blue.
	 */
	public Color getColor(ComponentContext componentContext, String colorMode)
	{
		Color color = doColorLookup(componentContext, colorMode);

		if (color == null)
		{
			color = getPaletteColor(0);
		}
		if (color == null)
		{
			color = Color.BLUE;
		}

		return color;
	}

	private Color getColorFromThresholds(ComponentContext componentContext)
	{
		DataObject state = DataObjectUtils.getStateForMetricValue(this.current, componentContext);
		return Severity.getColorForState(componentContext, state);
	}

	/**
	 * Every field is reset first, so a failed load keeps no data from an earlier call. Returns
	 * false when the metric property is unset, fails to evaluate, yields null, or has no current
	 * value or average for the time range.
	 */
	public boolean loadConfig(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config)
	{
		this.loaded = false;
		this.metricDataPoint = null;
		this.metric = null;
		this.current = null;
		this.period = null;
		this.specificTimeRange = null;
		this.max = null;
		this.min = null;
		this.periodMax = null;
		this.periodMin = null;
		// The palette is read before any early return, so getColor can still use it when loading
		// fails.
		this.componentPalette = componentContext.getTheme().getPalette("/theme/style[@name=\"componentPalette\"]");

		RuntimeValue rv = (RuntimeValue) config.get("metric");
		if (rv == null)
		{
			return false;
		}

		this.metricDataPoint = rv.getDataPoint(componentContext);
		try
		{
			this.metric = ((DataObject) this.metricDataPoint.getRealValue(componentContext));
		}
		catch (RuntimeValueException e)
		{
			LOG.warn("Error evaluating metric property", e);
			return false;
		}

		if (this.metric == null)
		{
			return false;
		}
		this.specificTimeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
		this.period = ((DataObject) this.metric.get("period", this.specificTimeRange));
		this.current = ((DataObject) this.metric.get("current", this.specificTimeRange));

		if (this.current == null)
		{
			return false;
		}
		Object value = this.current.get("average", this.specificTimeRange);

		if (value == null)
		{
			return false;
		}

		// Bounds are derived only once the current average is known to exist.
		findMinMax(componentContext, config);

		this.loaded = true;
		return this.loaded;
	}

	public boolean isLoaded()
	{
		return this.loaded;
	}

	protected void findMinMax(ComponentContext componentContext, ConfigDataObject config)
	{
		// Unit bounds are preferred. A negative lower bound or a non-positive upper bound is
		// discarded by the setters and left to the fallback below.
		Property containmentProperty = this.metric.getContainmentProperty();
		assert (containmentProperty != null) : "containmentProperty should not be null";
		DataObject unit = containmentProperty.getUnit();
		if (unit != null)
		{
			SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);

			if (this.min == null)
			{
				setMin(DataObjectUtils.getBoundValue(unit, "lowerBound", timeRange));
				setPeriodMin(getMin());
			}

			if (this.max == null)
			{
				setMax(DataObjectUtils.getBoundValue(unit, "upperBound", timeRange));
				setPeriodMax(getMax());
			}
		}

		// fall back to the observed min / max of the metric values
		if ((this.min == null) || (this.max == null))
		{
			if (this.min == null)
			{
				setMin((Number) this.current.get("min", this.specificTimeRange));

				if (this.period != null)
				{
					setPeriodMin((Number) this.period.get("min", this.specificTimeRange));
				}
			}
			if (this.max == null)
			{
				setMax((Number) this.current.get("max", this.specificTimeRange));

				if (this.period != null)
				{
					setPeriodMax((Number) this.period.get("max", this.specificTimeRange));
				}
			}

			// A flat range is widened to start at zero and end at twice the value, so min 5 and
			// max 5 become 0 and 10. Period bounds are left unchanged. Number.equals also requires
			// both bounds to be the same boxed type.
			if ((this.min != null) && (this.max != null) && (this.min.equals(this.max)))
			{
				this.min = 0;
				this.max = (2.0D * this.max.doubleValue());
			}
		}
	}

	private void setMin(Number value)
	{
		this.min = value;
		if ((this.min != null) && (this.min.doubleValue() < 0.0D))
		{
			this.min = null;
		}
	}

	/**
	 * Zero is rejected along with negatives, so any stored maximum is above 0.
	 */
	private void setMax(Number value)
	{
		this.max = value;
		if ((this.max != null) && (this.max.doubleValue() <= 0.0D))
		{
			this.max = null;
		}
	}

	private void setPeriodMin(Number value)
	{
		this.periodMin = value;
		if ((this.periodMin != null) && (this.periodMin.doubleValue() < 0.0D))
		{
			this.periodMin = null;
		}
	}

	private void setPeriodMax(Number value)
	{
		this.periodMax = value;
		if ((this.periodMax != null) && (this.periodMax.doubleValue() <= 0.0D))
		{
			this.periodMax = null;
		}
	}
}
