/*
 * Builds the feed delegate of a view component through the shared BaseDelegateFactory. It hands
 * over the feed output type, a constructor table, and the constructors of the unsupported and
 * error delegates. Those constructors are looked up by reflection once, when the class is
 * initialized, so create only passes the stored values along.
 */
package com.raldaro.wcf.portal.feed;

import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.util.BaseDelegateFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class FeedDelegateFactory extends BaseDelegateFactory<FeedDelegate> {

    private static final Log LOG = LogFactory.getLog(FeedDelegateFactory.class);

    private static final FeedDelegateFactory INSTANCE = new FeedDelegateFactory();

    /**
     * Declared above the static block because static initializers run in textual order; a later
     * declaration would still be null when the constructors are looked up.
     */
    private static final Class<?>[] PARAM_TYPES = {ViewComponent.class};

    private static final Constructor<? extends FeedDelegate> ERROR_CONSTRUCTOR;
    private static final Constructor<? extends FeedDelegate> UNSUPPORTED_CONSTRUCTOR;

    /**
     * Starts empty, and nothing in this class adds entries.
     */
    private static final Map<String, Constructor<? extends FeedDelegate>> CONSTRUCTORS =
        new HashMap<String, Constructor<? extends FeedDelegate>>();

    static {
        Constructor<? extends FeedDelegate> cns = null;
        try {
            cns = ErrorFeedDelegate.class.getConstructor(PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            LOG.error("Invalid constructor in class ErrorFeedDelegate", e);
        }
        // Stays null when the lookup failed. The failure is only logged, so class initialization
        // still completes.
        ERROR_CONSTRUCTOR = cns;
        try {
            cns = UnsupportedFeedDelegate.class.getConstructor(PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            LOG.error("Invalid constructor in class UnsupportedFeedDelegate", e);
        }
        UNSUPPORTED_CONSTRUCTOR = cns;
    }

    private FeedDelegateFactory() {}

    /**
     * Create a FeedDelegate for the component.
     * @param wcfComponent Component to create a delegate for.
     * @return The delegate.
     */
    @NotNull
    public static FeedDelegate create(@NotNull ViewComponent wcfComponent) {
        return INSTANCE.create(FeedDelegate.class, OutputType.feed, CONSTRUCTORS,
            UNSUPPORTED_CONSTRUCTOR, ERROR_CONSTRUCTOR, wcfComponent);
    }

}
