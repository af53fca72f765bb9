/*
 * Lays portlets out in vertical columns, placing each by the integer "column" in its window
 * configuration. setContainer must run before any other call, because it binds the container and
 * builds the column selector that the other methods use. The column count is the container
 * configuration's "columns" when the selector is shown, and 1 otherwise. setColumns and
 * movePortlet keep three orderings in step: the view's windows, the view component's children and
 * the container's component map. Both then store the view.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.components.portal.components.ColumnSelector;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.FramePanel;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColumnPortalLayout implements LayoutDelegate {
    private AjaxPortletContainer<? extends PortletContainer> container;
    /**
     * Holds the current column count as its selection, synced from the configuration in
     * setContainer, viewChanged and setColumns.
     */
    protected ColumnSelector columnSelector;
    /**
     * When false, getColumnCount is always 1, the selector is never added to the page panel, and
     * every shown portlet goes into the single column.
     */
    protected boolean showSelector;

    public ColumnPortalLayout() {
        this(true);
    }

    public ColumnPortalLayout(boolean show){
        showSelector = show;
    }

    public void setContainer(@NotNull AjaxPortletContainer<? extends PortletContainer> portletContainer) {
        container = portletContainer;
        columnSelector = new ColumnSelector(container.getPath());
        columnSelector.setSelected(getColumnCount());
    }

    public void viewChanged() {
        columnSelector.setSelected(getColumnCount());
    }

    public void renderPortlets(RenderContext renderContext) throws IOException {
        String id = container.getMaximizedId();
        if (id != null) {
            AjaxDelegate maximizedComponent = container.getComponents().get(id);

            // The portal's own view component is flagged true and only the maximized portlet's is
            // flagged false.
            container.getViewComponent().markNotRenderedInCoopLayout(true);

            final ViewComponent maxVC = maximizedComponent.getViewComponent();
            maxVC.markNotRenderedInCoopLayout(false);

            // The client container is always given one column here, whatever the configured count;
            // the fourth argument is true when the view is not editable.
            renderContext.getScriptOut().append("new ColumnPortletContainer('").append(
                            container.getGuid()).append("_componentBody").append("', '")
                    .append(container.getPath()).append("', 1, ")
                    .append(String.valueOf(!container.getViewComponent().isEditable())).append(", true);\n");

            Writer out = renderContext.getOut();
            out.append("<div style=\"position: absolute\">");
            // The id must be a key of the components map, or get returns null; only this portlet
            // is rendered, with its maximized flag set.
            container.renderPortlet(renderContext, maximizedComponent, true, null);
            out.append("</div>");
        } else {
            // Instructions appear only for an empty, editable portal, and the column divs are
            // still written after them.
            if (container.getComponents().isEmpty() && container.getViewComponent().isEditable()) {
                container.renderInstructions(renderContext);
            }
            renderColumns(renderContext);
        }
    }

    private void renderColumns(RenderContext renderContext) throws IOException {
        String guid = container.getGuid();
        int columns = getColumnCount();
        Writer out = renderContext.getOut();
        // Writes one absolutely positioned div per column, with id guid_cN; for example, guid "p"
        // and 3 columns give p_c0, p_c1 and p_c2.
        for (int i = 0; i < columns; ++i) {
            out.append("<div id=\"").append(guid).append("_c").append(String.valueOf(i)).
                    append("\" class=\"portalColumn\" style=\"position: absolute\">");
            // Each column scans every component, so portlets keep map order within their column. A
            // stored column outside 0 to columns-1 matches no div, except that with one column
            // every shown portlet goes into the single div.
            for (AjaxDelegate ac : container.getComponents().values()) {
                ViewComponent vc = ac.getViewComponent();
                if (container.showComponent(vc)
                        && (columns == 1 || vc.getWindowConfiguration().getInt("column") == i)) {
                    container.renderPortlet(renderContext, ac, false, null);
                }
            }
            out.append("</div>");
        }
    }

    public void updateWindowConfig(@NotNull ConfigDataObject config, @Nullable ActionContext actionContext) {
        // Configurations whose type lacks a column property are left unchanged.
        if (config.getType().hasProperty("column")) {
            // With a request, the column comes from its "column" parameter. Without one, the
            // selection equals the column count, so minus one gives the last column; for example,
            // selection 3 gives column 2.
            int column = actionContext != null ?
                    Integer.parseInt(actionContext.getParameter("column")) : columnSelector.getSelected() - 1;
            config.set("column", column);
        }
    }

    public String getBeforeId(ActionContext actionContext) {
        return AjaxPortletContainer.extractComponentId(actionContext.getParameter("before"));
    }

    protected int getColumnCount() {
        return showSelector ? container.getConfiguration().getInt("columns") : 1 ;
    }

    public void setColumns(ActionContext actionContext) {
        PortletContainer viewComponent = container.getViewComponent();
        // A non-numeric columns parameter throws NumberFormatException before anything changes.
        int columns = Integer.parseInt(actionContext.getParameter("columns"));
        ConfigDataObject config = viewComponent.getView().getConfiguration();
        int old = config.getInt("columns");
        config.set("columns", columns);
        columnSelector.setSelected(columns);
        // Only shrinking moves portlets. For example, going from 4 to 2 columns makes last 1, so
        // portlets in columns 2 and 3 move to column 1. Growing leaves every portlet where it was.
        if (columns < old) {
            final int last = columns - 1;
            final CompositeView view = (CompositeView) viewComponent.getView();
            final Map<String, AjaxDelegate> components = container.getComponents();
            // Iterates over a copy because the loop removes entries from the live map and puts
            // them back.
            for (AjaxDelegate ac : new ArrayList<AjaxDelegate>(components.values())) {
                ViewComponent vc = ac.getViewComponent();
                final ConfigDataObject pwc = vc.getWindowConfiguration();
                if (pwc.getInt("column") > last) {
                    pwc.set("column", last);

                    String componentId = ac.getId();
                    // The portlet is removed and re-added in all three orderings: the map entry,
                    // the view component child, and the window with no before id.
                    components.remove(componentId);
                    components.put(componentId, ac);

                    viewComponent.removeComponent(componentId);
                    viewComponent.addViewComponent(vc);

                    view.addWindow(view.removeWindow(componentId), null);
                }
            }
        }
        // Persists the new column count and any moved portlets.
        viewComponent.store(actionContext);
    }

    public void movePortlet(ActionContext actionContext) {
        PortletContainer viewComponent = container.getViewComponent();
        // Both the portlet and before parameters are client element ids that extractComponentId
        // turns into component ids.
        String componentId = AjaxPortletContainer.extractComponentId(actionContext.getParameter("portlet"));
        int column = Integer.parseInt(actionContext.getParameter("column"));
        String before = AjaxPortletContainer.extractComponentId(actionContext.getParameter("before"));

        CompositeView view = (CompositeView) viewComponent.getView();
        // The window, the view component child and the map entry are each removed and re-added
        // with the same before id, so the three orderings stay in the same sequence.
        Window window = view.removeWindow(componentId);

        ConfigDataObject win_config = window.getConfiguration();
        assert win_config != null;
        // The column is written only when the window configuration's type has that property; the
        // window is reordered either way.
        if (win_config.getType().hasProperty("column")) {
            win_config.set("column", column);
        }
        view.addWindow(window, before);

        viewComponent.addComponent(viewComponent.removeComponent(componentId), before);

        Map<String, AjaxDelegate> components = container.getComponents();
        container.addComponent(components.remove(componentId), before);

        viewComponent.store(actionContext);
    }

    public void updatePagePanel(ComponentContext componentContext, FramePanel pagePanel) {
        if (container.getViewComponent().isEditable() && showSelector) {
            // The column selector appears in the page panel only for an editable portal with the
            // selector shown.
            pagePanel.addSection(PORTAL_I18N, "columns", columnSelector);
        }
    }

    public void renderScript(RenderContext renderContext) throws IOException {
        PortletContainer viewComponent = container.getViewComponent();
        String columns = String.valueOf(getColumnCount());
        // Read-only views get a ColumnPortletContainer with the column count and a trailing true;
        // editable views get a ColumnPortalLayout client object with only the column count.
        if (!viewComponent.isEditable()) {
            renderContext.getScriptOut().append("new ColumnPortletContainer('").append(
                    container.getGuid()).append("_componentBody").append("', '")
                    .append(container.getPath()).append("', ").append(columns)
                    .append(", true);\n");
        } else {

            renderContext.getScriptOut().append("new ColumnPortalLayout('").append(
                            container.getGuid()).append("_componentBody").append("', '")
                    .append(container.getPath()).append("', ").append(columns).append(");\n");
        }
    }
}
