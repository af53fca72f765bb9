package com.raldaro.wcf.portal.sqlparser;

import com.raldaro.wcf.services.sqlparser.DatabaseType;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles requests to format and parse SQL statements using the QP5 SQL Parser service.
 * <p>
 * It also starts and stops the worker thread that processes the requests.
 */
public class SQLParser {

    private static final Log LOG = LogFactory.getLog(SQLParser.class);
    /**
     * Creating and replacing the worker goes through this lock, so concurrent callers cannot start
     * two workers.
     */
    private static final Object LOCK = new Object();
    private static final BlockingQueue<Request> QUEUE = new LinkedBlockingQueue<Request>();
    private static Worker worker;

    private SQLParser() {
    }

    /**
     * Parse or format the given SQL statement using the given parameters.
     *
     * @param dbType        the database type of the sql
     * @param sql           the sql statement to parse/format.
     * @param rendererId    the id of the renderer the sql belongs to, used in log messages.
     * @param formatOptions the format options to be applied to the sql.
     * @param logMessages   if messages from parsing should be logged in the server log.
     * @param skipError     whether to return the answer even if the parser reported an error.
     *
     * @return the formatted or parsed sql statement as a String or null if any error occurred.
     */
    @Nullable
    public static String parseSQL(@NotNull DatabaseType dbType, @NotNull String sql, @NotNull String rendererId, @NotNull Map<String, String> formatOptions, boolean logMessages,
        boolean skipError) {

        // While a new worker is still starting its process, this returns null at once instead of
        // queueing the request.
        if (!checkWorkerForStart()) {
            //service issues
            return null;
        }

        Request request = new Request(dbType, sql, rendererId, formatOptions, logMessages, skipError);
        QUEUE.add(request);
        String answer;
        int counter = 0;
        // Each getAnswer waits up to 500 ms, with at most three tries, so about 1.5 s in total.
        // Between tries a stuck worker is replaced; the queue is shared, so pending requests carry
        // over to the new worker.
        do {
            answer = request.getAnswer();
        } while (answer == null && ++counter < 3 && checkWorkerForStuck());

        if (answer == null) {
            // This stops an abandoned request from being processed after nobody is waiting. If the
            // worker has already taken it, the remove has no effect.
            QUEUE.remove(request);
        }

        if (LOG.isDebugEnabled()) {
            LOG.info("return answer = " + answer);
        }

        return answer;
    }

    /**
     * Shutdown the QP5 SQL Parser process that we're using to process our requests.
     */
    public static void shutdown() {
        if (worker != null) {
            worker.shutdown();
        }
    }

    /**
     * Checkes if the given worker is stuck and spawns a new one if required.
     *
     * @return true if a worker exists, otherwise false.
     */
    private static boolean checkWorkerForStuck() {
        synchronized (LOCK) {
            if (checkWorkerForStart() && worker.isStuck()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("The worker is stuck, starting a new one");
                }
                // The old worker must be shut down before the reference is replaced, otherwise its
                // process stays alive.
                worker.shutdown();
                startWorker();
            }
            if (worker == null) {
                return false;
            }

            return true;
        }
    }

    /**
     * Check if the worker that processes the SQL parsing requests has started processing.
     *
     * @return true if started, otherwise false.
     */
    private static boolean checkWorkerForStart() {
        synchronized (LOCK) {
            if (worker == null) {
                startWorker();
            }

            if (worker.isStarted()) {
                return true;
            }

            return false;
        }
    }

    /**
     * Creates and starts a new worker.
     */
    private static void startWorker() {
        synchronized (LOCK) {
            worker = new Worker(QUEUE);
            worker.start();
        }
    }
}
