package com.raldaro.wcf.publicapi.code;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface which provides a bucket of functionality for task scripts. It is passed to the
 * entry point of the task via <tt>execute(cf)</tt>, allowing the script to have access to
 * the entry point attributes of the task. For other functionality, see the parent
 * interface <tt>CodeHelper</tt>.
 * 
 * @see CodeHelper
 */
public interface TaskScriptHelper extends CodeHelper
{
    /**
     * Sets the task to fail.
     */
    void fail();
    
    /**
     * Sets the task to fail with the given message.
     * @param message message for failure
     */    
    void fail(String message);    
    
    
    /**
     * Gets the task instance ID for this task.
     * @return task object instance ID
     */
    @NotNull
    public String getTaskId();
    
    /**
     * Gets the view ID of the view which invoked the task, or null if no view was associated with it.
     * @return view ID
     */
    @Nullable
    public String getViewId();  
}
