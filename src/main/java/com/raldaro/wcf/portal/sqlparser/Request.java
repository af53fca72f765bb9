package com.raldaro.wcf.portal.sqlparser;

import com.raldaro.wcf.services.sqlparser.DatabaseType;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class representing one SQL format/parse request
 */
class Request {

    private final DatabaseType dbType;
    private final String sql;
    private final String rendererId;
    private final Map<String, String> formatOptions;
    private final boolean logMessages;
    private final boolean skipError;

    private String answer;

    /**
     * Create a request with the given information
     *
     * @param dbType        the database type of the sql
     * @param sql           the sql statement to parse/format.
     * @param rendererId    the id of the renderer the sql belongs to, used in log messages.
     * @param formatOptions the format options to be applied to the sql.
     * @param logMessages   if messages from parsing should be logged in the server log.
     * @param skipError     whether to return the answer even if the parser reported an error.
     */
    public Request(@NotNull DatabaseType dbType, @NotNull String sql, @NotNull String rendererId, @NotNull Map<String, String> formatOptions, boolean logMessages, boolean skipError) {
        this.dbType = dbType;
        this.sql = sql;
        this.formatOptions = formatOptions;
        this.rendererId = rendererId;
        this.logMessages = logMessages;
        this.skipError = skipError;
    }

    @NotNull
    public DatabaseType getDbType() {
        return dbType;
    }

    @NotNull
    public String getSql() {
        return sql;
    }

    @NotNull
    public String getRendererId() {
        return rendererId;
    }


    @NotNull
    public Map<String, String> getFormatOptions() {
        return formatOptions;
    }

    public boolean isLogMessages() {
        return logMessages;
    }

    public boolean isSkipError() {
        return skipError;
    }

    /**
     * Waits up to half a second for the answer if it is not yet available.
     */
    @Nullable
    public synchronized String getAnswer() {
        if (answer == null) {
            try {
                // The wait releases this monitor so setAnswer can run meanwhile. It can return
                // early or after 500 ms with no answer, so null means "not yet" as well as
                // "failed", and the caller has to retry.
                wait(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return answer;
    }

    /**
     * A null answer still wakes the waiter. Only one thread waits per request, so notify is
     * enough.
     */
    public synchronized void setAnswer(@Nullable String answer) {
        this.answer = answer;
        notify();
    }
}
