package com.raldaro.wcf.portal.sqlparser;

import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.datasupport.util.XMLStreamUtils;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.SQLParserService;
import com.raldaro.wcf.services.sqlparser.DatabaseType;
import com.raldaro.wcf.services.sqlparser.SQLParserProcess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class responsible to format or parse a SQL statement using the QP5 SQL Parser service.
 *
 * Any requests to format or parse a SQL statement we are given via the queue.
 *
 * The worker obtains a SQLParserProcess from the service's startProcess() method and uses it directly to format and parse the SQL statements, one request at a time.
 * In "auto detect" mode, each known database type is tried in turn until one formats the statement without error.
 */
class Worker extends Thread {

    private static final SQLParserService SQL_PARSER_SERVICE = Registry.getInstance(SQLParserService.class);
    private static final Log LOG = LogFactory.getLog(Worker.class);

    /**
     * This is sent unchanged as PARSEINFO_FLAGS.
     */
    private static final String PARSE_INFO = "125829120";

    /**
     * This is 1024 * 1024 = 1,048,576 characters of parse output.
     */
    private static final int MAX_LENGTH = 1024 * 1024;

    /**
     * This is read by other threads without the monitor, so it is volatile. The timestamps are
     * guarded by this object's monitor instead.
     */
    private volatile boolean busy;
    private long parseTimestamp;
    private long startTimestamp;
    private final BlockingQueue<Request> queue;
    private SQLParserProcess process;

    /**
     * Create and instance of the worker for the SQL parsing requests.
     *
     * @param queue the queue for storing the SQL format or parse requests to be worked on.
     */
    Worker(@NotNull BlockingQueue<Request> queue) {
        super("Worker");
        this.queue = queue;
        // As a daemon thread, the worker never keeps the JVM alive.
        setDaemon(true);
    }

    /**
     * Checks whether or not the worker has started processing.
     *
     * If the process is not there yet, check how long we've been started.
     *
     * @return true if started but may still be in the process of initializing, otherwise, false.
     */
    public boolean isStarted() {
        if (process != null) {
            return true;
        }

        synchronized (this) {
            // This allows a 500 ms grace period from startTimestamp before the process exists. For
            // example, started at t=1000 gives false until t>1500. While startTimestamp is 0
            // (before run sets it, or after the reset on interrupt), it is true at once.
            return startTimestamp < System.currentTimeMillis() - 500;
        }
    }

    /**
     * Check if the worker is stuck.
     * <p>
     * We call it stuck if the process is not running or is working on a request longer than a second.
     *
     * @return true if the worker is stuck, otherwise false.
     */
    public boolean isStuck() {
        // A dead process counts as stuck whether or not a request is in progress.
        if (process != null && !process.isRunning()) {
            return true;
        }

        if (!busy) {
            return false;
        }

        synchronized (this) {
            return parseTimestamp < System.currentTimeMillis() - 1000; // 1 second stuck
        }
    }

