package com.raldaro.wcf.services;

import com.raldaro.wcf.services.usage.Usage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the usages of a view; the result is never null.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface UsageService {

    /**
     * Gets the list of reports for the specific view.
     *
     * @param view The view name to get the reports for.
     * @return The list of reports for the specific view.
     */
    @NotNull
    List<Usage> getViewUsages(String view);

}
