/*
 * Launches the external qp5app executable from the directory named by a system property, then
 * wraps the resulting process so callers can talk to it through its standard streams and stop it.
 * The caller owns the returned process and ends it with destroy.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.services.SQLParserService;
import com.raldaro.wcf.services.sqlparser.SQLParserProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class SQLParserServiceImpl implements SQLParserService {
  private static final Log LOG = LogFactory.getLog(SQLParserServiceImpl.class);
  /**
   * Name of the system property that each startProcess call reads to find the executable's
   * directory.
   */
  public static final String BIN_DIR = "wcf.qp5app.bin.dir";

  @NotNull
  public SQLParserProcess startProcess() throws IOException {
    String appdir = System.getProperty(BIN_DIR);
    if (LOG.isDebugEnabled()) {
      LOG.debug(BIN_DIR + "=" + appdir);
    }
    if (appdir == null || appdir.length() == 0) {
      throw new IOException("Bad install directory specified: " + appdir);
    }
    // For example, "/opt/parser" gives "/opt/parser/qp5app", and on Windows ".exe" is appended
    // below.
    String app = appdir + "/qp5app";
    // Lowercasing with the English locale keeps this check independent of the default locale.
    if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
      app += ".exe";
    }
    final Process process = Runtime.getRuntime().exec(new String[]{app});
    return new SQLParserProcessImpl(process);
  }

  public static class SQLParserProcessImpl implements SQLParserProcess {
    private final Process process;

    public SQLParserProcessImpl(@NotNull Process process) {
      this.process = process;
    }

    public boolean isRunning() {
      try {
        // exitValue throws IllegalThreadStateException while the process has not terminated, and
        // that case is read as still running.
        process.exitValue();
        return false;
      } catch (IllegalThreadStateException e) {
        return true;
      }
    }

    @NotNull
    public InputStream getInputStream() {
      // Reading this stream yields what the process writes to its standard output, while
      // getOutputStream feeds its standard input.
      return process.getInputStream();
    }

    @NotNull
    public OutputStream getOutputStream() {
      return process.getOutputStream();
    }

    public void destroy() {
      process.destroy();
    }
  }
}
