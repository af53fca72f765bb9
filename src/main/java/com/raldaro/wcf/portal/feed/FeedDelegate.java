package com.raldaro.wcf.portal.feed;

import com.raldaro.wcf.core.component.FeedContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Instances come from FeedDelegateFactory.create, one for each view component.
 */
public interface FeedDelegate {

    /**
     * Render the component for csv output.
     *
     * @param feedContext FeedContext.
     * @throws java.io.IOException if an IO error occurs.
     */
    void render(@NotNull FeedContext feedContext) throws IOException;
}
