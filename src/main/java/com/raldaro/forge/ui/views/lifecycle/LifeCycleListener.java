package com.raldaro.forge.ui.views.lifecycle;

import com.raldaro.forge.lifecycle.LifeCycleAware;
import com.raldaro.forge.lifecycle.LifeCycleException;

/**
 * Life cycle management for the view creation. The starting only creates the {@link ViewFactoryImpl}
 * instance.
 */
public class LifeCycleListener implements LifeCycleAware
{

    /**
     * @see com.raldaro.forge.lifecycle.LifeCycleAware#enable()
     */
    public void enable() throws LifeCycleException
    {
    }

    /**
     * @see com.raldaro.forge.lifecycle.LifeCycleAware#disable()
     */
    public void disable() throws LifeCycleException
    {
    }

    /**
     * @see com.raldaro.forge.lifecycle.LifeCycleAware#start()
     */
    public void start() throws LifeCycleException
    {
        // Each start installs a new factory and replaces any earlier one. Enable and disable do
        // nothing.
        ViewFactoryImpl.setup();
    }

    /**
     * @see com.raldaro.forge.lifecycle.LifeCycleAware#stop()
     */
    public void stop() throws LifeCycleException
    {
        // Stop clears the installed factory.
        ViewFactoryImpl.shutdown();
    }
}
