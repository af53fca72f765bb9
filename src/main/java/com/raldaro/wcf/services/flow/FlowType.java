/*
 * Enumerates the three ways ViewFlow says the next view is rendered.
 */
package com.raldaro.wcf.services.flow;

public enum FlowType {
    nextPage,
    popupTransient,
    popupDialog
}
