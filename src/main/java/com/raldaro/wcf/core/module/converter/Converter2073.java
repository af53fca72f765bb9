/*
 * Moves the renderer-id attribute from the first value element of metric properties into a sibling
 * metricNumberRenderer property that holds a data-renderer. It does this for time-plot and
 * time-bar charts, high-low charts, metric history tables and circular gauges. convert runs one
 * pass per component kind. Each pass finds the tree-config of the matching views, walks to the
 * properties that hold a metric, and hands them to convertMetricProperty, which calls
 * convertMetricRendererToRendererProperty. Every step returns whether it edited the tree, and
 * these results are OR-ed upward into the value convert returns.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class Converter2073 extends BaseConverter {

	@Override
	public boolean convert(Element theRoot, List<String> theWarnings) {

		// Time-plot and time-bar views share one layout, so both go through convertTimeCharts. The
		// non-short-circuit |= makes every later pass run even after an earlier one reported a
		// change.
		boolean changed = convertTimeCharts(getChildren(theRoot, "view", "component", "wcf.chart.time-plot"));
		changed |= convertTimeCharts(getChildren(theRoot, "view", "component", "wcf.chart.time-bar"));
		changed |= convertHiLoCharts(theRoot);
		changed |= convertMetricHistoryTables(theRoot);
		changed |= convertCircularGauges(theRoot);

		return changed;
	}

	protected boolean convertTimeCharts(List<Element> timeChartViews) {
		if (timeChartViews == null || timeChartViews.isEmpty()) {
			return false;
		}

		boolean changed = false;
		for (Element timeChartView : timeChartViews) {

			Element treeConfig = timeChartView.getChild("tree-config");
			if (treeConfig == null) {
				continue;
			}

			// A tree-config may hold any mix of metricData, simpleMetricData and
			// combinedMetricData, and each one present is converted on its own.
			Element mdConfig = getChild(treeConfig, "property", "name", "metricData");
			if (mdConfig != null) {
				changed |= convertTimeChartMetric(mdConfig, "metricBindings", "metrics");
			}

			Element smdConfig = getChild(treeConfig, "property", "name", "simpleMetricData");
			if (smdConfig != null) {
				// Simple metric data has two binding lists: items of metricBindings carry a single
				// metric property, and items of metricsBindings carry a metrics property.
				changed |= convertTimeChartMetric(smdConfig, "metricBindings", "metric");
				changed |= convertTimeChartMetric(smdConfig, "metricsBindings", "metrics");
			}

			Element cmdConfig = getChild(treeConfig, "property", "name", "combinedMetricData");
			if (cmdConfig != null) {
				// Combined data nests a list of simple-metric entries, and each list-item is
				// treated exactly like a simpleMetricData property.
				Element cmdSimpleConfig = getChild(cmdConfig, "list-property", "name", "simpleMetricData");
				if (cmdSimpleConfig != null) {
					List<Element> cmdSimpleConfigItems = getChildren(cmdSimpleConfig, "list-item");
					for (Element cmdSimpleConfigItem : cmdSimpleConfigItems) {
						if (cmdSimpleConfigItem != null) {
							changed |= convertTimeChartMetric(cmdSimpleConfigItem, "metricBindings", "metric");
							changed |= convertTimeChartMetric(cmdSimpleConfigItem, "metricsBindings", "metrics");
						}
					}
				}
			}
		}

		return changed;
	}

	private static boolean convertTimeChartMetric(Element mdConfig, String bindingPropertyName, String metricPropertyName) {

		boolean changed = false;

		Element mdBindingsNode = getChild(mdConfig, "list-property", "name", bindingPropertyName);
		if (mdBindingsNode == null) {
			return changed;
		}

		List<Element> mdBindings = getChildren(mdBindingsNode, "list-item");
		for (Element mdBinding : mdBindings) {
			changed |= convertMetricProperty(mdBinding, metricPropertyName);
		}

		return changed;
	}

	private static boolean convertMetricProperty(Element parentElement, String metricPropertyName) {

		// Only the first child of the metric property is inspected. The renderer property is added
		// to parentElement, beside the metric property rather than inside it.
		Element mdbMetric = getChild(parentElement, "property", "name", metricPropertyName);
		if (mdbMetric != null) {
			List<Element> metricValues = getChildren(mdbMetric);
			if (!metricValues.isEmpty()) {
				return convertMetricRendererToRendererProperty(parentElement, metricValues.get(0));
			}
		}

		return false;
	}

	private static boolean convertMetricRendererToRendererProperty(Element parentElement, Element rvElement) {
		boolean changed = false;

		// Example: a metric property whose first child carries renderer-id r1 loses that
		// attribute, and the parent gains a metricNumberRenderer property wrapping a data-renderer
		// element with value r1; the method returns true.
		String rendererId = rvElement.getAttributeValue("renderer-id");
		if (rendererId != null) {
			// An empty renderer-id still counts as a change: the attribute is removed, but no
			// renderer property is added.
			changed = true;
			rvElement.removeAttribute("renderer-id");

			if (!rendererId.isEmpty()) {
				// add a metricNumberRenderer property in the parent element with a data renderer value
				Element rendererPropertyElement = new Element("property");
				rendererPropertyElement.setAttribute("name", "metricNumberRenderer");

				Element rendererValueElement = new Element("data-renderer");
				rendererValueElement.setAttribute("value", rendererId);
				rendererPropertyElement.addContent(rendererValueElement);

				parentElement.addContent(rendererPropertyElement);
			}
		}

		return changed;
	}

	protected boolean convertHiLoCharts(Element theRoot) {

		if (theRoot == null) {
			return false;
		}

		List<Element> hiLoChartViews = getChildren(theRoot, "view", "component", "wcf.chart.high-low");
		if (hiLoChartViews.isEmpty()) {
			return false;
		}

		boolean changed = false;
		for (Element hiLoChartView : hiLoChartViews) {

			Element treeConfig = hiLoChartView.getChild("tree-config");
			if (treeConfig == null) {
				continue;
			}

			// High-low charts keep their metric under a property named data, not directly in
			// tree-config.
			Element mdConfig = getChild(treeConfig, "property", "name", "data");
			if (mdConfig == null) {
				continue;
			}

			changed |= convertMetricProperty(mdConfig, "metric");
		}

		return changed;
	}

	protected boolean convertMetricHistoryTables(Element theRoot) {

		if (theRoot == null) {
			return false;
		}

		List<Element> metricHistoryTableViews = getChildren(theRoot, "view", "component", "wcf.table.metric-history-table");
		if (metricHistoryTableViews.isEmpty()) {
			return false;
		}

		boolean changed = false;
		for (Element metricTableView : metricHistoryTableViews) {

			Element treeConfig = metricTableView.getChild("tree-config");
			if (treeConfig == null) {
				continue;
			}

			// Each metricColumns list-item holds its own metric property, while the single
			// metricListColumns property holds a metrics property.
			Element mcConfig = getChild(treeConfig, "list-property", "name", "metricColumns");
			if (mcConfig != null) {
				List<Element> mcConfigListItems = getChildren(mcConfig, "list-item");
				for (Element mcConfigListItem : mcConfigListItems) {
					changed |= convertMetricProperty(mcConfigListItem, "metric");
				}
			}

			Element mcListConfig = getChild(treeConfig, "property", "name", "metricListColumns");
			if (mcListConfig != null) {
				changed |= convertMetricProperty(mcListConfig, "metrics");
			}
		}

		return changed;
	}

	protected boolean convertCircularGauges(Element theRoot) {

		if (theRoot == null) {
			return false;
		}

		List<Element> circularGaugeViews = getChildren(theRoot, "view", "component", "wcf.gauge.circular");
		if (circularGaugeViews.isEmpty()) {
			return false;
		}

		boolean changed = false;
		for (Element circularGaugeView : circularGaugeViews) {

			Element treeConfig = circularGaugeView.getChild("tree-config");
			if (treeConfig == null) {
				continue;
			}

			// Gauges keep the metric property directly in tree-config, so the new renderer
			// property lands there too.
			changed |= convertMetricProperty(treeConfig, "metric");
		}

		return changed;
	}

	/**
	 * Returns the first match of getChildren, or null when there is none, so callers test for null
	 * instead of for an empty list.
	 */
	private static Element getChild(@NotNull Element element, @NotNull String elementName, @NotNull String attrName, @NotNull String attrValue) {
		List<Element> theChildren = getChildren(element, elementName, attrName, attrValue);
		if (theChildren.isEmpty()) {
			return null;
		}

		return theChildren.get(0);
	}
}
