package com.raldaro.wcf.publicapi.code;

/**
 * These are the queue types for invoking a query in a queue.
 * The option subsession guarantees that each separate session will be in it's own queue and available in parallel.
 */
public enum QueueType
{
    /** only queue up the invoke in the current sub-session not allowing any other invoke queries to run at the same time. */
    subSession,
    /** queue up the invoke for the entire session. */
    session,
    /** Queue up under an entire new name across all sessions, now allowing this queue to run in serial to itself. */
    named
}
