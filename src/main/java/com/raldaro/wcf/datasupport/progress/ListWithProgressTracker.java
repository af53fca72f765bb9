/*
 * An ArrayList of arbitrary objects that also carries a ProgressTracker, which has to be set
 * through the setter before the getter is called.
 */
package com.raldaro.wcf.datasupport.progress;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ListWithProgressTracker extends ArrayList<Object> implements HasProgressTracker {
    private ProgressTracker tracker;

    public void setProgressTracker(@NotNull ProgressTracker tracker) {
        this.tracker = tracker;
    }

    @NotNull public ProgressTracker getProgressTracker() {
        // Throws an explicit NullPointerException rather than returning null, so the NotNull
        // result holds.
        if (tracker == null) {
            throw new NullPointerException("Tracker object was not set");
        }

        return tracker;
    }
}
