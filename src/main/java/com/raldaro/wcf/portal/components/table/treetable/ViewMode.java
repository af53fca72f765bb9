/*
 * TREE keeps hierarchical order; TABLE enables sorting and row remapping.
 */
package com.raldaro.wcf.portal.components.table.treetable;

public enum ViewMode {
  TREE, TABLE
}
