/*
 * Lists the modes stacked tables accept for stack-mode switching.
 */
package com.raldaro.wcf.portal.components.table;

public enum StackModePolicy {
    auto,
    enabled,
    disabled
}
