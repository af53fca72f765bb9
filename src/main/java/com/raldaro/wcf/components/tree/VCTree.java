/*
 * Renders the HTML tree for the tree view component from a VCTreeState. The constructor installs a
 * client-side onSelect handler that fires the nodeSelection action with the chosen node id as the
 * nodeId parameter. render lets the state prepare itself before the base tree renders. The
 * whole-tree pass refreshes the model and expands the path to the selected node. It then draws
 * either the root or, for a list root, only its children.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VCTree extends Tree {
    private static final Log LOG = LogFactory.getLog(VCTree.class);

    public VCTree(String parentPath, String id, VCTreeState treeSupport) {
        super(parentPath, id, treeSupport);
        // The id goes through encodeURIComponent so ids containing & or = don't break the action
        // query string.
        setOption("onSelect", "function(nodeId, text, node, e) { Portal.fireAction(this.getParentPath(), '_action=nodeSelection&nodeId=' + encodeURIComponent(nodeId), e); }");
    }

    @Override
    public VCTreeState getTreeState() {
        return (VCTreeState)super.getTreeState();
    }

    /**
     * Prepares the tree state before rendering.
     *
     * @param renderContext - current rendering context
     * @throws IOException in case of problems with output.
     */
    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        getTreeState().prepareToRender(renderContext);
        super.render(renderContext);
    }

    @Override
    protected void renderWholeTree(@NotNull RenderContext renderContext, @Nullable Set<String> loadingNodeIds) throws IOException {

        VCTreeState treeState = getTreeState();
        TreeConfigTreeModel model = (TreeConfigTreeModel) treeState.getModel();

        try {
            treeState.refreshModel(renderContext);
        }
        catch (TreeModelException e) {
            // On refresh failure the configured error renderer, or the default one when none is
            // set, writes error markup in place of the tree.
            ErrorRendererReference errorRef = treeState.errorRendererReference;
            ErrorRenderer errorRenderer = errorRef == null
                    ? RendererManager.getErrorRenderer(renderContext, null, false)
                    : errorRef.getRenderer(renderContext);

            errorRenderer.renderHTML(renderContext, renderContext.getOut(), null);
            LOG.warn("Error rendering component", e);
            return;
        }

        // expand parents of the selected node
        String selectedNodeId = treeState.getTreeSelectedModel().getSelectedNodeId(renderContext);
        if (selectedNodeId != null) {
            Object node = model.getNode(selectedNodeId);
            if (node != null) {
                treeState.expandParents(node);
            }
        }

        Object rootNode = model.getRoot();

        // List roots are never drawn; the flag is stored in the tree state itself, not only for
        // this call.
        if (rootNode != null && model.isList(rootNode)) {
            treeState.setRenderRoot(false);
        }

        if (rootNode != null) {
            if (treeState.isRenderRoot()) {
                renderNode(renderContext, rootNode, loadingNodeIds);

            } else {
                String rootNodeId = model.getUniqueId(rootNode);
                // Marking the undrawn root as expanded keeps its children treated as open by
                // checks such as isExpanded.
                treeState.markNodeAsExpanded(rootNodeId);
                renderChildren(rootNode, renderContext, loadingNodeIds);
            }
        }
    }


}
