/*
 * Kinds of task queue: SESSION or NAMED.
 */
package com.raldaro.forge.ui.core.services.task;

public enum QueueType {
    SESSION, NAMED
}
