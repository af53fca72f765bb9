package com.raldaro.wcf.portal.feed;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.core.component.FeedContext;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Delegate for components with no CSV support. It writes one record with the unsupportedFeedOutput
 * message.
 */
public class UnsupportedFeedDelegate extends BaseFeedDelegate<ViewComponent> {

    /**
     * Construct the delegate for csv output of component.
     *
     * @param wcfComponent The WCF component to be rendered.
     */
    public UnsupportedFeedDelegate(ViewComponent wcfComponent) {
        super(wcfComponent);
    }

    @Override
    public void renderComponent(@NotNull FeedContext feedContext) throws IOException {
        Locale locale = feedContext.getLocale();
        // When no view is found, the record uses the view id instead of a display name.
        View view = viewComponent.getView();
        feedContext.renderError(Constants.I18N.getString(locale,
            "unsupportedFeedOutput", new Object[]{view != null ?
                view.getDisplayName(locale) : viewComponent.getViewId()}));
    }

}
