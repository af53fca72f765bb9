package com.raldaro.wcf.components.portal.wrapper;

import com.raldaro.wcf.components.portal.data.DataPortletContainer;

/**
 * A view component whose windows may hold wrapper portlets, such as the metrics and portlet
 * wrappers that a portal's wizards create; their editors have it store the changed definition.
 */
public interface WrapperContainer extends DataPortletContainer {
}
