/*
 * Enumerates two queue kinds, session and named, with no extra state.
 */
package com.raldaro.wcf.services.task;

public enum QueueType {
    session,
    named,
    ;
}
