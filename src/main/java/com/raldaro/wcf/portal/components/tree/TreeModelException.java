/*
 * A checked exception for tree model failures, with the standard Exception constructors;
 * TreeModel.refresh declares it.
 */
package com.raldaro.wcf.portal.components.tree;

public class TreeModelException extends Exception {
    public TreeModelException() {
        super();
    }

    public TreeModelException(String message) {
        super(message);
    }

    public TreeModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public TreeModelException(Throwable cause) {
        super(cause);
    }
}
