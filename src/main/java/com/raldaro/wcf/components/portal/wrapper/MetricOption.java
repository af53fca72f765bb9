/*
 * Builds, once when the class loads, a shared catalogue of one option per metric display mode of
 * every view component, numbered in discovery order. The static initializer fills three shared
 * collections: the full list, per-group lists and a quick-pick subset. It then sorts the quick
 * picks by quick value and each group by order. Lookups by component id and mode scan the full
 * list, and renderOptions writes the catalogue as a JavaScript-literal array of titled groups.
 */
package com.raldaro.wcf.components.portal.wrapper;

import com.raldaro.wcf.components.portal.data.MetricsPortletHelper;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.MetricDisplayMode;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MetricOption {
	private static final Log LOG = LogFactory.getLog(MetricOption.class);
	
	/**
	 * An option's position here equals its index string, since both come from the same counter in
	 * the static initializer.
	 */
	public static final List<MetricOption> INSTANCES = new ArrayList<MetricOption>();
	public static final List<MetricOption> QUICK_PICKS = new ArrayList<MetricOption>();
	private static final Map<String, List<MetricOption>> GROUPS = new HashMap<String, List<MetricOption>>();
	
	private static final I18n MW_I18N = ComponentManager.getViewComponentInfo("wcf.metrics-wrapper").getI18n();
	
	private final String index;
	private final ComponentInfo info;
	private final MetricDisplayMode mode;
	
	private MetricsPortletHelper helper;

	static {
		// The counter runs across all components, not per component: a first component with two
		// modes yields 0 and 1, and the next component's first mode gets 2.
		int i = 0;
		for (ComponentInfo info : ComponentManager.getViewComponentInfos()) {
			for (MetricDisplayMode mode : info.getMetricDisplayModes()) {
				final MetricOption option = new MetricOption(String.valueOf(i), info, mode);
				INSTANCES.add(option);
				
				String group = mode.getGroup();
				List<MetricOption> options = GROUPS.get(group);
				if (options == null) {
					options = new ArrayList<MetricOption>();
					GROUPS.put(group, options);
				}
				options.add(option);
				
				// A quick value of -1 marks a mode that is not a quick pick.
				if (mode.getQuick() != -1) {
					QUICK_PICKS.add(option);
				}
				i++;
			}
		}
		// Sorting waits until every option has been collected, so quick picks are ordered by
		// ascending quick value across all components.
		Collections.sort(QUICK_PICKS, new QuickPickComparator());
		
		OrderComparator orderComparator = new OrderComparator();
		for (List<MetricOption> options : GROUPS.values()) {
			Collections.sort(options, orderComparator);
		}
	}

	private MetricOption(final String index, final ComponentInfo info, final MetricDisplayMode mode) {
		this.index = index;
		this.info = info;
		this.mode = mode;
	}

	public String getIndex() {
		return index;
	}

	public String getComponentId() {
		return info.getId();
	}
	
	public String getMode() {
		return mode.getName();
	}
	
	public boolean isListAllowed() {
		return mode.isListAllowed();
	}
	
	public boolean isDisabled(final boolean report) {
		return report && mode.isDisabledForReport();
	}
	
	public String getLabel(@NotNull final Locale locale) {
		return info.getMetricDisplayName(locale, mode.getName());
	}
	
	/**
	 * The helper is created by reflection on first call and cached. If creation fails, the error
	 * is logged, null is returned, and the next call tries again because the field is still null.
	 */
	public MetricsPortletHelper getHelper() {
		if (helper == null) {
			try {
				helper = Class.forName(mode.getHelperClassName()).asSubclass(MetricsPortletHelper.class).newInstance();
			} catch (Exception ex) {
				LOG.error("Error creating helper instance", ex);
			}
		}
		return helper;
	}
	
	/**
	 * Returns the position of the first option matching both id and mode, or -1 if none matches; a
	 * null componentId or mode throws NullPointerException.
	 */
	public static int getOptionIndex(final String componentId, final String mode) {
		int i = 0;
		for (MetricOption option : INSTANCES) {
			if (componentId.equals(option.getComponentId()) && mode.equals(option.getMode())) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	@Nullable
	public static MetricsPortletHelper findHelper(@NotNull final String componentId, @NotNull final String mode) {
		for (MetricOption option : INSTANCES) {
			if (componentId.equals(option.getComponentId()) && mode.equals(option.getMode())) {
				return option.getHelper();
			}
		}
		return null;
	}
	
	/**
	 * Writes [{title:'…', items:[…]}, …]. The quick-pick group appears only when non-empty, but
	 * charts, gauges and lists are always written, so each of those groups must exist in GROUPS.
	 */
	public static void renderOptions(@NotNull final Appendable out, @NotNull final Locale locale, final boolean report) throws IOException {
		out.append('[');
		if (!QUICK_PICKS.isEmpty()) {
			renderGroup(out, locale, "quickPicks", QUICK_PICKS, report);
			out.append(", ");
		}
		
		renderGroup(out, locale, "charts", GROUPS.get("charts"), report);
		out.append(", ");
		renderGroup(out, locale, "gauges", GROUPS.get("gauges"), report);
		
		out.append(", ");
		renderGroup(out, locale, "lists", GROUPS.get("lists"), report);
		
		out.append(']');
	}
	
	private static void renderGroup(final Appendable out, final Locale locale, final String name, final List<MetricOption> options, final boolean report) throws IOException {
		// The title is looked up in the wrapper's I18n under the group name and escaped for a
		// single-quoted JavaScript string.
		out.append("{title:'").append(StringEscapeUtils.escapeJavaScript(MW_I18N.getString(locale, name))).append("', items:[");
		
		// Separators go only between written items, so skipped disabled options leave no stray
		// commas; if all are skipped the group renders items:[].
		boolean first = true;
		for (MetricOption option : options) {
			if (option.isDisabled(report)) continue;
			
			if (first) {
				first = false;
			} else {
				out.append(", ");
			}
			out.append("{id:'").append(option.getIndex()).append("', cmp:'").append(option.getComponentId()).append("', img:'").
			append(option.getMode()).append("', label:'").append(StringEscapeUtils.escapeJavaScript(option.getLabel(locale))).
			append("'}");
		}
		out.append("]}");
	}
	
	/**
	 * Orders by ascending quick value: quick values 1 and 3 give 1 - 3 = -2, so the first option
	 * sorts first.
	 */
	private static class QuickPickComparator implements Comparator<MetricOption> {

		@Override
		public int compare(final MetricOption mo1, final MetricOption mo2) {
			final int q1 = mo1.mode.getQuick();
			final int q2 = mo2.mode.getQuick();
			return q1 - q2;
		}
		
	}
	
	/**
	 * Orders options within a group by ascending order value, using the same subtraction as the
	 * quick-pick comparator.
	 */
	private static class OrderComparator implements Comparator<MetricOption> {

		@Override
		public int compare(final MetricOption mo1, final MetricOption mo2) {
			final int o1 = mo1.mode.getOrder();
			final int o2 = mo2.mode.getOrder();
			return o1 - o2;
		}
		
	}
}
