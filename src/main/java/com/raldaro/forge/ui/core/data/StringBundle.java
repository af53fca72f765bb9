package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Resolvable;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface to be implemented by classes that hold sets of template strings and can process them for presentation to the user.
 */
public interface StringBundle extends Resolvable {

    /**
     * Returns a string from the bundle.
     *
     * @param locale user's current locale
     * @param key key of the text to return
     * @return the string or {@code null} if not found
     */
    @Nullable
    String getString(@NotNull Locale locale, @NotNull String key);

    /**
     * Returns a block rich text string from the bundle.
     *
     * @param locale user's current locale
     * @param key key of the text to return
     * @return the rich text or {@code null} if not found
     */
    @Nullable
    BlockRichText getBlockRichText(@NotNull Locale locale, @NotNull String key);

    /**
     * Returns a parsed template for the specified key.
     *
     * @param locale user's current locale
     * @param key key of the text to return
     * @return a parsed template or {@code null} if not found
     */
    @Nullable
    Template getTemplate(@NotNull Locale locale, @NotNull String key);

}
