package com.raldaro.forge.ui.core.data;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A parsed template, containing fixed pieces of text, interspersed with numbers which represent values to be substituted.
 * For example, the template string "Double the value is {0} which is {2}.", will be represented as {@code {"Double the value is ", 0,
 * " which is ", 2, "."}}.
 */
public class Template {

    private final List<?> tokens;

    /**
     * Creates a new template with the specified tokens. This template can be reused with different values.
     *
     * @param tokens tokens in this template, not {@code null} for the object itself, but each item in the list can be
     */
    public Template(@NotNull List<?> tokens) {
        this.tokens = tokens;
    }

    /**
     * The tokens in this template, not {@code null} for the object itself, but each item in the list can be.
     */
    @NotNull
    public List<?> getTokens() {
        return tokens;
    }

    /**
     * Parses a template string, looking for tokens of the form <var>text</var>{<var>index</var>}<var>text</var>. If brackets are
     * unbalanced, they will be treated as normal text.
     */
    @NotNull
    public static Template parse(@NotNull String string) {
        // Worked example: "a{1}b{x}" yields "a", 1, "b{x}", because the non-numeric "{x}" stays in
        // the pending text. An empty string yields an empty list, and Integer.parseInt accepts a
        // sign, so "{-1}" becomes -1.
        List<Object> tokens = new ArrayList<>();
        int len = string.length();
        // start marks text not yet emitted; from is where the next '{' search begins, moved past
        // rejected braces so they stay inside that text.
        int start = 0, from = 0;
        int open, close;

        while (start < len) {
            if ((open = string.indexOf('{', from)) == -1) {
                tokens.add(string.substring(start));
                start = len;
            }
            else if ((close = string.indexOf('}', open + 1)) == -1) {  // unbalanced braces, treat as normal text
                tokens.add(string.substring(start));
                start = len;
            }
            else {
                try {
                    int index = Integer.parseInt(string.substring(open + 1, close));
                    // Skips the empty piece between adjacent placeholders such as "{0}{1}".
                    if (open != start) {
                        tokens.add(string.substring(start, open));
                    }
                    tokens.add(index);
                    start = from = close + 1;
                }
                catch (NumberFormatException e) {
                    from = close + 1;  // invalid number, treat as normal text
                }
            }
        }

        return new Template(tokens);
    }

}
