package com.raldaro.wcf.components.portal.wrapper;

/**
 * A view component whose windows may hold wrapper portlets, such as the metrics and portlet
 * wrappers that a portal's wizards create.
 */
public interface WrapperContainer {
}
