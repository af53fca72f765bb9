package com.raldaro.forge.ui.core.services;

import com.raldaro.forge.ui.core.services.task.QueueType;

import org.jetbrains.annotations.NotNull;

public interface TaskManagerService {

    /**
     * Starts a task on a queue of the given type; unlike the overload below, it takes no period.
     */
    public void start(@NotNull Runnable task, @NotNull String name, @NotNull QueueType type);

    /**
     * Create a task that will run periodically.
     *
     * @param task   task to run.
     * @param name   name of the task
     * @param type   type of the queue that the task will be added to.
     * @param period time between task runs
     */
    void start(@NotNull Runnable task, @NotNull String name, @NotNull QueueType type, long period);

    /**
     * Manually remove a queue from the service.
     *
     * @param name the name of the queue.
     */
    public void deleteQueue(@NotNull String name);

}