    /**
     * Interrupt and cancel the work of the worker and destroy any running process.
     */
    public void shutdown() {
        // Interrupting ends a blocked take(). Destroying the process ends the stream that a
        // blocked read depends on.
        interrupt();
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Process the SQL parsing requests until we're shutdown or an issue is encountered.
     */
    @Override
    public void run() {
        try {
            synchronized (this) {
                if (process == null) {
                    // This is set before startProcess so the grace period in isStarted covers
                    // process startup.
                    startTimestamp = System.currentTimeMillis();
                }
            }
            process = SQL_PARSER_SERVICE.startProcess();
            InputStream input = process.getInputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

            // The process streams are used by this thread only, so requests are handled strictly
            // one at a time. Each request must read its full response before the next command is
            // written.
            while (!Thread.interrupted()) {
                Request request = queue.take();
                synchronized (this) {
                    parseTimestamp = System.currentTimeMillis();
                }
                busy = true;
                parse(request, input, writer);
                // This line is skipped when parse throws. busy then stays true with an old
                // parseTimestamp, so isStuck reports the dead worker after a second and SQLParser
                // replaces it.
                busy = false;
            }
        } catch (InterruptedException e) {
            // With zeroed timestamps, isStarted returns true and, if busy was left set, isStuck
            // returns true.
            startTimestamp = 0;
            parseTimestamp = 0;
        } catch (IOException e) {
            LOG.error("Error starting SQL parser process", e);
        }
    }

    /**
     * Parse or format the SQL statement given then set that in the Request for the answer.
     *
     * @param request the request containing the information of the SQL statement to format or parse.
     * @param input   the input stream to read from.
     * @param writer  the writer to write to.
     *
     * @throws InterruptedException if the any error occurred and we should stop.
     */
    private static void parse(@NotNull Request request, InputStream input, BufferedWriter writer) throws InterruptedException {
        DatabaseType dbType = request.getDbType();
        String sql = request.getSql();
        Map<String, String> formatOptions = request.getFormatOptions();
        String rendererId = request.getRendererId();
        boolean logMessages = request.isLogMessages();
        boolean skipError = request.isSkipError();

        try {
            String msg = null;
            String data = null;
            DatabaseType dbTypeForParsing = dbType;
            // Each type is tried in enum order. The first type that gives an empty message and
            // non-empty data wins. If none does, msg and data come from the last type tried and
            // dbTypeForParsing stays auto.
            if (dbType.equals(DatabaseType.auto)) {
                if (!skipError) {
                    // swallow the error just incase it is not really the intended format
                    for (DatabaseType dataBaseType : DatabaseType.values()) {
                        Pair<String, String> formattedStr = format(writer, input, dataBaseType, sql, formatOptions);
                        msg = formattedStr.getSecond();
                        data = formattedStr.getFirst();
                        // if no error then this is the right database type for formatting.
                        if (StringUtils.isEmpty(msg) && StringUtils.isNotEmpty(data)) {
                            // no error so use current.
                            dbTypeForParsing = dataBaseType;
                            break;
                        }
                    }
                    if (logMessages && StringUtils.isNotEmpty(msg)) {
                        LOG.warn("For renderer '" + rendererId + "', the incoming " + "SQL statement cannot be recognized as one " + "of the supported database sql language, hence it "
                            + "cannot be parsed successfully." + "\nThe SQL statement in question was : \n" + sql);
                    }
                } else {
                    // if a renderer has both 'partial formatting' and 'auto' database type set then we'll only try one database language
                    // and set the format call at ignore its errors without retrying any other languages.
                    dbTypeForParsing = DatabaseType.oracle;
                    Pair<String, String> formattedStr = format(writer, input, dbTypeForParsing, sql, formatOptions);
                    msg = formattedStr.getSecond();
                    data = formattedStr.getFirst();

                    if (logMessages && StringUtils.isNotEmpty(msg)) {
                        LOG.warn("Message from QP5App while formatting sql for the renderer '" + rendererId + "' : \n" + msg + "\nThe language QP5 used to format was :\n" + dbTypeForParsing.name() +
                            "\n(Note: This renderer has been set to accept partially " + "formatted result and auto database type, so we only " + "tried with one language. )" +
                            "\nThe SQL statement in question was : \n" + sql);
                    }
                }
            } else {
                Pair<String, String> formattedStr = format(writer, input, dbType, sql, formatOptions);
                msg = formattedStr.getSecond();
                data = formattedStr.getFirst();
                if (logMessages && StringUtils.isNotEmpty(msg)) {
                    LOG.warn("Message from QP5App while formatting sql for the renderer '" + rendererId + "' : \n" + msg + "\nThe SQL statement in question was : \n" + sql);
                }
            }

            // && binds tighter than ||, so this reads as: no data, or (errors not skipped and a
            // message was returned).
            if (data == null || !skipError && StringUtils.isNotEmpty(msg)) {
                request.setAnswer(null);
                return;
            }

            // The formatted data is sent for parsing, not the original sql. The original sql is
            // passed only for logging.
            String result = parse(writer, input, dbTypeForParsing, data, sql);
            request.setAnswer(result);
        } catch (IOException e) {
            // The caller gets its null answer before the thread ends, so it is not left waiting.
            request.setAnswer(null);
            if (LOG.isDebugEnabled()) {
                LOG.debug("IO error parsing statement", e);
            }
            // An I/O failure is turned into InterruptedException so that run() ends this worker.
            throw new InterruptedException();
        } catch (InterruptedException e) {
            request.setAnswer(null);
            throw e;
        }
    }

    /**
     * Execute the formatting command for the SQL statement through the SQL Parser service.
     *
     * @param writer  the writer to write to.
     * @param input   the input stream to read from.
     * @param dbType  the database type of the SQL statement.
     * @param sql     the sql statement to be formatted.
     * @param options the format options for the sql statement.
     *
     * @return pair of formatted sql statement and the excpetion message if occured.
     *
     * @throws IOException if writing the command fails.
     * @throws InterruptedException if the response is not the expected XML.
     */
    @NotNull
    private static Pair<String, String> format(@NotNull BufferedWriter writer, @NotNull InputStream input, @NotNull DatabaseType dbType, @NotNull String sql,
        @NotNull Map<String, String> options) throws IOException, InterruptedException {
        StringBuilder dataBuf = new StringBuilder(1024);
        StringBuilder msgBuf = new StringBuilder(1024);
        // One command is written per response. The trailing newline from getCommand ends the
        // command.
        writer.write(getCommand(dbType, sql, options));
        writer.flush();

        try {
            XMLStreamReader reader = XMLStreamUtils.createXMLStreamReader(input);

            while (reader.hasNext()) {
                int eventType = reader.next();
                if (eventType == XMLStreamReader.START_ELEMENT) {
                    String name = reader.getLocalName();
                    if ("TEXT".equals(name)) {
                        // Consecutive CHARACTERS events are joined, since one text node may be
                        // split into several events.
                        while (reader.next() == XMLStreamReader.CHARACTERS) {
                            msgBuf.append(reader.getText());
                        }
                    } else if ("DATA".equals(name)) {
                        while (reader.next() == XMLStreamReader.CHARACTERS) {
                            dataBuf.append(reader.getText());
                        }
                    }
                } else if (eventType == XMLStreamReader.END_ELEMENT) {
                    // Reading stops at this end tag so the same stream can serve the next command.
                    if ("QP5_OUTPUT".equals(reader.getLocalName())) {
                        break;
                    }
                }
            }
        } catch (XMLStreamException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unexpected results received from QP5 other than the normal XML contents", e);
            }
            throw new InterruptedException();
        }

        return new Pair<String, String>(dataBuf.toString(), msgBuf.toString());
    }

