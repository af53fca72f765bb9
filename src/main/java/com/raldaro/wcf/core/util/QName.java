package com.raldaro.wcf.core.util;

import org.jetbrains.annotations.NotNull;

/**
 * Simple implementation for {@link QName}. The aim of this implementation is to have a simple data structure for establishing relationships between prefixes and postfixes.
 *
 */
public class QName {

    /**
     * The <code>prefix</code> part of this identifier.
     */
    @NotNull
    private final String prefix;

    /**
     * The <code>postfix</code> part of this identifier.
     */
    @NotNull
    private final String postfix;

    /**
     * Creates an instance of this class with the first occurrence of the character '.' used as separator.
     * e.g. sample.sampleId will have the prefix "sample" and the postfix "sampleId".
     *
     * @param qName Qualified name.
     */
    public QName(@NotNull final String qName) {
        this(qName, '.');
    }

    /**
     * Creates an instance of this class with the first occurrence of the <code>separator</code> used as separator.
     *
     * @param qName     Qualified name.
     * @param separator Separator to use for the qualified name.
     */
    public QName(@NotNull final String qName, final char separator) {
        // The first separator splits, so "a.b.c" gives prefix "a" and postfix "b.c".
        final int separatorIndex = getSeparatorIndex(qName, separator);
        // Rejects names with no separator, with nothing before it (".x"), or with nothing after it
        // ("x.").
        if (separatorIndex == -1) {
            throw new IllegalArgumentException("Illegal fully qualified id: '" + qName + "'. Id should have a separator: '" + separator + "', a prefix and a postfix.");
        }
        this.prefix = qName.substring(0, separatorIndex);
        this.postfix = qName.substring(separatorIndex + 1);
    }

    /**
     * Returns the index of the separator '.' for a particular FQ Id.
     *
     * @param fqId qualified name
     * @return Index of the separator. -1 if it doesn't exist (i.e. not a FQ id), or if it is the first character (i.e. no <code>prefix</code>) or the last character (i.e. no <code>postfix</code>).
     */
    public static int getSeparatorIndex(@NotNull final String fqId) {
        return getSeparatorIndex(fqId, '.');
    }

    /**
     * Returns the index of the separatorIndex for a particular FQ Id.
     *
     * @param fqId      Qualified name.
     * @param separator Separator to scan for.
     * @return Index of the separator. -1 if it doesn't exist (i.e. not a FQ id), or if it is the first character (i.e. no <code>prefix</code>) or the last character (i.e. no <code>postfix</code>).
     */
    public static int getSeparatorIndex(@NotNull final String fqId, final char separator) {
        final int separatorIndex = fqId.indexOf(separator);
        // Only the first occurrence counts: "a.b" gives 1, ".a" and "a." give -1, and "..a" gives
        // -1 even though a later separator exists. "a.." gives 1 with postfix ".", and an empty
        // string gives -1.
        if (separatorIndex <= 0 || separatorIndex >= fqId.length() - 1) {
            return -1;
        }
        return separatorIndex;
    }

    @NotNull
    public String getPrefix() {
        return prefix;
    }

    @NotNull
    public String getPostfix() {
        return postfix;
    }
}
