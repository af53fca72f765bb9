/*
 * Lets an object expose the ProgressTracker that follows its work, and it may not return null.
 */
package com.raldaro.wcf.datasupport.progress;

import org.jetbrains.annotations.NotNull;

public interface HasProgressTracker {
    @NotNull ProgressTracker getProgressTracker();
}
