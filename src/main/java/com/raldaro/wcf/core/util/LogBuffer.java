/*
 * Collects error, warning and info messages in three separate lists, plus three counters for
 * messages that were ignored instead of stored. Buffers merge with add, which appends the other
 * buffer's messages and sums its counters. generatedIgnoredMessage turns nonzero counters into one
 * info message. EMPTY is a shared instance whose adding and counting methods throw, so it can be
 * handed out as an empty log that nobody can fill.
 */
package com.raldaro.wcf.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class LogBuffer {

    /**
     * Shared by all callers. Its ignored-count getters throw as well, so code that reads counts
     * must not be given EMPTY.
     */
    public static final LogBuffer EMPTY = new Empty();

    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final List<String> infos = new ArrayList<>();
    /**
     * These are bare counts: the ignored messages themselves are not kept, and isEmpty and size do
     * not include them.
     */
    private int ignoredErrorCount;
    private int ignoredWarningCount;
    private int ignoredInfoCount;

    public LogBuffer() {
    }

    /**
     * Copies the messages and ignored counts of log through add. The new buffer has its own lists,
     * so later additions to either buffer do not show up in the other.
     */
    public LogBuffer(final LogBuffer log) {
        add(log);
    }

    public void error(final String error) {
        errors.add(error);
    }

    /**
     * The collection must not be null; an empty one leaves the list unchanged.
     */
    public void errors(@NotNull final Collection<String> collection) {
        if (!collection.isEmpty()) {
            errors.addAll(collection);
        }
    }

    public void warn(final String warning) {
        warnings.add(warning);
    }

    public void warnings(@NotNull final Collection<String> collection) {
        if (!collection.isEmpty()) {
            warnings.addAll(collection);
        }
    }

    public int getIgnoredErrorCount() {
        return ignoredErrorCount;
    }

    public int getIgnoredWarningCount() {
        return ignoredWarningCount;
    }

    public int getIgnoredInfoCount() {
        return ignoredInfoCount;
    }

    public void info(final String info) {
        infos.add(info);
    }

    public void infos(@NotNull final Collection<String> collection) {
        if (!collection.isEmpty()) {
            infos.addAll(collection);
        }
    }

    /**
     * Returns true while no messages are stored, even if the ignored counters are nonzero; use
     * hasIgnoredCounts to check those.
     */
    public boolean isEmpty() {
        return errors.isEmpty() && warnings.isEmpty() && infos.isEmpty();
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public boolean hasInfos() {
        return !infos.isEmpty();
    }

    /**
     * Read-only views backed by the live lists, so they reflect messages added later.
     */
    public Collection<String> getErrors() {
        return Collections.unmodifiableCollection(errors);
    }

    public Collection<String> getWarnings() {
        return Collections.unmodifiableCollection(warnings);
    }

    public Collection<String> getInfos() {
        return Collections.unmodifiableCollection(infos);
    }

    public int size() {
        return errors.size() + warnings.size() + infos.size();
    }

    public void incrementIgnoredErrorCount() {
        ignoredErrorCount++;
    }

    public void incrementIgnoredWarningCount() {
        ignoredWarningCount++;
    }

    public void incrementIgnoredInfoCount() {
        ignoredInfoCount++;
    }

    public boolean hasIgnoredCounts() {
        return ignoredErrorCount > 0 || ignoredWarningCount > 0 || ignoredInfoCount > 0;
    }

    /**
     * Example: with 2 ignored errors, 0 warnings and 1 info, key is looked up for locale with
     * arguments (2, 0, 1) and the text is appended as one info. With all counters zero, nothing is
     * added. The counters are not reset, so a second call appends another message.
     */
    public void generatedIgnoredMessage(@NotNull final I18n i18n, @NotNull final Locale locale, @NotNull final String key) {
        if (hasIgnoredCounts()) {
            final String msg = i18n.getString(locale, key,
                    ignoredErrorCount, ignoredWarningCount, ignoredInfoCount);
            info(msg);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void clear() {
        errors.clear();
        ignoredErrorCount = 0;
        warnings.clear();
        ignoredWarningCount = 0;
        infos.clear();
        ignoredInfoCount = 0;
    }

    /**
     * Appends the other buffer's messages after the existing ones and keeps duplicates. add(EMPTY)
     * works, because the message getters are not overridden.
     */
    public void add(final LogBuffer log) {
        errors.addAll(log.getErrors());
        warnings.addAll(log.getWarnings());
        infos.addAll(log.getInfos());
        addIgnoredCounts(log);
    }

    /**
     * Reads log's fields directly rather than its getters, so EMPTY is accepted here and adds
     * zero, even though its getters throw.
     */
    public void addIgnoredCounts(final LogBuffer log) {
        ignoredErrorCount += log.ignoredErrorCount;
        ignoredWarningCount += log.ignoredWarningCount;
        ignoredInfoCount += log.ignoredInfoCount;
    }

    /**
     * Message getters, the has-methods, size, isEmpty and clear are inherited and still work on
     * this class.
     */
    private static class Empty extends LogBuffer {
        public void error(final String error) {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public void errors(@NotNull final Collection<String> collection) {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public void warn(final String warning) {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public void warnings(@NotNull final Collection<String> collection) {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public void info(final String info) {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public int getIgnoredErrorCount() {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public int getIgnoredWarningCount() {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public int getIgnoredInfoCount() {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public void infos(@NotNull final Collection<String> collection) {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public void add(final LogBuffer log) {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public void addIgnoredCounts(final LogBuffer log) {
            throw new IllegalStateException("not allowed to add to Empty LogBuffer");
        }

        public void incrementIgnoredErrorCount() {
            throw new IllegalStateException("not allowed to increment ignored error count for Empty LogBuffer");
        }

        public void incrementIgnoredWarningCount() {
            throw new IllegalStateException("not allowed to increment ignored warning count for Empty LogBuffer");
        }

        public void incrementIgnoredInfoCount() {
            throw new IllegalStateException("not allowed to increment ignored info count for Empty LogBuffer");
        }
    }

}
