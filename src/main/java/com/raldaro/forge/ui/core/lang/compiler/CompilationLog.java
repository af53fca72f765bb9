package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Script compilation log with position.
 *
 */
public class CompilationLog {

    /**
     * Holds every message in logging order; errors and warnings also go into their own lists, so
     * each entry appears in two lists.
     */
    private final List<String> entries = new ArrayList<String>();

    private final List<String> errors = new ArrayList<String>();

    private final List<String> warnings = new ArrayList<String>();

    /**
     * Returns all entries of the log.
     * @return list of all entries
     */
    @NotNull
    public List<String> getEntries() {
        // Returns the live list, so changes made by a caller change this log.
        return entries;
    }

    /**
     * Returns the errors of the log.
     * @return list of errors
     */
    @NotNull
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Returns the warnings of the log.
     * @return list of warnings
     */
    @NotNull
    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * Returns whether the log has errors.
     * @return true if the log has errors
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Returns whether the log has warnings.
     * @return true if the log has warnings
     */
    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * Logs a warning for provided code interval.
     * @param start the start of the code interval
     * @param end the end of the code interval
     * @param message warning message
     */
    public void warn(final int start, final int end, @NotNull final String message) {
        // Positions are given as line,column pairs, e.g. "Warning: 3,5-3,12: message".
        final String entry = "Warning: " + positionToString(start) + '-' + positionToString(end) + ": " + message;
        entries.add(entry);
        warnings.add(entry);
    }

    /**
     * Logs a warning for symbol.
     * @param symbol the symbol to log warning for
     * @param message warning message
     */
    public void warn(@NotNull final Symbol symbol, @NotNull final String message) {
        warn(symbol.getStart(), symbol.getEnd(), message);
    }

    /**
     * Logs an error for provided code interval.
     * @param start the start of the code interval
     * @param end the end of the code interval
     * @param message error message
     */
    public void error(final int start, final int end, @NotNull final String message) {
        final String entry = "Error: " + positionToString(start) + '-' + positionToString(end) + ": " + message;
        entries.add(entry);
        errors.add(entry);
    }

    /**
     * Logs an error for the symbol.
     * @param symbol the symbol to log error for
     * @param message error message
     */
    public void error(@NotNull final Symbol symbol, @NotNull final String message) {
        error(symbol.getStart(), symbol.getEnd(), message);
    }

    /**
     * Logs an error without position.
     * @param message error message
     */
    public void error(@NotNull final String message) {
        // No position and no "Error:" prefix are added; hasErrors still becomes true.
        entries.add(message);
        errors.add(message);
    }

    private static String positionToString(final int position) {
        // Line and column are decoded from one packed beaver position and each shown one higher
        // than the decoded value.
        return (Symbol.getLine(position) + 1) + "," + (Symbol.getColumn(position) + 1);
    }
}
