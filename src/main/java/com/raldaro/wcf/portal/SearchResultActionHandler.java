/*
 * Handles the action for a search result within a given Book, returning a string result and
 * possibly throwing IOException.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ActionContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface SearchResultActionHandler {
    String handleAction(
        @NotNull ActionContext context,
        @NotNull Book          book
    ) throws IOException;
}
