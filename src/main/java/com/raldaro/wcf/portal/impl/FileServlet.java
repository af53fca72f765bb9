/*
 * Serves a file that is described by a properties file in the JVM temporary directory; the
 * request's name parameter gives that properties file's name. getParameters reads and checks the
 * properties into a Parameters holder. doGet then streams the described file with headers built
 * from those values. When deleteOnComplete is set, the file is first renamed aside and is deleted
 * after a full transfer. The parameters file is deleted after every completed transfer. Setup
 * failures are logged and answered with status 500, while a dropped client connection is only
 * logged.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.util.ServletUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.SocketException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileServlet extends HttpServlet {

    private static final Log LOG = LogFactory.getLog(FileServlet.class);
    private static final String TEMP_DIR_PROPERTY = "java.io.tmpdir";
    /**
     * Copy buffer size in bytes.
     */
    private static final int BUFFER_SIZE = 100000;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final String paramFileName = request.getParameter("name");

        // Null means getParameters has already sent the error response.
        final Parameters p = getParameters(paramFileName, response);
        if (p == null)
            return;

        File file = new File(p.filePath);
        if (!file.exists()) {
            LOG.error("File \"" + p.filePath + "\" to download does not exist. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        boolean deleteOnComplete = p.deleteOnComplete;
        // After the rename, the original path no longer exists, so a repeated request with the
        // same parameters fails the existence check above. If the rename fails, the file is served
        // from its place and kept.
        if (p.deleteOnComplete) {
            final File tmp = new File(p.filePath + "_tmp");
            if (!file.renameTo(tmp)) {
                LOG.warn("Unable to move file, will not delete on complete as requested. Id=" + paramFileName);
                deleteOnComplete = false;
            } else {
                file = tmp;
            }
        }

        final FileInputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOG.error("File \"" + file.getAbsolutePath() + "\" to download does " +
                    "not exist on read attempt. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // setContentLength takes an int, so files larger than Integer.MAX_VALUE bytes are refused.
        // The stream opened above is closed first.
        long fileLength = file.length();
        if(fileLength > Integer.MAX_VALUE) {
            LOG.error("File \"" + p.filePath + "\" to download exceeds maximum size. Id=" + paramFileName);
            IOUtils.closeQuietly(is);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        response.setContentLength((int) fileLength);
        response.setContentType(p.contentType);

        // Attachment asks the browser to download the file, inline to display it. The file name is
        // inserted without quotes.
        if (p.openAsAttachment) {
            response.setHeader("Content-Disposition", "attachment; filename=" + p.fileName);
        } else {
            response.setHeader("Content-Disposition", "inline; filename=" + p.fileName);
        }

        // This tests the requested flag rather than the local one, so a file that could not be
        // moved is still sent without the caching headers.
        if (!p.deleteOnComplete) {
            response.setDateHeader("Last-Modified", file.lastModified());
            ServletUtils.keepInCache(response);
        }

        ServletOutputStream os = null;
        try {
            os = response.getOutputStream();
            final byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
        } catch (SocketException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Download aborted. Id=" + paramFileName, e);
            } else {
                LOG.info("Download aborted. Id=" + paramFileName + " Msg: " + e.getMessage());
            }
            return;
        } catch (IOException e) {
            LOG.error("Error processing download. Id=" + paramFileName, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }

        // Reached only after the whole file has been copied and flushed.
        if (deleteOnComplete && !file.delete()) {
            LOG.warn("Error deleting downloaded file. Id=" + paramFileName);
        }

        //clean up parameters file
        if (!p.paramFile.delete()) {
            LOG.warn("Error deleting parameters file. Id=" + paramFileName);
        }
    }

    @Nullable
    private static Parameters getParameters(String paramFileName, HttpServletResponse response) throws IOException {
        final String tempDir = System.getProperty(TEMP_DIR_PROPERTY);
        if (tempDir == null) {
            LOG.error("Download failed because temporary directory not found. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        // the id must name a file directly inside the temporary directory
        if (paramFileName != null && !new File(paramFileName).getName().equals(paramFileName)) {
            LOG.error("Invalid download parameters id. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        final Properties properties = new Properties();
        final File paramFile = new File(tempDir + File.separatorChar + paramFileName);
        Reader reader = null;
        try {
            reader = new FileReader(paramFile);
            properties.load(reader);
        } catch (IOException e) {
            LOG.error("Error reading download parameters. Id=" + paramFileName, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        } finally {
            IOUtils.closeQuietly(reader);
        }

        // Boolean.valueOf gives true only for "true", ignoring case. A missing or any other value
        // gives false.
        final boolean deleteOnComplete = Boolean.valueOf(properties.getProperty("deleteOnComplete"));
        final boolean openNewWindow = (Boolean.valueOf(properties.getProperty("openNewWindow")));
        final boolean openSameWindow = (Boolean.valueOf(properties.getProperty("openSameWindow")));
        // Either window option means the file is shown inline. Only when neither is set is it sent
        // as an attachment.
        final boolean openAsAttachment = !openNewWindow && !openSameWindow;

        final String fileName;
        fileName = properties.getProperty("fileName");
        // A file name is required only for attachments. An inline response may have a null name,
        // which then appears as the text "null" in the header.
        if (openAsAttachment && fileName == null) {
            LOG.error("Error with download parameters. \"fileName\" is missing. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        final String filePath;
        // The file path is used as given, relative to the working directory when it is not
        // absolute.
        filePath = properties.getProperty("file");
        if (filePath == null) {
            LOG.error("Error with download parameters. \"file\" is missing. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        final String contentType;
        contentType = properties.getProperty("contentType");
        if (contentType == null) {
            LOG.error("Error with download parameters. \"contentType\" is missing. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        return new Parameters(paramFile, fileName, filePath, contentType, deleteOnComplete, openAsAttachment);
    }

    /**
     * Holds the checked contents of one parameters file, together with that file itself so doGet
     * can delete it after the transfer.
     */
    private static class Parameters {

        private final File paramFile;
        private final String fileName;
        private final String filePath;
        private final String contentType;
        private final boolean deleteOnComplete;
        private final boolean openAsAttachment;

        private Parameters(@NotNull File paramFile,
                           @Nullable String fileName,
                           @NotNull String filePath,
                           @NotNull String contentType,
                           boolean deleteOnComplete,
                           boolean openAsAttachment) {
            this.paramFile = paramFile;
            this.fileName = fileName;
            this.filePath = filePath;
            this.contentType = contentType;
            this.deleteOnComplete = deleteOnComplete;
            this.openAsAttachment = openAsAttachment;
        }
    }
}
