package com.raldaro.wcf.services;

import com.raldaro.wcf.services.performance.ActionInfo;
import com.raldaro.wcf.services.performance.RenderInfo;
import com.raldaro.wcf.services.performance.RequestInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Tuning values and timing hooks. All intervals are in seconds, and the information refresh
 * minimum should exceed the view refresh minimum, for example 30 seconds for views and 60 for
 * information modules. Each request, action and render has a started and a finished call taking
 * the same kind of info object, so an implementation can time one from its pair of calls.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface PerformanceService {

    /**
     * The amount of time in seconds between session checks.
     *
     * @return The amount of time in seconds between session checks.
     */
    int getSessionCheckInterval();

    /**
     * The minimum amount of time in seconds between view refreshes.
     *
     * @return The minimum amount of time in seconds between view refreshes.
     */
    int getMinimumViewRefreshInterval();

    /**
     * The minimum amount of time in seconds between refreshes.  This should be
     * longer than the minimum view refresh interval.
     *
     * @return The minimum amount of time in seconds between refreshes.
     */
    @SuppressWarnings({"JavaDoc"})
    int getMinimumInformationRefreshInterval();

    /**
     * Whether or not to disable the themes for information modules.
     *
     * @return Whether or not to disable the themes for information module.
     */
    boolean maximizeBrowserPerformance();

    /**
     * Returns the maximum number of nodes to interrogate to see if
     * a tree table in an information module should make the first
     * column wider.
     *
     * @return The maximum number of nodes to interrogate.
     */
    int getMaxNodesTreeTableColumnMax();

    /**
     * Called when a request is started.
     *
     * @param requestInfo The information about this specific request.
     */
    void requestStarted(@NotNull RequestInfo requestInfo);

    /**
     * Called when a request is finished.
     *
     * @param requestInfo The information about this specific request.
     */
    void requestFinished(@NotNull RequestInfo requestInfo);

    /**
     * Called when an action is started.
     *
     * @param actionInfo The information about this specific action.
     */
    void actionStarted(@NotNull ActionInfo actionInfo);

    /**
     * Called when an action is finished.
     *
     * @param actionInfo The information about this specific action.
     */
    void actionFinished(@NotNull ActionInfo actionInfo);

    /**
     * Called when the render is started.
     *
     * @param renderInfo The information about this specific render.
     */
    void renderStarted(@NotNull RenderInfo renderInfo);

    /**
     * Called when the render is finished.
     *
     * @param renderInfo The information about this specific render.
     */
    void renderFinished(@NotNull RenderInfo renderInfo);

}
