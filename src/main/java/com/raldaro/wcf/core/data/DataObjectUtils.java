/*
 * Static helpers that read display text, dates, metric statistics and reload information from
 * DataObject trees. Lookups that take a ComponentContext first turn it into a SpecificTimeRange
 * through getSpecificTimeRange, so all reads in one call see the same time slice. The reload
 * helpers climb from an object to its containers for as long as each link is a single-valued
 * containment property.
 */
package com.raldaro.wcf.core.data;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.util.DataUtils;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataObjectUtils {
	private DataObjectUtils() {
	}

	/**
	 * Delegates to DataUtils with the time range and locale taken from the context.
	 */
	@NotNull
	public static String getLabel(@Nullable Property containmentProperty, @NotNull DataObject dataObject, @NotNull ComponentContext componentContext) {
		return DataUtils.getLabel(containmentProperty, dataObject, getSpecificTimeRange(componentContext), componentContext.getLocale());
	}

	@NotNull
	public static String getTooltip(@Nullable Property containmentProperty, @NotNull DataObject dataObject, @NotNull ComponentContext componentContext) {
		final Locale locale = componentContext.getLocale();
		final SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext);
		// Three cases: inside a many-valued property the object's own label identifies the entry,
		// inside a single-valued property the property's description is shown, and with no
		// containment property the description of the object's type is used.
		if (containmentProperty != null) {
			if (containmentProperty.isMany()) {
				return dataObject.getLabel(locale, specificTimeRange);
			} else {
				return containmentProperty.getDescription(locale);
			}
		} else {
			return dataObject.getType().getDescription(locale);
		}
	}

	/**
	 * For a collection it keeps the earliest non-null date among its DataObject elements and skips
	 * other elements, so two dated objects yield the earlier date. Any other value, null included,
	 * and an empty collection give null.
	 */
	@Nullable
	public static Date getEarliestDate(@Nullable Object value) {
		Date earliestDate = null;
		if (value instanceof DataObject) {
			earliestDate = ((DataObject)value).getEarliestDate();
		} else if (value instanceof Collection) {
			final Collection<?> objects = ((Collection<?>)value);
			for (final Object o : objects) {
				if (o instanceof DataObject) {
					final Date tempDate = ((DataObject)o).getEarliestDate();
					if (tempDate != null && (earliestDate == null || tempDate.before(earliestDate))) {
						earliestDate = tempDate;
					}
				}
			}
		}

		return earliestDate;
	}

	@Nullable
	public static DataObject getStateForMetricValue(@NotNull DataObject metricValue, @NotNull ComponentContext componentContext) {
		return getStateForMetricValue(metricValue, componentContext, "average");
	}

	/**
	 * Returns the state of the first threshold, in list order, whose lower and upper bounds both
	 * exist and enclose the value inclusively; a threshold missing either bound is skipped.
	 * Example: with thresholds 0..50 and 50..100, a value of 75 matches the second and 50 matches
	 * the first, since both ends count and the earlier entry wins. Returns null when there are no
	 * thresholds or none encloses the value.
	 */
	@Nullable
	public static DataObject getStateForMetricValue(@NotNull DataObject metricValue, @NotNull ComponentContext componentContext, @NotNull String metricValueProperty) {
		final SpecificTimeRange specificTimeRange = getSpecificTimeRange(componentContext);
		final double value = ConversionUtils.convertToDouble(metricValue.get(metricValueProperty, specificTimeRange));
		final List<DataObject> thresholds = (List<DataObject>)metricValue.get("thresholds", specificTimeRange);
		if (thresholds != null && !thresholds.isEmpty()) {
			for (final DataObject thr : thresholds) {
				final Number lower = getBoundValue(thr, "lowerBound", specificTimeRange);
				if (lower != null) {
					if (value >= lower.doubleValue()) {
						final Number upper = getBoundValue(thr, "upperBound", specificTimeRange);
						if (upper != null) {
							if (value <= upper.doubleValue()) {
								return (DataObject)thr.get("state", specificTimeRange);
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * A bound is a nested DataObject whose value property holds the number; the result is null
	 * when the bound object is absent.
	 */
	@Nullable
	public static Number getBoundValue(@NotNull DataObject sdo, @NotNull String property, @NotNull SpecificTimeRange specificTimeRange) {
		final DataObject v = (DataObject)sdo.get(property, specificTimeRange);
		return (v == null ? null : (Number)v.get("value", specificTimeRange));
	}

	/**
	 * A metric keeps its statistics in a nested period object, while a metric value type carries
	 * max directly; any other type, or a metric without a period, yields null. The sum, min and
	 * average variants below follow the same shape and should change together.
	 */
	@Nullable
	public static Double getPeriodMaxFromMetric(@NotNull final DataObject dobj, @NotNull final SpecificTimeRange specificTimeRange) {
		if (TypeSupport.isMetric(dobj)) {
			final DataObject period = (DataObject)dobj.get("period", specificTimeRange);
			if (period != null) {
				return ConversionUtils.convertToDouble(period.get("max", specificTimeRange));
			}
		} else if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE, dobj.getType())) {
			return ConversionUtils.convertToDouble(dobj.get("max", specificTimeRange));
		}

		return null;
	}

	@Nullable
	public static Double getPeriodSumFromMetric(@NotNull final DataObject dobj, @NotNull final SpecificTimeRange specificTimeRange) {
		if (TypeSupport.isMetric(dobj)) {
			final DataObject period = (DataObject)dobj.get("period", specificTimeRange);
			if (period != null) {
				return ConversionUtils.convertToDouble(period.get("sum", specificTimeRange));
			}
		} else if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE, dobj.getType())) {
			return ConversionUtils.convertToDouble(dobj.get("sum", specificTimeRange));
		}

		return null;
	}

	@Nullable
	public static Double getPeriodMinFromMetric(@NotNull final DataObject dobj, @NotNull final SpecificTimeRange specificTimeRange) {
		if (TypeSupport.isMetric(dobj)) {
			final DataObject period = (DataObject)dobj.get("period", specificTimeRange);
			if (period != null) {
				return ConversionUtils.convertToDouble(period.get("min", specificTimeRange));
			}
		} else if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE, dobj.getType())) {
			return ConversionUtils.convertToDouble(dobj.get("min", specificTimeRange));
		}

		return null;
	}

	@Nullable
	public static Double getPeriodAvgFromMetric(@NotNull final DataObject dobj, @NotNull final SpecificTimeRange specificTimeRange) {
		if (TypeSupport.isMetric(dobj)) {
			final DataObject period = (DataObject)dobj.get("period", specificTimeRange);
			if (period != null) {
				return ConversionUtils.convertToDouble(period.get("average", specificTimeRange));
			}
		} else if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE, dobj.getType())) {
			return ConversionUtils.convertToDouble(dobj.get("average", specificTimeRange));
		}

		return null;
	}


	/*
	 * This returns null when the object has no containment property,
	 * e.g. at the root of the DO object tree.
	 */
	@Nullable
	public static DataObject getUnit(@Nullable DataObject dataObject) {
		if (dataObject != null) {
			// The unit comes from the containment property, not from the object itself, so it
			// depends on where the object sits in the tree.
			final Property contain = dataObject.getContainmentProperty();
			if (contain != null) {
				return (contain.getUnit());
			}
		}
		return null;
	}

	/**
	 * Values that are not DataObjects take their reloadability from the parent, but only through a
	 * single-valued property; a value in a many-valued property or without a parent gives false.
	 */
	public static boolean isReloadable(@NotNull Object object, @Nullable DataObject parent, @Nullable Property parentProperty) {
		if (object instanceof DataObject) {
			return isReloadable((DataObject)object);
		} else {
			if (parentProperty != null && !parentProperty.isMany()) {
				if (parent != null) {
					return isReloadable(parent);
				}
			}
		}
		return false;
	}

	/**
	 * Walks up the containers while each containment property is single-valued and answers true at
	 * the first reloadable type. Example: if A is reloadable and holds b through a single
	 * property, and b holds c the same way, c is reloadable; if b sat in a many-valued property of
	 * A, the walk stops and gives false.
	 */
	public static boolean isReloadable(@NotNull DataObject dataObject) {
		if (dataObject.getType().isReloadable()) {
			return true;
		}
		final Property parentProperty = dataObject.getContainmentProperty();
		if (parentProperty != null && !parentProperty.isMany()) {
			final DataObject parent = dataObject.getContainer();
			if (parent != null) {
				return isReloadable(parent);
			}
		}
		return false;
	}

	/**
	 * Pairs the unique id of the nearest reloadable object, starting with the object itself, with
	 * an XPath from it down to the object; a blank path becomes null. Returns null when the walk
	 * reaches no reloadable type.
	 */
	@Nullable
	public static Pair<String, String> getRelodableInfo(@NotNull DataObject dataObject) {
		final LinkedList<XPathElement> paths = new LinkedList<XPathElement>();
		final String uniqueId = getRelodableUniqueId(dataObject, paths);
		if (uniqueId != null) {
			final XPathElement[] elements = paths.toArray(new XPathElement[paths.size()]);
			final String path = StringUtils.trimToNull(PathUtils.createXPath(elements));
			return new Pair<String, String>(uniqueId, path);
		}
		return null;
	}

	/**
	 * Follows the same walk as isReloadable, so the two must change together or the id lookup
	 * could disagree with isReloadable.
	 */
	@Nullable
	private static String getRelodableUniqueId(@NotNull DataObject dataObject, @NotNull LinkedList<XPathElement> paths) {
		if (dataObject.getType().isReloadable()) {
			return dataObject.getUniqueId();
		}
		final Property parentProperty = dataObject.getContainmentProperty();
		if (parentProperty != null && !parentProperty.isMany()) {
			final DataObject parent = dataObject.getContainer();
			if (parent != null) {
				// addFirst prepends each name while climbing, so the finished list reads from the
				// reloadable ancestor down to the starting object.
				paths.addFirst(new XPathElement(parentProperty.getName()));
				return getRelodableUniqueId(parent, paths);
			}
		}
		return null;
	}

	/**
	 * Anchors the context's time range at the context timestamp to get the concrete range used by
	 * the lookups here.
	 */
	@NotNull
	public static SpecificTimeRange getSpecificTimeRange(@NotNull ComponentContext componentContext) {
		final TimeRange timeRange = componentContext.getTimeRange();
		return timeRange.createTimeRange(componentContext.getTimestamp());
	}
}
