/*
 * Keeps the tree selection as an insertion-ordered set of node ids plus the id selected last. In
 * single mode each add clears the set first, so it holds at most one id; in other modes adds
 * accumulate. Sub-branch selection walks descendants through the tree state's model, as far as the
 * auto-selection mode allows.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultTreeSelectionModel implements TreeSelectionModel
{
    /**
     * Insertion order is kept and duplicates are ignored; getSelectedNodeIds wraps this live set
     * read-only, so later changes show through the returned view.
     */
    protected final LinkedHashSet<String> selectedNodeIds = new LinkedHashSet<String>();
    /**
     * Starts as disabled, under which collectSubNodeIds visits no children.
     */
    private SubBranchAutoSelection subBranchAutoSelection = SubBranchAutoSelection.disabled;
    /**
     * Limits the specifiedDepth mode: with 1, the start node's children (depth 0) and
     * grandchildren (depth 1) are visited, and the walk stops at depth 2.
     */
    private int autoSelectOffsetDepth = 1;
    /**
     * Returned by getSelectedNodeId; any removal sets it to null, even while other ids stay
     * selected.
     */
    protected String lastSelectedNodeId;
    protected SelectionMode selectionMode = SelectionMode.single;
    private final TreeState treeState;

    public DefaultTreeSelectionModel(@NotNull TreeState treeState)
    {
        this.treeState = treeState;
    }

    public void setSelectionMode(@NotNull SelectionMode selectionMode)
    {
        this.selectionMode = selectionMode;
    }

    @NotNull
    public SubBranchAutoSelection getSubBranchAutoSelection()
    {
        return subBranchAutoSelection;
    }

    public int getAutoSelectOffsetDepth()
    {
        return autoSelectOffsetDepth;
    }

    @NotNull
    public SelectionMode getSelectionMode()
    {
        return selectionMode;
    }

    /**
     * Clearing first leaves exactly this one id in any selection mode.
     */
    public void setSelectedNodeId(@NotNull String nodeId)
    {
        clearSelection();
        addSelectedNodeId(nodeId);
    }

    public void addRecentlyCheckedNodeId(@NotNull String nodeId, boolean checked)
    {
    }

    public void addSelectedNodeId(@NotNull String nodeId)
    {
        if (selectionMode == SelectionMode.single)
        {
            clearSelection();
        }
        lastSelectedNodeId = nodeId;
        selectedNodeIds.add(nodeId);
    }

    public void removeSelectedNodeId(@NotNull String nodeId)
    {
        // Forgets the last-selected id even when a different id was removed.
        lastSelectedNodeId = null;
        selectedNodeIds.remove(nodeId);
    }

    public void setSelectedSubBranch(@NotNull String nodeId, @NotNull ComponentContext componentContext)
    {
        // Starts at depth 0 and only touches descendants; the start node's own selection is
        // unchanged.
        collectSubNodeIds(nodeId, componentContext, 0, true);
    }

    public void removeSelectedSubBranch(@NotNull String nodeId, @NotNull ComponentContext componentContext)
    {
        collectSubNodeIds(nodeId, componentContext, 0, false);
    }

    /**
     * Ignores the context and may return null while ids are still selected, for example after a
     * removal.
     */
    @Nullable
    public String getSelectedNodeId(ComponentContext componentContext)
    {
        return lastSelectedNodeId;
    }

    public Set<String> getSelectedNodeIds(@NotNull ComponentContext componentContext)
    {
        return Collections.unmodifiableSet(selectedNodeIds);
    }


    /**
     * The mode test applies to each node before its children are listed. In onlyOpen mode a
     * collapsed child is still selected, but its own children are not. Unselectable children are
     * skipped but still descended into. In single mode each add clears the set, so after a walk
     * only the last selectable descendant stays.
     */
    private void collectSubNodeIds(@NotNull String nodeId, @NotNull ComponentContext componentContext, int currentOffsetDepth, boolean select)
    {
        if (subBranchAutoSelection == SubBranchAutoSelection.allSubTree ||
                subBranchAutoSelection == SubBranchAutoSelection.onlyOpen && treeState.isExpanded(nodeId) ||
                subBranchAutoSelection == SubBranchAutoSelection.specifiedDepth && currentOffsetDepth <= autoSelectOffsetDepth)
        {
            TreeModel model = treeState.getModel();
            Object node = model.getNode(nodeId);
            // The assert runs only with assertions enabled; otherwise a null node goes on to
            // getChildren.
            assert node != null;
            List<?> childs = model.getChildren(node, componentContext);
            for (Object child : childs)
            {
                String childId = model.getUniqueId(child);
                if (select)
                {
                    if (model.isSelectable(child, componentContext))
                    {
                        addSelectedNodeId(childId);
                    }
                }
                else
                {
                    removeSelectedNodeId(childId);
                }
                collectSubNodeIds(childId, componentContext, currentOffsetDepth + 1, select);
            }
        }

    }

    public boolean isSelectedNodeId(@NotNull String nodeId, @NotNull ComponentContext componentContext)
    {
        return selectedNodeIds.contains(nodeId);
    }

    public void clearSelection()
    {
        selectedNodeIds.clear();
        lastSelectedNodeId = null;
    }

    public void resetSelection()
    {
        clearSelection();
    }

    public void selectAll()
    {
        clearSelection();
    }

    public boolean isSelectionExist(@NotNull ComponentContext componentContext)
    {
        return !selectedNodeIds.isEmpty();
    }
}
