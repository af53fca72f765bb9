/*
 * Shares one daemon Timer, created lazily on the first schedule, among all tasks; shutdown cancels
 * it and drops it, so a later schedule starts a new one.
 */
package com.raldaro.wcf.core.util;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class TimerManager {
    private static Timer timer;
    
    private TimerManager() {
        
    }

    public static void schedule(@NotNull TimerTask task, long interval, boolean repeat) {
        synchronized (TimerManager.class) {
            if (timer == null) {
                timer = new Timer("WCF Timer", true);
            }

            if (repeat) {
                // The first run comes after interval ms, then it repeats every interval ms.
                timer.schedule(task, interval, interval);
            } else {
                timer.schedule(task, interval);
            }
        }
    }
    
    public static void shutdown() {
        synchronized (TimerManager.class) {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }
    }
}
