package com.raldaro.wcf.services;

import com.raldaro.wcf.services.task.QueueType;

import org.jetbrains.annotations.NotNull;

/**
 * Runs named tasks on queues. A waitingInterval of 0 holds the next queue until the task finishes;
 * any other value is milliseconds to wait.
 */
public interface TaskManagerService {

    /**
     * Start a new task.
     *
     * @param runnable        The runnable.
     * @param name            The name of the task.
     * @param queueType       The queue type that the task will run on.
     * @param waitingInterval The amount of time to wait, in milliseconds, before moving onto the
     *                        next queue.  Specify 0 to wait until the task finishes.
     */
    void start(@NotNull Runnable runnable, @NotNull String name, @NotNull QueueType queueType, long waitingInterval);

    /**
     * Deletes a specific queue.
     *
     * @param name The name of the queue.
     */
    void deleteQueue(@NotNull String name);

}
