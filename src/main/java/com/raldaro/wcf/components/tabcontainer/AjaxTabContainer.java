/*
 * Renders a tab container on an Ajax portal page in one of two layouts and handles the actions
 * that change the selected tab. renderComponent picks the fancy layout (a TabbedPane script plus
 * only the selected tab's body) for the standard display style, and the classic layout (a header
 * table, a TabContainer script, the selected tab and any early-render tabs) otherwise.
 * renderComponentIfChanged sends partial updates: tab labels, annotation fragments and the
 * selected child's changed content. All paths share the wrapped component's currentComponentId,
 * which both layouts reset to firstWindow when it is null or names no child. The two actions set
 * it, and renderView renders one tab's body as the "view" part.
 */
package com.raldaro.wcf.components.tabcontainer;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxTabContainer extends BaseAjaxContainer<TabContainer> {
	private static final Log LOG = LogFactory.getLog(AjaxTabContainer.class);
	private static final String SELECT_VIEW_ACTION = "selectTab";
	private static final String VIEW_PART = "view";
	private static final String UPDATE_SELECTED_ACTION = "updateSelectedView";
	/**
	 * Request parameter that carries the tab id, read by both actions and by renderView.
	 */
	private static final String VIEW_ID_PARAMETER = "id";

	public AjaxTabContainer(TabContainer viewComponent, Container container) {
		super(viewComponent, container);
	}

	@ProcessAction(SELECT_VIEW_ACTION)
	public String processSelectView(ActionContext actionContext) {
		// The asserts only check when assertions are enabled; otherwise an unknown id reaches
		// setCurrentComponent unchanged.
		String componentId = actionContext.getParameter(VIEW_ID_PARAMETER);
		assert componentId != null : "Missing parameter " + VIEW_ID_PARAMETER;
		ViewComponent vc = viewComponent.getViewComponent(componentId);
		assert vc != null : "View component not found: " + componentId;
		viewComponent.setCurrentComponent(componentId);
		// Names the part that renderView declares with @RenderPart, so that method produces this
		// action's response.
		actionContext.setPart(VIEW_PART);
		return path;
	}

	@RenderPart(VIEW_PART)
	public void renderView(FragmentContext fragmentContext) throws IOException {
		String componentId = fragmentContext.getParameter(VIEW_ID_PARAMETER);
		assert componentId != null : "Missing parameter " + VIEW_ID_PARAMETER;
		AjaxDelegate component = components.get(componentId);
		renderTabContents(fragmentContext, component);

		// Styles and scripts buffered in the context's side writers while the tab rendered are
		// appended after the body, so they travel in the same fragment.
		Writer out = fragmentContext.getOut();
		RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
		RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
	}

	/**
	 * Wraps a tab body in a form when the child is a form, otherwise in a div, with id guid +
	 * "_componentBody". Everything written before the closing quote and bracket lands inside the
	 * open tag, after the style text.
	 */
	private void renderTabContents(RenderContext renderContext,
			AjaxDelegate component) throws IOException {
		Writer out = renderContext.getOut();
		ViewComponent tabComponent = component.getViewComponent();
		String element = tabComponent.isForm() ? "form" : "div";
		out.append("<").append(element).append(" id=\"")
				.append(component.getGuid()).append("_componentBody")
				.append("\" class=\"componentBody maximized\" style=\"");
		ComponentUtils.renderScrollbarsStyle(out, tabComponent);
		if (tabComponent.needsMargins()) {
			out.append("padding-top: 3px;");
		}
		component.renderBackgroundCSS(renderContext);
		if (tabComponent.isForm()) {
			ComponentUtils.renderFormAction(out, renderContext.getContextPath(), component);
		}
		ComponentUtils.renderQAInfo(renderContext, tabComponent);
		out.write("\">");
		// The context's view component is switched to the child while it renders and then set back
		// to the container, so later output resolves against the container again.
		renderContext.setViewComponent(tabComponent);
		component.render(renderContext);
		renderContext.setViewComponent(viewComponent);
		out.append("</").append(element).append(">");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void renderComponent(@NotNull RenderContext renderContext)
			throws IOException {
		ConfigDataObject config = getConfiguration();
		TabContainer.DisplayStyle style = (TabContainer.DisplayStyle) config
				.getEnum("displayStyle");
		// Only the standard style takes the fancy layout; any other value, including null, takes
		// the classic one.
		if (style == TabContainer.DisplayStyle.standard) {
			renderFancy(renderContext);
		} else {
			renderClassic(renderContext);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void renderComponentIfChanged(@NotNull RenderContext renderContext,
			boolean maximizeBrowserPerformance) throws IOException {
		// Builds one reloadLabels call with every child's JavaScript-escaped title; for tabs
		// titled One and Two it writes reloadLabels(['One', 'Two']);. Each title is read with its
		// child pushed as the view component.
		Writer scriptOut = renderContext.getScriptOut();
		scriptOut.append("Component.forElement('").append(getGuid())
				.append("_componentBody").append("').reloadLabels(['");
		boolean first = true;
		for (AjaxDelegate ac : components.values()) {
			if (!first) {
				scriptOut.append("', '");
			}
			ViewComponent vc = ac.getViewComponent();
			renderContext.pushViewComponent(vc);
			StringEscapeUtils.escapeJavaScript(scriptOut,
					vc.getTitleText(renderContext));
			renderContext.popViewComponent();
			first = false;
		}
		scriptOut.append("']);\n");

		ConfigDataObject config = getConfiguration();
		// The textAfter annotation is sent again on every update, as a fragment whose target
		// matches the element id used by both layouts.
		renderAsFragment(renderContext,
				"textAfter",
				generateAnnotation(renderContext));

		TabContainer.DisplayStyle style = (TabContainer.DisplayStyle) config
				.getEnum("displayStyle");
		// Only the links style resends textBefore and asks the client to flush its cached panels
		// for the current tab id.
		if (style == TabContainer.DisplayStyle.links) {
			StringBuilder before = renderText(renderContext, config,
					"textBefore");
			renderAsFragment(renderContext,
					"textBefore", before);
			scriptOut.append("Component.forElement('").append(getGuid())
					.append("_componentBody")
					.append("').flushCachedPanels('")
					.append(viewComponent.currentComponentId).append("');\n");
		}

		// Nothing is refreshed when no current child resolves.
		AjaxDelegate currentComponent = getCurrentComponent();
		if (currentComponent != null) {
			ViewComponent childViewComponent = currentComponent.getViewComponent();
			renderContext.pushViewComponent(childViewComponent);
			currentComponent.renderContentsIfChanged(renderContext,
					maximizeBrowserPerformance);
			renderContext.popViewComponent();
		}

		registerMonitor(renderContext);
	}

	private void renderFancy(@NotNull RenderContext renderContext)
			throws IOException {
		Writer scriptOut = renderContext.getScriptOut();
		// A null selection defaults to firstWindow before lookup.
		if (viewComponent.currentComponentId == null) {
			viewComponent.currentComponentId = viewComponent.firstWindow;
		}

		AjaxDelegate currentComponent = getCurrentComponent();
		// An id naming no child is logged and replaced by firstWindow; currentComponent can still
		// be null if firstWindow is missing too, and then no body is rendered below.
		if (currentComponent == null) {
			LOG.warn("TabContainer:  Requested tab ID \""
					+ viewComponent.currentComponentId
					+ "\" does not exist.");
			viewComponent.currentComponentId = viewComponent.firstWindow;
			currentComponent = getCurrentComponent();
		}

		// With tabs t1 and t2 and path p this writes new TabbedPane('g_componentBody', 't1',
		// [{id:'t1', label:'One'}, {id:'t2', label:'Two'}], {enableTabContainerHack:true,
		// loader:TabContainer.loadTab, path:'p'});. Here tab ids are child ids, unlike the classic
		// layout.
		scriptOut.append("new TabbedPane('").append(getGuid())
				.append("_componentBody").append("', '")
				.append(viewComponent.currentComponentId).append("', [");
		boolean first = true;
		for (AjaxDelegate ac : components.values()) {
			if (first) {
				first = false;
			} else {
				scriptOut.append(", ");
			}
			String windowId = ac.getId();
			ViewComponent vc = ac.getViewComponent();
			scriptOut.append("{id:'").append(windowId).append("', label:'");
			renderContext.pushViewComponent(vc);
			StringEscapeUtils.escapeJavaScript(scriptOut,
					vc.getTitleText(renderContext));
			renderContext.popViewComponent();
			scriptOut.append("'}");
		}
		scriptOut
				.append(
						"], {enableTabContainerHack:true, loader:TabContainer.loadTab, path:'")
				.append(path);
		// The quote opened after path: is closed either right after the path or after the
		// tabAnnotationID value, by the final "'});".
		if (getConfiguration().get("textAfter") != null) {
			StringBuilder annotation = generateAnnotation(renderContext);
			scriptOut
					.append("', tabAnnotation:'")
					.append(
							StringEscapeUtils.escapeJavaScript(annotation
									.toString()))
					.append("', tabAnnotationID:'")
					.append(getGuid())
					.append("_")
					.append("textAfter");
		}
		scriptOut.append("'});\n");

		Writer out = renderContext.getOut();
		out.append("<div class=\"tabPanel\"></div>")
				.append("<div id=\"")
				.append(getGuid())
				.append("_tab_container\" class=\"tabPanelContainer maximized\">");
		// Only the selected tab's body is rendered on the server in this layout.
		if (currentComponent != null) {
			renderTabContents(renderContext, currentComponent);
		}
		out.append("</div>");
	}

	/**
	 * Returns an empty builder when textAfter fails to evaluate or is null, with no &nbsp;
	 * fallback. Otherwise the HTML-escaped text is wrapped in an anchor whose onclick runs the
	 * "tabAnnotation" action script when afterAction is configured, or in a span.
	 */
	private StringBuilder generateAnnotation(@NotNull RenderContext renderContext)
			throws IOException {
		StringBuilder content = new StringBuilder(256);
		ConfigDataObject config = getConfiguration();
		DataPoint dp = PropertyAccessor.getDataPoint(renderContext, config,
				"textAfter");
		if (dp.getException() != null) {
			LOG.error("Failed to evaluate following text", dp.getException());
		} else {
			if (dp.getValue(renderContext) != null) {
				boolean renderAction = config.get("afterAction") != null;
				content.append("<").append(renderAction ? "a" : "span");
				if (renderAction) {
					content.append(" href=\"#\" onclick=\"");
					getActionScriptHandler(ActionScriptHandler.Type.normal,
							"tabAnnotation").render(content);
					content.append("\"");
				}
				content.append(">");
				RenderConfig renderConfig = new RenderConfigImpl();
				renderConfig.renderUnit(true);
				// noWrapText is set only for the annotation, not for textBefore or the tabs label.
				renderConfig.noWrapText(true);
				renderConfig
						.fragmentObjectCache(getFragmentObjectCache(renderContext));
				content.append(StringEscapeUtils.escapeHtml(dp
						.getRenderedText(renderContext, renderConfig)));
				content.append("</").append(renderAction ? "a" : "span")
						.append(">");
			}
		}
		return content;
	}

	/**
	 * Writes a header table with a textBefore cell, an optional label cell, a tabs cell holding
	 * the viewsArea div and a textAfter cell. It then writes the selected tab's body and hidden
	 * bodies for early-render tabs, and puts the TabContainer script in the script writer.
	 */
	private void renderClassic(@NotNull RenderContext renderContext)
			throws IOException {
		Writer out = renderContext.getOut();
		ConfigDataObject config = getConfiguration();

		String guid = getGuid();
		out.append("<div id=\"").append(guid).append("_header")
				.append("\">");

		out.append("<table style=\"width: 100%;\"><thead><tr>");
		out
				.append("<td id=\"")
				.append(guid)
				.append('_')
				.append("textBefore")
				.append("\" style=\"text-align: left\">");
		out
				.append(renderText(renderContext, config,
						"textBefore"));
		out.append("</td>");
		DataPoint tabsLabel = PropertyAccessor.getDataPoint(renderContext,
				config, "tabsLabel");
		boolean hasLabel = false;
		if (tabsLabel.getException() != null) {
			LOG.error("Failed to evaluate tabs label text", tabsLabel
					.getException());
		} else {
			if (tabsLabel.getValue(renderContext) != null) {
				RenderConfig renderConfig = new RenderConfigImpl();
				renderConfig.renderUnit(true);
				renderConfig
						.fragmentObjectCache(getFragmentObjectCache(renderContext));
				String label = tabsLabel.getRenderedText(renderContext,
						renderConfig);
				// hasLabel becomes true whenever the value is non-null, even when the trimmed text
				// is blank and no cell is written, so the tabs cell is then left-aligned.
				if (label.trim().length() > 0) {
					out
							.append("<td style=\"text-align: right\">")
							.append(StringEscapeUtils.escapeHtml(label))
							.append("</td>");
				}
				hasLabel = true;
			}
		}

		String alignment = hasLabel ? "left" : "center";
		out.append("<td style=\"text-align: ").append(alignment)
				.append("\">").append("<div id=\"").append(guid).append(
						"_viewsArea\"></div>");

		Writer scriptOut = renderContext.getScriptOut();
		// Produces new TabContainer('g_componentBody', 'g', 'path', [ ... ], index); the entry
		// list and index follow below.
		scriptOut.append("new TabContainer('").append(guid).append(
				"_componentBody").append("', '").append(guid)
				.append("', '").append(getPath()).append("', [");
		if (viewComponent.currentComponentId == null) {
			viewComponent.currentComponentId = viewComponent.firstWindow;
		}

		AjaxDelegate currentComponent = getCurrentComponent();
		if (currentComponent == null) {
			LOG.warn("TabContainer:  Requested tab ID \""
					+ viewComponent.currentComponentId
					+ "\" does not exist.");
			viewComponent.currentComponentId = viewComponent.firstWindow;
			currentComponent = getCurrentComponent();
		}

		// currentIndex is the iteration position of the selected tab and stays 0 when none
		// matches; for tabs t1, t2, t3 with t2 selected it is 1.
		int currentIndex = 0;
		Iterator<AjaxDelegate> it = components.values().iterator();
		for (int index = 0; it.hasNext(); index++) {
			AjaxDelegate ac = it.next();
			String viewId = ac.getGuid();
			String windowId = ac.getId();
			ViewComponent vc = ac.getViewComponent();
			scriptOut.append("{id:'").append(viewId).append("', label:'");
			renderContext.pushViewComponent(vc);
			StringEscapeUtils.escapeJavaScript(scriptOut,
					vc.getTitleText(renderContext));
			renderContext.popViewComponent();
			scriptOut.append("', component:'").append(windowId);
			// Early-render membership is checked by the view component's id, while selection is
			// compared with the delegate's id.
			boolean inEarlySet = viewComponent.renderEarlySet.contains(vc
					.getId());
			scriptOut.append("', loadCoop:").append(String.valueOf(inEarlySet));
			boolean renderNow;
			if (windowId.equals(viewComponent.currentComponentId)) {
				currentIndex = index;
				renderNow = true;
			} else {
				// A tab is marked rendered when it is selected or in the early set, which matches
				// the bodies written after the table.
				renderNow = inEarlySet;
			}
			scriptOut.append(", rendered:").append(String.valueOf(renderNow))
					.append("}");
			// The separator relies on hasNext, so no comma trails the last entry.
			if (it.hasNext()) {
				scriptOut.append(", ");
			}
		}
		scriptOut.append("], ").append(String.valueOf(currentIndex))
				.append(");\n");
		out
				.append("</td><td id=\"")
				.append(guid)
				.append('_')
				.append("textAfter")
				.append("\" style=\"text-align: right\">")
				.append(generateAnnotation(renderContext));
		out.append("</td></tr></thead></table>");

		out.append("</div>");
		if (currentComponent != null) {
			out.append("<div>");
			renderTabContents(renderContext, currentComponent);
			out.append("</div>");
		}

		// Early-set tabs other than the selected one are rendered up front inside hidden divs.
		for (AjaxDelegate ad : components.values()) {
			if (ad == currentComponent) {
				continue;
			}
			ViewComponent vc = ad.getViewComponent();
			if (viewComponent.renderEarlySet.contains(vc.getId())) {
				out.append("<div style=\"visibility: hidden;\">");
				renderTabContents(renderContext, ad);
				out.append("</div>");
			}
		}
	}

	/**
	 * Failure or a null value gives "&nbsp;", so the table cell is never empty. Any text that is
	 * rendered is HTML-escaped.
	 */
	private StringBuilder renderText(RenderContext renderContext, ConfigDataObject config,
			String property) throws IOException {
		StringBuilder sb = new StringBuilder(256);
		boolean hasText = false;
		DataPoint dp = PropertyAccessor.getDataPoint(renderContext, config, property);
		if (dp.getException() != null) {
			LOG.error("Failed to evaluate property: " + property, dp
					.getException());
		} else {
			if (dp.getValue(renderContext) != null) {
				RenderConfig renderConfig = new RenderConfigImpl();
				renderConfig.renderUnit(true);
				renderConfig
						.fragmentObjectCache(getFragmentObjectCache(renderContext));
				sb.append(StringEscapeUtils.escapeHtml(dp.getRenderedText(
						renderContext, renderConfig)));
				hasText = true;
			}
		}
		if (!hasText) {
			sb.append("&nbsp;");
		}
		return sb;
	}

	/**
	 * Wraps a value as <html target="guid_property"><![CDATA[value]]></html>; the target equals
	 * the id of the textBefore or textAfter cell and of tabAnnotationID, so the client can find
	 * the element to replace.
	 */
	private void renderAsFragment(RenderContext renderContext, String property,
			StringBuilder value) throws IOException {
		Writer out = renderContext.getOut();
		out.append("<html target=\"").append(getGuid()).append('_').append(
				property).append("\"><![CDATA[").append(value).append("]]>");
		out.append("</html>\n");
	}

	/**
	 * Null when nothing is selected or the selected id names no child.
	 */
	public AjaxDelegate getCurrentComponent() {
		String componentId = viewComponent.currentComponentId;
		return componentId == null ? null : components.get(componentId);
	}

	/**
	 * Records the selection without choosing a part to render and returns null. A missing id is
	 * logged, and an id that names no child is ignored, with no asserts as in processSelectView.
	 */
	@ProcessAction(UPDATE_SELECTED_ACTION)
	public String processUpdateSelectedView(ActionContext actionContext) {
		String componentId = actionContext.getParameter(VIEW_ID_PARAMETER);
		if (componentId == null) {
			LOG
					.error("View selection made but view ID is not set");
			return null;
		}
		ViewComponent vc = viewComponent.getViewComponent(componentId);
		if (vc != null) {
			viewComponent.setCurrentComponent(componentId);
		}
		return null;
	}
}
