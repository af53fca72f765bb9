package com.raldaro.forge.lifecycle;

/**
 * Told of the life cycle of the cartridge that names it as its listener.
 */
public interface LifeCycleAware {
    void enable() throws LifeCycleException;

    void disable() throws LifeCycleException;

    void start() throws LifeCycleException;

    void stop() throws LifeCycleException;
}
