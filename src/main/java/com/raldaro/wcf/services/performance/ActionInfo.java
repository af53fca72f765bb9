/*
 * Holds the page, view and optional action ids of an executing action. The three final fields are
 * set once in the constructor and read back through getters.
 */
package com.raldaro.wcf.services.performance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link ActionInfo} represents information about an action currently executing.
 */
public class ActionInfo {
    private final String pageId;
    private final String viewId;
    private final String actionId;

    /**
     * Values are stored exactly as passed, and nothing here rejects null.
     */
    public ActionInfo(@NotNull final String pageId, @NotNull final String viewId, @Nullable final String actionId) {
        this.pageId = pageId;
        this.viewId = viewId;
        this.actionId = actionId;
    }

    @NotNull
    public String getPageId() {
        return pageId;
    }

    @Nullable
    public String getViewId() {
        return viewId;
    }

    @Nullable
    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        // String concatenation turns a null field into the text null, so a missing action id
        // prints as actionId='null'.
        return "ActionInfo{" +
                "pageId='" + pageId + '\'' +
                ", viewId='" + viewId + '\'' +
                ", actionId='" + actionId + '\'' +
                '}';
    }
}
