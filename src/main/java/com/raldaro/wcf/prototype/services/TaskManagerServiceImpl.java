/*
 * Starts each task on its own thread, the same way the proto3 variant does, and can wait up to a
 * timeout for the thread to end. Queue names and queue types are accepted but not used, and
 * deleteQueue has no effect.
 */
package com.raldaro.wcf.prototype.services;

import com.raldaro.forge.ui.core.services.TaskManagerService;
import com.raldaro.forge.ui.core.services.task.QueueType;

import org.jetbrains.annotations.NotNull;

public class TaskManagerServiceImpl implements TaskManagerService
{
    @Override
    public void start(@NotNull final Runnable task, @NotNull final String queueName, @NotNull final QueueType queueType)
    {
        // A timeout of 0 makes the four-argument form return as soon as the thread has started.
        start(task, queueName, queueType, 0L);
    }

    @Override
    public void start(@NotNull final Runnable task, @NotNull final String queueName, @NotNull final QueueType queueType, final long waitForCompleteUpTo)
    {
        final Thread thread = new Thread(task);
        thread.start();
        if (waitForCompleteUpTo > 0)
        {
            try
            {
                thread.join(waitForCompleteUpTo);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag, because join clears it when it throws. The method
                // then returns while the task keeps running.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void deleteQueue(@NotNull final String queueName)
    {
    }
}
