package com.raldaro.forge.ui.core.util;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * One shared daemon timer for the tasks of the forge UI (session cleaning, delayed saves, timer
 * listeners).
 */
public class TimerManager {
    private static Timer timer;

    private TimerManager() {
    }

    public static void schedule(@NotNull TimerTask task, long interval, boolean repeat) {
        synchronized (TimerManager.class) {
            if (timer == null) {
                timer = new Timer("Forge Timer", true);
            }
            if (repeat) {
                timer.schedule(task, interval, interval);
            } else {
                timer.schedule(task, interval);
            }
        }
    }

    /**
     * Cancels the scheduled tasks; a later schedule starts a new timer.
     */
    public static void shutdown() {
        synchronized (TimerManager.class) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
