/*
 * Runs each task on a new thread and can block the caller until it ends or a timeout passes. The
 * queue name and queue type are taken but never read, and deleting a queue does nothing.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.services.TaskManagerService;
import com.raldaro.wcf.services.task.QueueType;

import org.jetbrains.annotations.NotNull;

public class TaskManagerServiceImpl implements TaskManagerService {
  public void start(@NotNull Runnable task, long waitForCompleteUpTo) {
    // Passes a fixed queue name and the session queue type, which the four-argument form ignores.
    start(task, "queueName", QueueType.session, waitForCompleteUpTo);
  }

  public void start(@NotNull Runnable task, @NotNull String queueName, @NotNull QueueType queueType, long waitForCompleteUpTo) {
    Thread thread = new Thread(task);
    thread.start();
    // A wait of zero or less returns at once. A positive wait lets join give up after that many
    // milliseconds, even while the task still runs.
    if (waitForCompleteUpTo > 0) {
      try {
        thread.join(waitForCompleteUpTo);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } 
    }
  }

  public void deleteQueue(@NotNull String queueName) {
  }
}
