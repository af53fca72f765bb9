package com.raldaro.forge.datasupport.util;

import org.jetbrains.annotations.NotNull;

/**
 * Searches for a text and emits "matched" with the text, the match and its rank (lower ranks
 * first) for each match. Whoever runs the search emits "completed" with the text when it ends.
 */
public abstract class SearchProvider extends BaseEventEmitter {
    public abstract void search(@NotNull String value);

    protected void found(@NotNull String value, @NotNull Object match, int rank) {
        emitEvent("matched", value, match, rank);
    }
}
