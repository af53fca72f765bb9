/*
 * Validates a cylinder component's configuration. It adds a localized message to the error list
 * for each problem found instead of throwing. The component needs either a metric or a value, plus
 * a maximum that comes from the upper bound of that source's unit or from the maxValue property.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class CylinderCustomLogic extends AbstractComponentCustomLogic
{
	@Override
	public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider)
	{
		ConfigDataObject root = componentEntity.getConfiguration();
		boolean hasMax = false;

		// either the metric or value property must be set
		Object value = root.get("metric");
		if (value != null)
		{
			hasMax = hasMaxValue(componentContext, provider, value);
		}
		else
		{
			value = root.get("value");
			if (value != null)
			{
				hasMax = hasMaxValue(componentContext, provider, value);
			}
		}

		if (!hasMax)
		{
			hasMax = root.get("maxValue") != null;
		}

		I18n i18n = componentInfo.getI18n();
		Locale locale = componentContext.getLocale();

		if (!hasMax)
		{
			errors.add(i18n.getString(locale, "mustProvideMaxValue"));
		}

		// Having neither source produces this error, and without maxValue it also produces the
		// missing-maximum error above, so both are reported.
		if (value == null)
		{
			errors.add(i18n.getString(locale, "mustSetValueOrMetric"));
		}
	}

	/**
	 * True only when metadata for the value resolves without an error message and its unit has an
	 * upperBound for the current time range.
	 */
	private static boolean hasMaxValue(ComponentContext componentContext, ContextKeyMetaDataProvider provider, Object value)
	{
		boolean hasMax = false;
		ValueMetaData metadata = DataSupport.getMetaData(value, provider, componentContext);
		if (metadata.getErrorMessage() == null)
		{
			DataObject unit = metadata.getUnit();
			if (unit != null)
			{
				hasMax = unit.get("upperBound", TimeRangeUtils.getSpecificTimeRange(componentContext)) != null;
			}
		}
		return hasMax;
	}
}
