package com.raldaro.forge.ui.core.entities;

/**
 * A custom view that is shown and closed explicitly as a dialog.
 */
public interface Dialog extends CustomView {

    /**
     * Shows the dialog.
     */
    void show();

    /**
     * Closes the dialog.
     */
    void close();
}
