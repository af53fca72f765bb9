package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.util.I18n;

/**
 * Utility abstract class to simplify the task component implementation.
 */
public abstract class AbstractTaskComponent implements TaskComponent
{
    protected Task task;
    protected ComponentInfo componentInfo;

    /**
     * Retrieve the task information.
     * @return the task.
     */
    public Task getTask()
    {
        return task;
    }

    /**
     * Initialize the task component.
     * @param aTask the task.
     * @param componentInfo the component information.
     */
    public void init(Task aTask, ComponentInfo componentInfo)
    {
        this.task = aTask;
        this.componentInfo = componentInfo;
    }

    /**
     * Returns null until init has run, or if init was given a null componentInfo. Callers must
     * check the result.
     */
    public I18n getI18n()
    {
        return componentInfo == null ? null : componentInfo.getI18n();
    }
}
