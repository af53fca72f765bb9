package com.raldaro.forge.ui.tooling.validators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A buffer of all the situations that have occurred during a section of validation.
 */
public class LogBuffer
    implements Log {
    /**
     * A list of all the fatal issues that have occurred (current state).
     */
    private final List<Entry> fatals = new ArrayList<Entry>();
    /**
     * A list of all the error issues that have occurred (current state).
     */
    private final List<Entry> errors = new ArrayList<Entry>();
    /**
     * A list of all the warning issues that have occurred (current state).
     */
    private final List<Entry> warns = new ArrayList<Entry>();
    /**
     * A list of all the information issues that have occurred (current state).
     */
    private final List<Entry> infos = new ArrayList<Entry>();
    /**
     * A list of all the debug issues that have occurred (current state).
     */
    private final List<Entry> debugs = new ArrayList<Entry>();
    /**
     * A list of all the trace issues that have occurred (current state).
     */
    private final List<Entry> traces = new ArrayList<Entry>();
    /**
     * Whether we should log fatal messages.
     */
    private boolean isFatalEnabled = false;
    /**
     * Whether we should log error messages.
     */
    private boolean isErrorEnabled = true;
    /**
     * Whether we should log warning messages.
     */
    private boolean isWarnEnabled = true;
    /**
     * Whether we should log informational messages.
     */
    private boolean isInfoEnabled = true;
    /**
     * Whether we should log debug messages.
     */
    private boolean isDebugEnabled = false;
    /**
     * Whether we should log trace messages.
     */
    private boolean isTraceEnabled = false;

    /**
     * The enabled flags only answer these queries, and no setter exists. The logging methods below
     * record every message regardless of the flag. Callers that check the flag first will skip
     * fatal, debug and trace, which default to off.
     */
    @Override
    public boolean isFatalEnabled() {
        return isFatalEnabled;
    }

    @Override
    public boolean isErrorEnabled() {
        return isErrorEnabled;
    }

    @Override
    public boolean isWarnEnabled() {
        return isWarnEnabled;
    }

    @Override
    public boolean isInfoEnabled() {
        return isInfoEnabled;
    }

    @Override
    public boolean isDebugEnabled() {
        return isDebugEnabled;
    }

    @Override
    public boolean isTraceEnabled() {
        return isTraceEnabled;
    }

    /**
     * Every message is stored per level in call order, and nothing is printed or forwarded. The
     * lists are plain ArrayLists with no locking, so a buffer should be filled from one thread at
     * a time.
     */
    public void fatal(final Object o) {
        fatals.add(new Entry(o));
    }

    public void fatal(final Object o, final Throwable throwable) {
        fatals.add(new Entry(o, throwable));
    }

    public void error(final Object o) {
        errors.add(new Entry(o));
    }

    public void error(final Object o, final Throwable throwable) {
        errors.add(new Entry(o, throwable));
    }

    public void warn(final Object o) {
        warns.add(new Entry(o));
    }

    public void warn(final Object o, final Throwable throwable) {
        warns.add(new Entry(o, throwable));
    }

    public void info(final Object o) {
        infos.add(new Entry(o));
    }

    public void info(final Object o, final Throwable throwable) {
        infos.add(new Entry(o, throwable));
    }

    public void debug(final Object o) {
        debugs.add(new Entry(o));
    }

    public void debug(final Object o, final Throwable throwable) {
        debugs.add(new Entry(o, throwable));
    }

    public void trace(final Object o) {
        traces.add(new Entry(o));
    }

    public void trace(final Object o, final Throwable throwable) {
        traces.add(new Entry(o, throwable));
    }

    /**
     * Get all the fatal messages that have occurred.
     * @return The fatal messages.
     */
    public Collection<Entry> getFatals() {
        // Returns a read-only live view. Messages added later show up in it, and callers cannot
        // add or remove entries.
        return Collections.unmodifiableCollection(fatals);
    }

    /**
     * Get all the error messages that have occurred.
     * @return The error messages.
     */
    public Collection<Entry> getErrors() {
        return Collections.unmodifiableCollection(errors);
    }

    /**
     * Get all the warning messages that have occurred.
     * @return The warning messages.
     */
    public Collection<Entry> getWarnings() {
        return Collections.unmodifiableCollection(warns);
    }

    /**
     * Get all the informational messages that have occurred.
     * @return The informational messages.
     */
    public Collection<Entry> getInfos() {
        return Collections.unmodifiableCollection(infos);
    }

    /**
     * Get all the debug messages that have occurred.
     * @return The debug messages.
     */
    public Collection<Entry> getDebugs() {
        return Collections.unmodifiableCollection(debugs);
    }

    /**
     * Get all the trace messages that have occurred.
     * @return The trace messages.
     */
    public Collection<Entry> getTraces() {
        return Collections.unmodifiableCollection(traces);
    }

    /**
     * An entry containing an individual message to be entered into the log.
     */
    public static class Entry {
        /**
         * The message to be logged.
         */
        private final Object message;
        /**
         * The throwable associated with the message.
         */
        private final Throwable throwable;

        /**
         * The constructor for a message with no associated {@link Throwable throwable}.
         * @param message The message.
         */
        private Entry(@NotNull final Object message) {
            // The constructors are private, so only LogBuffer creates entries. A message logged
            // without a throwable stores null here, so getThrowable may return null.
            this.message = message;
            this.throwable = null;
        }

        /**
         * The constructor for a message with an associated {@link Throwable throwable}.
         * @param message The message.
         * @param throwable The throwable.
         */
        private Entry(@NotNull final Object message, final Throwable throwable) {
            // The throwable is stored as given and may itself be null.
            this.message = message;
            this.throwable = throwable;
        }

        /**
         * Get the message to be logged.
         * @return The message.
         */
        @NotNull
        public Object getMessage() {
            return message;
        }

        /**
         * Get the throwable to be logged.
         * @return The throwable.
         */
        @Nullable
        public Throwable getThrowable() {
            return throwable;
        }
    }
}
