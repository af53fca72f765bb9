package com.raldaro.wcf.core.util;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This class performs quoted String or Word based tokenisation.
 * <p/>
 * WordBased does not mean that only space separated words are returned.  Quoted strings are also considered
 * to be words.
 * <p/>
 * User String:
 * "Alex O'Dare" match "Sam"
 * <p/>
 * Tokens:
 * Alex O'Dare
 * match
 * Sam
 * <p/>
 * button 'disabled' - is a quoted String (one word)
 * button disabled   - is two words
 * <p/>
 * Tokenisation stops at the first line break.
 *
 */
public class QuotedStringTokenizer {
    /**
     * Parser states: START between tokens, IN_QUOTE inside a quoted string, IN_WORD inside an
     * unquoted word.
     */
    private static final int START = 0;
    private static final int IN_QUOTE = 1;
    private static final int IN_WORD = 2;

    private QuotedStringTokenizer() {
    }

    /**
     * Splits a string into pieces. A piece is either a word, or a sequence of characters bound by quotes
     *
     * @param str string to be tokenized
     * @return A List of tokens as Strings
     */
    public static List<String> split(final String str) {

        final List<String> list = new LinkedList<String>();

        // A null string throws NullPointerException here.
        final UnicodeCharTokenizer tokenizer = new UnicodeCharTokenizer(str);
        int state = START;
        final StringBuilder sb = new StringBuilder(20);

        // Anything after the first '\n' or '\r' is ignored; text gathered up to that point is
        // still emitted below.
        while (tokenizer.nextToken() && !tokenizer.isNewLine()) {
            switch (state) {
                case START:
                    // A quote opens a token only at the start of a token; inside a word it is kept
                    // as a literal, so O'Dare stays one word.
                    if (tokenizer.isInitialQuote()) {
                        state = IN_QUOTE;
                        continue;
                    }
                    if (!tokenizer.isWhiteSpace()) {
                        state = IN_WORD;
                        tokenizer.appendToken(sb);
                    }
                    continue;
                case IN_QUOTE:
                    // if we have a matching quote
                    if (tokenizer.isMatchingQuote()) {
                        // Empty quotes produce no token.
                        if (sb.length() > 0)
                            list.add(sb.toString());
                        sb.delete(0, sb.length());

                        state = START;
                        continue;
                    }
                    // Whitespace inside quotes is kept as part of the token.
                    tokenizer.appendToken(sb);
                    continue;
                case IN_WORD:
                    // A word ends only on whitespace, so abc"def is a single token.
                    if (tokenizer.isWhiteSpace()) {
                        if (sb.length() > 0)
                            list.add(sb.toString());
                        sb.delete(0, sb.length());
                        state = START;
                        continue;
                    }
                    tokenizer.appendToken(sb);
            }
        }

        // Flushes a trailing word or an unclosed quote, keeping any whitespace that quote
        // contains.
        if (sb.length() > 0)
            list.add(sb.toString());

        return list;
    }

    /**
     * Simple Char tokenizer which supports Code Points and complex categories of punctuation and symbols for UNICODE.
     * Not reusable
     */
    private static class UnicodeCharTokenizer {

        private String str;
        private int index;
        private int length;
        private int codePoint;
        private int tokenLength;
        private int lastInitialQuote;

        /**
         * Walks the string one code point at a time; an instance cannot be rewound once the end is
         * reached.
         */
        private UnicodeCharTokenizer(@NotNull final String str) {
            this.str = str;
            this.index = 0;
            this.length = str.length();
        }

        private boolean nextToken() {
            if (index >= length)
                return false;

            codePoint = Character.codePointAt(str, index);
            // A supplementary code point takes two chars, so index moves by 2.
            tokenLength = Character.isSupplementaryCodePoint(codePoint) ? 2 : 1;
            index += tokenLength;

            return true;
        }

        private boolean isInitialQuote() {
            if (codePoint == '\"' || codePoint == '\'') {
                lastInitialQuote = codePoint;
                return true;
            }

            final int type = Character.getType(codePoint);

            if (type == Character.INITIAL_QUOTE_PUNCTUATION) {
                lastInitialQuote = codePoint;
                return true;
            }

            return false;
        }

        private boolean isMatchingQuote() {

            // A straight quote closes only with the same character. A typographic opening quote
            // closes with any final-quote punctuation character, not necessarily its own pair.
            if (lastInitialQuote == '\"' || lastInitialQuote == '\'')
                return codePoint == lastInitialQuote;

            final int type = Character.getType(codePoint);

            return type == Character.FINAL_QUOTE_PUNCTUATION;

        }

        private boolean isWhiteSpace() {
            return Character.isWhitespace(codePoint);
        }

        private boolean isNewLine() {
            return ((codePoint == '\n') || (codePoint == '\r'));
        }

        private void appendToken(@NotNull final StringBuilder sb) {
            if (tokenLength == 1) {
                sb.append((char) codePoint);
            } else {
                // Appends the surrogate pair just consumed; a cast to char would lose half of it.
                sb.append(str.charAt(index - 2)).append(str.charAt(index - 1));
            }
        }
    }
}