    /**
     * Execute the parsing command for the SQL statement through the SQL Parser service.
     *
     * @param writer       the writer to write to.
     * @param input        the input stream to read from.
     * @param dbType       the database type of the SQL.
     * @param formattedStr the formatted statement i.e { /<TEXT>/<DATA> }.
     * @param sql          the sql statement to be parsed.
     *
     * @return the sql as parse info.
     *
     * @throws IOException if the stream fails for any reason.
     */
    @Nullable
    private static String parse(@NotNull BufferedWriter writer, @NotNull InputStream input, @NotNull DatabaseType dbType, @NotNull String formattedStr, @NotNull String sql)
        throws IOException {
        StringBuilder sb = new StringBuilder(1024);

        writer.write(getCommand(dbType, formattedStr, null));
        writer.flush();
        BufferedReader br = new BufferedReader(new InputStreamReader(input));

        // readLine drops line breaks, so the lines are joined without them. Reading ends at a line
        // that is exactly the closing tag, once the size limit is passed, or with an IOException at
        // the end of the stream. The check runs after
        // appending, so the result can exceed 1,048,576 characters by up to one line.
        while (true) {
            String data = br.readLine();
            if (data == null) {
                throw new IOException("Unexpected end of QP5 output");
            }
            sb.append(data);
            if (sb.length() > MAX_LENGTH) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Received characters from QP5 is over 1MB limit while parsing SQL statement - \n" + sql);
                }
                return sb.toString();
            } else if ("</QP5_OUTPUT>".equals(data)) {
                return sb.toString();
            }

        }
    }

    /**
     * Create the QP5 command.
     *
     * @param dbType  the database type of the sql statement.
     * @param sql     the sql statement to run QP5 with.
     * @param options the format options of the formatter as a key-value pair.
     *
     * @return the command to run QP5 with. If the format options are not given then we assume the command is to parse the statement.
     */
    @NotNull
    private static String getCommand(@NotNull DatabaseType dbType, @NotNull String sql, @Nullable Map<String, String> options) {
        StringBuilder sb = new StringBuilder(1024);
        // A null options map means "parseinfo". Any map, even an empty one, means "format". The
        // sql is XML-escaped before it goes inside TEXT.
        sb.append("<QP5_COMMAND>").append("<COMMAND>").append(options != null ? "format" : "parseinfo").append("</COMMAND>").append("<LANGUAGE>").append(dbType.name()).append(
            "</LANGUAGE>").append("<TEXT>").append(StringEscapeUtils.escapeXml(sql)).append("</TEXT>");
        if (options == null) {
            // Only parseinfo commands carry the version (32) and the flags.
            sb.append("<PARSEINFO_VERSION>").append(32).append("</PARSEINFO_VERSION>").append("<PARSEINFO_FLAGS>").append(PARSE_INFO).append("</PARSEINFO_FLAGS>");
        } else if (!options.isEmpty()) {
            appendOptions(sb, options);
        }
        sb.append("</QP5_COMMAND>\n");
        return sb.toString();
    }

    /**
     * Attached the given SQL format options as the format options attributes to be used by QP5
     *
     * @param sb      the string buffer to add the options to.
     * @param options the format options to add.
     */
    private static void appendOptions(@NotNull final StringBuilder sb, @NotNull final Map<String, String> options) {
        sb.append("<FORMATTER_OPTIONS>");
        for (Map.Entry<String, String> entry : options.entrySet()) {
            // Values are escaped, but keys are used as element names as given, so each key must be
            // a valid XML name.
            sb.append("<").append(entry.getKey()).append(">").append(StringEscapeUtils.escapeXml(entry.getValue())).append("</").append(entry.getKey()).append(">");
        }
        sb.append("</FORMATTER_OPTIONS>");
    }
}
