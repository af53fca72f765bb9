/*
 * Lets a user pick a view from a filtered tree table and returns it as a ViewReference.
 * setRenderData chooses and configures a ViewFilter from the editor metadata, then builds a new
 * tree table over the views that pass it. getComponent, renderBody, validate and getValue all use
 * that table, so setRenderData must run first. Rendering refreshes the model, selects the current
 * view or expands the first branch, and writes a hidden initSelectedViewId. A submission is valid
 * only when a node is selected, and that node's id becomes the reference.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ComponentEntityFilter;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.ContextManagingEntityFilter;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.core.module.view.filters.NoSelfReferenceViewFilter;
import com.raldaro.wcf.core.module.view.filters.ViewFilter;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.LargeDataTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.editors.models.PropertyNode;
import com.raldaro.wcf.portal.models.AllViewsModel;
import com.raldaro.wcf.portal.validators.ValidatorUtils;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class ViewReferenceEditor extends AbstractTypeEditor<ViewReference> {
    private static final Log LOG = LogFactory.getLog(ViewReferenceEditor.class);

    /**
     * Replaced on each setRenderData call, and null before the first one.
     */
    private TreeTable treeTable;
    /**
     * Kept between calls: when the metadata is not ConfigurationEditorMetaData, the filter from an
     * earlier call is reused, or null on the first call.
     */
    private ViewFilter filter;


    public ViewReferenceEditor() {
        super("viewReference");
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        return treeTable;
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);

        if (valueMetaData instanceof ConfigurationEditorMetaData) {
            final ConfigurationEditorMetaData md = (ConfigurationEditorMetaData) valueMetaData;

            // The property may name a filter class under filter-class. Without one, a
            // NoSelfReferenceViewFilter for the module is used; otherwise the module is set on the
            // configured instance.
            filter = (ViewFilter) ValidatorUtils.getClassInstance(md.getProperty(), "filter-class", ViewFilter.class);

            if (filter == null) {
                filter = new NoSelfReferenceViewFilter(md.getModule());
            } else {
                filter.setCurrentModule(md.getModule());
            }

            // Additional configuration for certain filters
            if (filter instanceof ComponentEntityFilter) {
                final Definition definition = md.getCurrentDefinition();
                if (definition instanceof ComponentEntity) {
                    final ComponentEntityFilter entityFilter = (ComponentEntityFilter) filter;
                    // Is-many indices are passed only when the filter asks for them and the
                    // current definition is a ComponentEntity; they are derived from the property
                    // node id.
                    if (entityFilter.isRequestIsManyIndex()) {
                        entityFilter.setIsManyIndex(PropertyNode.getIsManyIndices(md.getPropertyNodeId()));
                    }
                }
            }

            if (filter instanceof ContextManagingEntityFilter) {
                final Definition definition = md.getCurrentDefinition();
                if (definition instanceof ContextManagingEntity) {
                    // TODO: Fix this bad cast
                    final ContextManagingEntityFilter<ContextManagingEntity> entityFilter =
                            (ContextManagingEntityFilter) filter;
                    entityFilter.setEntity((ContextManagingEntity) definition);
                }
            }

            // Applies to the default filter too: when the definition being edited is itself a
            // View, that view is excluded from the choices.
            if (filter instanceof NoSelfReferenceViewFilter) {
                final Definition definition = md.getCurrentDefinition();
                if (definition instanceof View) {
                    ((NoSelfReferenceViewFilter) filter).setViewToExclude((View) definition);
                }
            }
        }

        // The table is sized to 600 by 400 pixels, does not refresh on render and has filtering
        // enabled; renderBody refreshes the model explicitly instead.
        treeTable = new LargeDataTreeTable(path, "treeTable", new AllViewsModel(filter));
        treeTable.getTableSupport().setContainerDivWidth("600px");
        treeTable.getTableSupport().setContainerDivHeight("400px");
        treeTable.getTableState().setRefreshOnRender(false);
        treeTable.getTableState().enabledFiltering();
    }

    @Override
    public ViewReference getValue(ComponentContext componentContext) {
        String nodeId = treeTable.getTree().getSelectedNodeId(componentContext);
        // The assert runs only with assertions enabled; otherwise a null id reaches
        // ViewReferenceImpl, so callers rely on validate rejecting a missing selection.
        assert nodeId != null : "Invalid assumption that there is a selected node";
        return new ViewReferenceImpl(nodeId);
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        final String nodeId = treeTable.getTree().getSelectedNodeId(actionContext);

        if (nodeId == null) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "selectionRequired"));
        }
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        try {
            // A failed refresh is only logged, and rendering goes on with the table's current
            // contents.
            treeTable.getTableState().refreshModel(renderContext);
        } catch (TableModelException e) {
            LOG.warn("exception refreshing model: " + e.getMessage());
        }

        String selectedViewId = null;
        // An existing value selects its node; with no value, the first node that has children is
        // expanded instead.
        if (valueToRender != null) {
            selectedViewId = valueToRender.getViewId();
            treeTable.setSelectedNode(selectedViewId, renderContext);
        } else {
            treeTable.expandFirstNodeWithChildren(renderContext);
        }
        Writer out = renderContext.getOut();
        out.write("<div class=\"nested\" style=\"overflow: auto;\">");
        treeTable.render(renderContext);

        // After rendering, an id with no node in the model is cleared, so the hidden field
        // receives null rather than that id.
        if (selectedViewId != null && treeTable.getTableState().getTreeTableModel().getNode(selectedViewId) == null) {
            selectedViewId = null;
        }
        RenderUtils.renderHidden(out, "initSelectedViewId", selectedViewId);
        out.write("</div>");
    }
}
