/*
 * Names permission keys as string constants and declares one check that answers whether a given
 * key is granted.
 */
package com.raldaro.wcf.services;

public interface AuthorizationService {

    String CHANGE_SYSTEM_MODULES = "changeSystemModules";
    String DESIGN_DASHBOARDS = "designDashboards";
    String CHANGE_USER_SETTINGS = "changeUserSettings";
    String CONFIGURE_DATA_SOURCES = "configureDataSources";
    String VIEW_DATA = "viewData";
    String VIEW_FEEDS = "viewFeeds";
    String CREATE_PORTAL = "createPortal";
    String CREATE_REPORT = "createReport";
    String MANAGE_REPORT = "manageReport";
    String RUN_REPORT = "runReport";
    String GET_ALL_USER_SETTINGS = "getAllUserSettings";

    /**
     * Marked deprecated, so compilers flag each reference to this key.
     */
    @Deprecated
    String VIEW_QA_INFO = "viewQAInfo";

    boolean checkPermission(String permission);
}
