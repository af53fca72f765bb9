package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for those models that include access to a set of root queries.
 */
public interface RootQueryModel extends TreeModel {

    /**
     * Trackers are keyed by the given query id.
     */
    void registerProgressTracker(@NotNull String query, @NotNull ProgressTracker progressTracker);

    /**
     * Decides whether data of this type and list-ness may be offered.
     */
    boolean allowNodesWithInfo(boolean isList, @NotNull Type type);

}
