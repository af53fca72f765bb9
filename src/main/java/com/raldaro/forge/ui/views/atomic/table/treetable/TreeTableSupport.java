package com.raldaro.forge.ui.views.atomic.table.treetable;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.views.atomic.table.LargeTableSupport;
import com.raldaro.forge.ui.views.atomic.table.SortComparator;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents memory and logic required to handle large trees. 
 * It also represents expanded and collapsed nodes.  
 *
 */
public class TreeTableSupport extends LargeTableSupport {
    /**
     * Holds the paths of expanded nodes, compared by list equality; the root's entry is the empty
     * tuple. Collapsing removes only that one path, so descendants keep their state when the
     * parent is expanded again.
     */
    private final Set<List<?>> expandedNodes = new HashSet<List<?>>();
    
    /**
     * Initialisation method.
     * @param model original tree table model.
     */
    public TreeTableSupport(@NotNull TreeTableModel model) {
        // The wrapper keeps a reference back to this support, which it uses for expansion state
        // and sort settings. The inherited model field holds the table adapter around it.
        TreeTableModelPlus modelPlus = new TreeTableModelPlus(model, this);
        this.model = new TreeToTableAdapter(modelPlus);
    }
    
    /**
     * The table is passed on to the wrapper, which needs it to start sort actions and check
     * whether sorting is external.
     */
    public void init(@NotNull SimpleTreeTable treeTable) {
        ((TreeTableModelPlus)((TreeToTableAdapter)model).getTreeModel()).init(treeTable);
    }

    /**
     * Creates comparator for node keys.
     * 
     * @return comparator for node keys.
     */
    @Override
    @NotNull
    public SortComparator createComparator() {
        // The keys are taken for the current sort column and the locale from the current context,
        // so a comparator created earlier does not follow later changes.
        Map<Type, List<Writable>> sortKeys = getTreeModel().getSortKeys(getSortColumn());
        Locale locale = ContextManager.getContext().getLocale();

        return new TreeTableSortComparator(sortKeys, getSortOrder(), locale);
    }

    /**
     * Returns model containing tree structure and data.
     * 
     * @return model containing tree structure and data.
     */
    @NotNull
    public TreeTableExtendedModel getTreeModel() {
        return ((TreeToTableAdapter)super.getModel()).getTreeModel();
    }


    /**
     * Checks if node with specified directed branch is expanded.
     * 
     * @param nodePath nodeIds directed branch from tree root to the node.
     * @return true if node is expanded, false otherwise.
     */
    public boolean isExpanded(@NotNull List<?> nodePath) {
        return expandedNodes.contains(nodePath);
    }
    
    /**
     * Makes parents of the given node visible in the tree.
     * 
     * @param nodePath nodeIds directed branch leading to node which parents are to be
     * made visible.
     * @return true if at least one parent was updated, false otherwise.
     */
    public boolean expandParents(@NotNull List<?> nodePath) {
        boolean changeMade = false;
        // Only proper prefixes are expanded. Example: [a, b, c] adds [a, b] and [a] but not [a, b,
        // c] itself.
        if (!nodePath.isEmpty()) {
            // Remove last node, we are looking for parents
            nodePath = nodePath.subList(0, nodePath.size() - 1);
        }
        
        TreeTableExtendedModel tModel = getTreeModel();
        
        for(; !nodePath.isEmpty(); nodePath = nodePath.subList(0, nodePath.size() - 1)) {
            if (!isExpanded(nodePath)) {
                expandedNodes.add(nodePath);
                changeMade = true;
            }
        }
        
        // Make root expanded as well.
        Object root = tModel.getRoot();
        nodePath = tModel.getTreePath(root);
        if (!isExpanded(nodePath)) {
            expandedNodes.add(nodePath);
            changeMade = true;
        }
        
        // The row mapping is reset only when something changed, so repeated calls keep the cached
        // rows.
        if (changeMade) {
            tModel.resetNodeRowMapping();
        }
        
        return changeMade;
    }

    /**
     * Expands specified node.
     * 
     * @param treePath branch leading from topmost node to node specified node.
     * @return true if change has been made, false otherwise.
     */
    public boolean expandNode(@NotNull List<?> treePath) {
        boolean changeMade = false;
        TreeTableExtendedModel tModel = getTreeModel();
        
        if (!isExpanded(treePath)) {
            expandedNodes.add(treePath);
            changeMade = true;
        }
        
        // A path that is already expanded leaves the cached rows intact.
        if (changeMade) {
            tModel.resetNodeRowMapping();
        }
        
        return changeMade;
    }

    /**
     * Collapse specified node.
     * 
     * @param treePath branch leading from topmost node to node specified node.
     * @return true if change has been made, false otherwise.
     */
    public boolean collapseNode(@NotNull List<?> treePath) {
        boolean changeMade = false;
        TreeTableExtendedModel tModel = getTreeModel();
        
        if (isExpanded(treePath)) {
            expandedNodes.remove(treePath);
            changeMade = true;
        }
        // Only a real collapse invalidates the cached row mapping and row count.
        if (changeMade) {
            tModel.resetNodeRowMapping();
        }
        
        return changeMade;
    }

}
