/*
 * Holds one parent node object, set at construction and only readable afterwards.
 */
package com.raldaro.wcf.portal.components.table.treetable;

public class ParentNodeHolder {
    private Object parentNode;

    public ParentNodeHolder(Object parentNode) {
        this.parentNode = parentNode;
    }

    public Object getParentNode() {
        return parentNode;
    }
}
