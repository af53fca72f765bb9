package com.raldaro.wcf.portal.impl;

/**
 * The kinds of request the portal servlet serves.
 */
enum RequestType {
    /** A whole page of a book. */
    fullPage,
    /** A fragment of a page, or an action of a component followed by a fragment. */
    fragment,
    /** The run of a task. */
    task
}
