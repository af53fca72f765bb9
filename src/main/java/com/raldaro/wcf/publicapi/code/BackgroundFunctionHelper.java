package com.raldaro.wcf.publicapi.code;

import org.jetbrains.annotations.Nullable;

/**
 * Helper for functions which run in the background, allowing them to report their progress.
 */
public interface BackgroundFunctionHelper extends FunctionHelper
{   
    /**
     * Sets the current progress.
     * @param percent a number from 0 to 100, indicating progress made.
     * @throws IllegalArgumentException if value is out of the 0 - 100 range.
     */
    public void setProgress(int percent) throws IllegalArgumentException;
    
    /**
     * Sets the current progress message.
     * @param message message to display next to progress
     */
    public void setMessage(@Nullable String message);
    
    /**
     * Sets the current percentage.
     * @param percentComplete current percentage
     */    
    public void setPercent(double percentComplete);
    
    /**
     * Sets the current percentage.
     * @param percentComplete current percentage
     * @param message message to be displayed with percent
     */    
    public void setPercent(double percentComplete, @Nullable String message);
    
    
    /**
     * Sets the current count.
     * @param currentPosition current position within the collection
     * @param totalCount total size of the collection
     */    
    public void setCount(int currentPosition, int totalCount);
    
    /**
     * Sets the current count.
     * @param currentPosition current position within the collection
     * @param totalCount total size of the collection
     * @param message message to display with count
     */    
    public void setCount(int currentPosition, int totalCount, @Nullable String message);
    
}
