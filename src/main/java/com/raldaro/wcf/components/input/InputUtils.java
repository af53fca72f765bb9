package com.raldaro.wcf.components.input;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common utility functions for input components.
 */
public class InputUtils {

	// - PRIVATE CLASS CONSTANTS ------------------------------------------------------------------

	private static final Log LOG = LogFactory.getLog(InputUtils.class);

	private static final String ITEM_LABEL = "itemLabel";

    // - PUBLIC CLASS CONSTANTS -------------------------------------------------------------------

    public static final I18n INPUT_I18N = I18n.getInstance("com.raldaro.wcf.components.input");

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private InputUtils() {}

	// - BUSINESS METHODS -------------------------------------------------------------------------

	// + COMMON METHODS ---------------------------------------------------------------------------

	/**
	 * Get the item label for the supplied item. This method will first use the "itemLabel" property if defined. If that
	 * property is not set, it will use the label set in the data object. Finally if all else fails, it will attempt to
	 * use the toString method on the item object.
	 *
	 *
	 * @param componentContext
	 * @param item
	 *
	 * @return
	 */
	public static String getItemLabel(@NotNull final ComponentContext componentContext, @NotNull final ConfigDataObject config, @Nullable final Object item) {

		// - Return the name of the time range
		if (item instanceof TimeRange) {
			// Time ranges always use their localized name, and any itemLabel template is ignored.
			return ((TimeRange) item).getName(componentContext.getLocale());
		}

		// When itemLabel is set, it must be a RuntimeValue, or the cast below throws
		// ClassCastException.
		String label = null;

		// - Custom "itemLabel" is defined on the configuration object
		final RuntimeValue template = (RuntimeValue) config.get(ITEM_LABEL);
		// The item is put into the context as "currentItem" before evaluation, so the template can
		// refer to it. The entry is not removed afterwards.
		if (template != null) {

			// - Add the current item to the context
			componentContext.getContext().put("currentItem", item);

			// - Evaluate the data point
			final DataPoint dataPoint = template.getDataPoint(componentContext);

			// - Only set the value if we didn't encounter an exception
            if (dataPoint.getException() != null) {

                // A failed evaluation is logged, and the label falls back to the defaults below.
                LOG.warn("failed to evaluate '" + ITEM_LABEL + "' property", dataPoint.getException());

            } else {

                // A null rendered text also falls back to the defaults below.
                label = dataPoint.getRenderedText(componentContext);
            }
		}

		// - Custom "itemLabel" is not defined or is not a valid expression
		if (label == null) {

			// A null item becomes the text "null", so only a DataObject's own label can leave the
			// result null.
			if (item instanceof DataObject) {

				final DataObject itemObj = (DataObject) item;

				// - Use the DataObject getLabel
				label = itemObj.getLabel(componentContext.getLocale(), TimeRangeUtils.getSpecificTimeRange(componentContext));

			} else {

				// - Use the String value of the object
				label = String.valueOf(item);
			}
		}

		return label;
	}

    /**
     * Runs only when the config type declares both bounds and both are stored as Double. Otherwise
     * no checks are made. A reversed range adds one error, and a default value is then checked
     * against the bounds as well.
     */
    public static void validateMinMax(@NotNull final ComponentContext componentContext, @NotNull final ComponentEntity componentEntity, @NotNull final List<String> errors, @Nullable final Double defaultValue) {
        final ConfigDataObject config = componentEntity.getConfiguration();

        final Object min = config.getType().hasProperty(NumberComponent.MIN_VALUE) ? config.get(NumberComponent.MIN_VALUE) : null;
        final Object max = config.getType().hasProperty(NumberComponent.MAX_VALUE) ? config.get(NumberComponent.MAX_VALUE) : null;

        if (min instanceof Double && max instanceof Double) {
            final Double maxValue = (Double) max;
            final Double minValue = (Double) min;

            if(maxValue < minValue) {
                errors.add(INPUT_I18N.getString(componentContext.getLocale(), "minValueGreaterThanMaxValue"));
            }

            // check default value
            if(defaultValue != null) {
                if (defaultValue > maxValue || defaultValue < minValue) {
                    errors.add(INPUT_I18N.getString(componentContext.getLocale(), "valueOutOfRange", new Object[] {minValue.toString(), maxValue.toString()}));
                }
            }
        }
    }

    public static void validatePrecisionDigit(ComponentContext componentContext, ComponentEntity componentEntity, List<String> errors) {
        final ConfigDataObject config = componentEntity.getConfiguration();
        final int precisionDigit = config.getInt(NumberComponent.PRECISION);

        // A negative precision adds one error. Zero is accepted.
        if(precisionDigit < 0) {
            errors.add(INPUT_I18N.getString(componentContext.getLocale(), "precisionDigitLessThanZero"));
        }
    }
}
