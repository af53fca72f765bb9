/*
 * Declares the operations for a tree's selection, which is held as node unique ids, together with
 * a selection mode and a sub-branch auto-selection setting. TreeState creates a
 * DefaultTreeSelectionModel by default and can be given another implementation.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TreeSelectionModel {

    enum SubBranchAutoSelection {disabled, onlyOpen, allSubTree, specifiedDepth}

    /**
     * TreeState.setMultiSelection switches only between multi and single; none is set only by
     * calling setSelectionMode directly.
     */
    enum SelectionMode {single, multi, none}

    public void setSelectionMode(@NotNull SelectionMode selectionMode);

    @NotNull
    SubBranchAutoSelection getSubBranchAutoSelection();

    int getAutoSelectOffsetDepth();

    @NotNull
    SelectionMode getSelectionMode();


    void setSelectedNodeId(@NotNull String selectedNodeId);

    void addSelectedNodeId(@NotNull String selectedNodeId);

    void addRecentlyCheckedNodeId(@NotNull String selectedNodeId, boolean lastInteractionAdd);

    void removeSelectedNodeId(@NotNull String selectedNodeId);

    /**
     * Unlike the id-only methods, both branch operations also take a component context.
     */
    void setSelectedSubBranch(@NotNull String selectedNodeId, @NotNull ComponentContext componentContext);

    void removeSelectedSubBranch(@NotNull String selectedNodeId, @NotNull ComponentContext componentContext);

    @Nullable
    String getSelectedNodeId(ComponentContext componentContext);

    @Nullable
    Set<String> getSelectedNodeIds(@NotNull ComponentContext componentContext);

    boolean isSelectedNodeId(@NotNull String nodeId, @NotNull ComponentContext componentContext);

    void clearSelection();

    void resetSelection();

    void selectAll();

    boolean isSelectionExist(@NotNull ComponentContext componentContext);
}
