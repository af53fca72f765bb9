/*
 * Groups a list of metrics and records which distinct parents and distinct containment properties
 * they cover, then uses those counts to choose a chart title and per-metric labels. The
 * constructor scans the list once, so the counts describe the list as it was passed in, even
 * though the same list object is kept and returned by getMetrics. Text is read from the
 * "component.wcf.metrics.chart" message bundle in the caller's locale.
 */
package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AllMetrics {

	private List<MetricPlus> metrics;

	/**
	 * The two parent lists are parallel: index i of uniqueParentLabels holds the label of the
	 * first metric seen with the parent at index i of uniqueMetricParents.
	 */
	private List<DataObject> uniqueMetricParents = new ArrayList<DataObject>();
	/**
	 * Parallel to uniqeMetricLabels in the same way: each label comes from the first metric that
	 * had that containment property.
	 */
	private List<Property> uniqueMetricProperties = new ArrayList<Property>();

	private List<String> uniqeMetricLabels = new ArrayList<String>();
	private List<String> uniqueParentLabels = new ArrayList<String>();

	public AllMetrics(List<MetricPlus> metrics) {
		this.metrics = metrics;
		determineUniqueness();
	}

	/**
	 * Uniqueness is checked with List.contains, so it relies on equals, and a null property or
	 * parent is skipped. For example, metrics A(parent P1, property X), B(P1, Y) and C(P2, X) give
	 * parents [P1, P2] and properties [X, Y].
	 */
	private void determineUniqueness() {
		for (MetricPlus mp : metrics) {
			Property metricContainment = mp.getContainmentProperty();
			if (metricContainment != null && !uniqueMetricProperties.contains(metricContainment)) {
				uniqueMetricProperties.add(metricContainment);
				uniqeMetricLabels.add(mp.getLabel());
			}
			DataObject parent = mp.getParent();
			if (parent != null && !uniqueMetricParents.contains(parent)) {
				uniqueMetricParents.add(parent);
				uniqueParentLabels.add(mp.getParentLabel());
			}
		}
	}

	public List<MetricPlus> getMetrics() {
		return metrics;
	}

	public boolean hasAtLeastOneUniqueMetricParent() {
		return !uniqueMetricParents.isEmpty();
	}

	public boolean hasMoreThanOneUniqueMetricParent() {
		return uniqueMetricParents.size() > 1;
	}

	public boolean hasOnlyOneUniqueMetricParent() {
		return uniqueMetricParents.size() == 1;
	}

	public boolean hasMoreThanOneUniqueMetricProperty() {
		return uniqueMetricProperties.size() > 1;
	}

	public boolean hasOnlyOneUniqueMetricProperty() {
		return uniqueMetricProperties.size() == 1;
	}

	/**
	 * With no parent the default title is used. With one parent, or with more than one property,
	 * the parent labels are joined with the separator; the example in determineUniqueness gives
	 * "P1<sep>P2". If there are several parents sharing one property, the title is that property's
	 * metric label. If neither branch matches, the result stays null.
	 */
	public String getTitle(ComponentContext componentContext) {
		I18n i18n = ConfigTypeRegistry.getI18N("component.wcf.metrics.chart");
		Locale locale = componentContext.getLocale();
		
		String titleString = null;
		if (!hasAtLeastOneUniqueMetricParent()) {
			titleString = i18n.getString(locale, "title.default");
		} else {
			String separator = i18n.getString(locale, "title.metrics-separator");
			StringBuilder titleSB = new StringBuilder(256);
			if (hasOnlyOneUniqueMetricParent() || hasMoreThanOneUniqueMetricProperty()) {
				for (String thisParentLabel : uniqueParentLabels) {
					if (titleSB.length() > 0) {
						titleSB.append(separator);
					}
					titleSB.append(thisParentLabel);
				}
				titleString = titleSB.toString();
			} else if (hasOnlyOneUniqueMetricProperty()) {
				titleString = uniqeMetricLabels.get(0);
			}
		}
		return titleString;
	}

	/**
	 * A single parent means the parent adds nothing, so only the metric label is shown. A single
	 * property means only the parent label is shown. Otherwise both are shown. The unit is passed
	 * only when showUnit is true.
	 */
	public String getUniquenessDependentLabel(ComponentContext componentContext, MetricPlus mp, boolean showUnit) {
		if (hasOnlyOneUniqueMetricParent()) {
			return getLabel(componentContext, ConfigTypeRegistry.getI18N("component.wcf.metrics.chart"),
					null,
					mp.getLabel(),
					(showUnit) ? mp.getUnitLabel() : null);
		} else if (hasOnlyOneUniqueMetricProperty()) {
			return getLabel(componentContext, ConfigTypeRegistry.getI18N("component.wcf.metrics.chart"),
					null,
					mp.getParentLabel(),
					(showUnit) ? mp.getUnitLabel() : null);
		} else {
			return getLabel(componentContext, ConfigTypeRegistry.getI18N("component.wcf.metrics.chart"),
					mp.getParentLabel(),
					mp.getLabel(),
					(showUnit) ? mp.getUnitLabel() : null);
		}
	}

	/**
	 * Picks the message key by whether a non-empty parent label and a non-empty unit are present.
	 * When both are absent, the metric label is returned as is, without formatting.
	 */
	private static String getLabel(ComponentContext componentContext, I18n i18n, String parentLabel, String metricLabel, String unitLabel) {
		if (parentLabel != null && parentLabel.length() > 0) {
			if (unitLabel == null || unitLabel.isEmpty()) {
				return i18n.getString(componentContext.getLocale(), "topMetricTableHeaderWParentWOUnit", new Object[]{parentLabel, metricLabel});
			} else {
				return i18n.getString(componentContext.getLocale(), "topMetricTableHeaderWParentWUnit", new Object[]{parentLabel, metricLabel, unitLabel});
			}

		} else {
			if (unitLabel == null || unitLabel.isEmpty()) {
				return metricLabel;
			} else {
				return i18n.getString(componentContext.getLocale(), "topMetricTableHeaderWOParentWUnit", new Object[]{metricLabel, unitLabel});
			}
		}
	}
}
