package com.raldaro.wcf.portal.feed;

import com.raldaro.wcf.core.component.FeedContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.BaseExportDelegate;

import org.jetbrains.annotations.NotNull;

/**
 * Shared feed rendering flow (see BaseExportDelegate). Each failure goes into the feed through
 * renderError.
 */
public abstract class BaseFeedDelegate<T extends ViewComponent>
    extends BaseExportDelegate<T, FeedContext> implements FeedDelegate {

    protected BaseFeedDelegate(T viewComponent) {
        super(viewComponent);
    }

    @Override
    protected void writeOutput(@NotNull FeedContext feedContext, String message) {
        feedContext.renderError(message);
    }
}
