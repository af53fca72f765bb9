/*
 * Wraps a Tree in a container with an optional "show all" checkbox above it. It acts as the filter
 * controller for tree models that implement FilterControllerModel, reporting the filter as on
 * unless show-all is set. Each render and each toggle action refreshes the model, clears the
 * selection and recomputes whether the root has visible children. It then reselects the node named
 * by the request's "id" parameter. An id the model can't find turns show-all on before that
 * refresh.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.FilterController;
import com.raldaro.wcf.portal.components.FilterControllerModel;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class FilterableTreeContainer extends AbstractContainer implements FilterController
{
    private final static Log LOG = LogFactory.getLog(FilterableTreeContainer.class);
    /**
     * The tree's id, combined with this container's path when the tree is built.
     */
    public static final String TREE_ID = "tree";
    /**
     * Serves as the checkbox field's name and id and as the parameter read by the toggle action.
     */
    private static final String SHOW_ALL = "showAll";

    private final Tree tree;
    /**
     * False means the filter is on; the toggle action sets it either way, and an unknown requested
     * id sets it to true.
     */
    private boolean showAll;
    /**
     * Recomputed on every updateModel call: true when there is no root or the root has no visible
     * children.
     */
    private boolean disabled;
    private final TreeModel treeModel;
    private final boolean displayShowAll;

    public FilterableTreeContainer(@NotNull String id, @NotNull String parentPath, @NotNull TreeModel treeModel,
                                   boolean displayShowAll)
    {
        super(id, parentPath);
        this.treeModel = treeModel;
        this.displayShowAll = displayShowAll;
        // The tree takes this container's path as its parent and renders names through
        // NameRenderer.
        tree = new Tree(path, TREE_ID, treeModel);
        tree.setTreeNodeRenderer(new NameRenderer());
        addComponent(tree);

        // Registers this container with the model so it can query isFilterOn.
        if (treeModel instanceof FilterControllerModel)
        {
            ((FilterControllerModel) treeModel).setFilterController(this);
        }
    }

    @NotNull
    public Tree getTree()
    {
        return tree;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException
    {
        // Checked before updateModel so that the show-all change applies to the refresh that
        // follows.
        final String nodeId = renderContext.getParameter("id");
        if (nodeId != null && treeModel.getNode(nodeId) == null)
        {
            showAll = true;
        }

        updateModel(renderContext);
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        if (displayShowAll)
        {
            // When disabled the row is still written but hidden with display:none.
            out.append("<div class=\"bottomSeparator\" style=\"padding: 2px; ")
                    .append(disabled ? "display: none; \">" : "\">");
            // The checkbox shows the current showAll state and is disabled along with its row.
            RenderUtils.renderCheckboxField(out, Constants.I18N, locale, SHOW_ALL, SHOW_ALL, "true", null, showAll,
                    disabled, (String[][]) null);
            out.append("</div>");
        }

        //this height is needed to manage size of the tree
        out.append("<div style=\"height: 175px; overflow: auto\">");
        tree.render(renderContext);
        out.write("</div>");
    }

    @ProcessAction("toggleShowAll")
    public String processToggleShowAll(@NotNull ActionContext actionContext)
            throws IOException
    {
        // The parameter must parse as an integer: 1 turns show-all on and any other number turns
        // it off; a missing or non-numeric value makes parseInt throw NumberFormatException.
        showAll = Integer.parseInt(actionContext.getParameter(SHOW_ALL)) == 1;
        updateModel(actionContext);
        // Sets the "default" part, which renderAsFragment handles.
        actionContext.setPart("default", new Object[0]);
        return tree.getPath();
    }

    @ProcessAction("popup")
    public String processPopup(@NotNull ActionContext actionContext)
            throws IOException
    {
        // Changes no state and returns this container's path.
        return path;
    }

    @RenderPart("default")
    public void renderAsFragment(@NotNull FragmentContext fragmentContext)
            throws IOException
    {
        // Runs the full render, including the unknown-id check and the model refresh.
        render(fragmentContext);
    }

    /**
     * Order matters: refresh, then clear the selection, then compute disabled, then select. A
     * refresh error is logged, not rethrown, so the rest runs on whatever the model still holds.
     */
    public void updateModel(@NotNull ComponentContext componentContext)
    {
        try
        {
            treeModel.refresh(componentContext);
        }
        catch (TreeModelException e)
        {
            LOG.error("Error refreshing model", e);
        }

        // Every update drops the earlier selection, so only the current request's id is
        // reselected.
        tree.getTreeState().getTreeSelectedModel().clearSelection();
        final Object root = treeModel.getRoot();

        //disabled
        disabled = (root == null || !treeModel.hasVisibleChildren(root, componentContext));

        //selected node
        String nodeId = componentContext.getParameter("id");
        // setSelectedNodeId replaces the selection with the requested id, whether or not the model
        // found that node.
        final TreeSelectionModel selectionModel = tree.getTreeState().getTreeSelectedModel();
        if (nodeId != null)
            selectionModel.setSelectedNodeId(nodeId);
    }

    public boolean isFilterOn()
    {
        // The filter is on whenever show-all is off.
        return !showAll;
    }

    /**
     * With a FilterControllerModel it writes the model's name pair through
     * ComponentUtils.renderPair. Otherwise it writes the escaped text, or a non-breaking space
     * entity when the text is blank.
     */
    public static class NameRenderer implements TreeNodeRenderer
    {
        public void render(@NotNull RenderContext renderContext, @NotNull Tree tree, @NotNull Object node)
                throws IOException
        {
            TreeModel model = tree.getModel();
            if (model instanceof FilterControllerModel)
            {
                Pair<String, String> namePair = ((FilterControllerModel) model).getNamePair(renderContext, node);
                ComponentUtils.renderPair(renderContext, namePair);
            }
            else
            {
                String name = model.getText(node, renderContext);
                renderContext.getOut().append(StringUtils.isBlank(name) ? "&nbsp;" : StringEscapeUtils.escapeHtml(name));
            }
        }
    }
}
