/*
 * Supplies performance tuning values to WCF through a single instance and treats request, action
 * and render timing callbacks as no-ops. The values live in static fields, so the static setters
 * change what every getter returns, and they can be called before any instance exists. The
 * constructor enforces the one-instance rule. When no instance has been built yet, getInstance
 * asks the Registry for the PerformanceService.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.performance.ActionInfo;
import com.raldaro.wcf.services.performance.RenderInfo;
import com.raldaro.wcf.services.performance.RequestInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton performance service that returns configurable default values and ignores
 * request, action and render notifications.
 */
public class PerformanceServiceImpl implements PerformanceService {

    /**
     * Set by the first constructor call and never cleared.
     */
    private static PerformanceServiceImpl instance;

    /**
     * Defaults apply until a static setter replaces them; the setters store whatever they are
     * given, including zero or negative values.
     */
    private static int sessionCheckInterval = 300;

    private static int maxNodesTreeTableColumnMax = 10000;

    private static int minimumViewRefreshInterval = 5;

    private static int minimumInformationRefreshInterval = 1;

    private static boolean maximizeBrowserPerformance = true;

    public PerformanceServiceImpl() {
        // A second construction in the same class loader fails here and leaves the first instance
        // in place, for example when the services are registered twice.
        if (instance != null) {
            throw new IllegalStateException("This class must have only one instance");
        }
        instance = this;
    }

    public static synchronized PerformanceServiceImpl getInstance() {
        // Only the Registry lookup runs here. The method returns whatever instance the constructor
        // recorded, which stays null if that lookup did not construct this class.
        if (instance == null) {
            //initialize the registration
            Registry.getInstance(PerformanceService.class);
        }
        return instance;
    }

    public int getSessionCheckInterval() {
        return sessionCheckInterval;
    }

    public static void setSessionCheckInterval(int sessionCheckInterval) {
        PerformanceServiceImpl.sessionCheckInterval = sessionCheckInterval;
    }

    /**
     * Timing notifications are accepted and discarded, so no per-request state is kept.
     */
    public void requestStarted(@NotNull RequestInfo requestInfo) {
        // Intentionally empty
    }

    public void requestFinished(@NotNull RequestInfo requestInfo) {
        // Intentionally empty
    }

    public void actionStarted(@NotNull ActionInfo actionInfo) {
        // Intentionally empty
    }

    public void actionFinished(@NotNull ActionInfo actionInfo) {
        // Intentionally empty
    }

    public void renderStarted(@NotNull RenderInfo renderInfo) {
        // Intentionally empty
    }

    public void renderFinished(@NotNull RenderInfo renderInfo) {
        // Intentionally empty
    }

    public int getMinimumViewRefreshInterval() {
        return minimumViewRefreshInterval;
    }

    public static void setMinimumViewRefreshInterval(int minimumViewRefreshInterval) {
        PerformanceServiceImpl.minimumViewRefreshInterval = minimumViewRefreshInterval;
    }

    public int getMinimumInformationRefreshInterval() {
        return minimumInformationRefreshInterval;
    }

    public static void setMinimumInformationRefreshInterval(int minimumInformationRefreshInterval) {
        PerformanceServiceImpl.minimumInformationRefreshInterval = minimumInformationRefreshInterval;
    }

    public boolean maximizeBrowserPerformance() {
        return maximizeBrowserPerformance;
    }

    public static void setMaximizeBrowserPerformance(boolean maximizeBrowserPerformance) {
        PerformanceServiceImpl.maximizeBrowserPerformance = maximizeBrowserPerformance;
    }

    public int getMaxNodesTreeTableColumnMax() {
        return maxNodesTreeTableColumnMax;
    }

    public static void setMaxNodesTreeTableColumnMax(int maxNodesTreeTableColumnMax) {
        PerformanceServiceImpl.maxNodesTreeTableColumnMax = maxNodesTreeTableColumnMax;
    }
}
