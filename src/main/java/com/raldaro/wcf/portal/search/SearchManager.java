package com.raldaro.wcf.portal.search;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.portal.config.Factory;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the processes that run the searches of the search providers configured in META-INF/portal.xml.
 */
public final class SearchManager {

    /** The request parameter that holds the text searched for. */
    private static final String SEARCH_VALUE = "searchValue";

    private SearchManager() {
    }

    /**
     * Creates the process of a search for the text of the request's "searchValue" parameter.
     *
     * @param actionContext The context of the request.
     * @param searchProviderId The id of the search provider.
     *
     * @return The process, not yet started.
     */
    @NotNull
    public static SearchProcess createSearchProcess(@NotNull ActionContext actionContext, @NotNull String searchProviderId) {
        String value = actionContext.getParameter(SEARCH_VALUE);
        return new SearchProcess(actionContext, Factory.createSearchProvider(searchProviderId), value == null ? "" : value);
    }
}
