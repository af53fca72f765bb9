/*
 * Per-run helper handed to a task script, built on the time-range helper from the task's module,
 * the action's time range and the component context. Scripts call fail to flag failure, optionally
 * with a message, and ExecuteScript reads failed and getFailMessage after evaluation.
 */
package com.raldaro.wcf.components.task;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.function.TimeRangeCodeHelper;
import com.raldaro.wcf.publicapi.code.TaskScriptHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the TaskScriptHelper interface; records whether the script asked the task to fail.
 */
class TaskScriptHelperImpl extends TimeRangeCodeHelper implements TaskScriptHelper
{
    private final Task task;
    /**
     * Once set it stays true for this instance; nothing resets it.
     */
    private boolean fail = false;
    private String failMessage= null;

    public TaskScriptHelperImpl(@NotNull Task task, @NotNull TimeRange timeRange, @NotNull ComponentContext componentContext)
    {
        super(task.getModule(), timeRange, componentContext);
        this.task = task;
    }

    public void fail()
    {
        this.fail = true;
    }

    public void fail(String message)
    {
        this.fail = true;
        // A later call replaces the message, while the no-argument fail() leaves any earlier
        // message in place.
        this.failMessage = message;
    }

    @NotNull
    public String getTaskId()
    {
        return task.getFullyQualifiedId();
    }

    public String getViewId()
    {
        // componentContext comes from the base helper; a context without a view yields a null id.
        View view =  componentContext.getView();
        return view == null ? null : view.getFullyQualifiedId(); 
    }

    public boolean failed()
    {
        return fail;
    }

    @Nullable
    public String getFailMessage()
    {
        return failMessage;
    }

}
