package com.raldaro.wcf.core.servlets;

import com.raldaro.wcf.core.util.ServletUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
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

/**
 * Support class for downloads.
 * <p>
 * The request parameter "name" identifies a parameters file in the temporary directory.
 * That file describes the file to download (its location, name and content type), so the
 * raw location of the file is not part of the request.
 */
public class FileServlet extends HttpServlet {

    private static final Log LOG = LogFactory.getLog(FileServlet.class);

    /**
     * The property key to use to resolve the temporary directory.
     */
    private static final String TEMP_DIR_PROPERTY = "java.io.tmpdir";

    private static final int BUFFER_SIZE = 100000;

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        final String paramFileName = request.getParameter("name");

        // getParameters has already sent the error response when it returns null, so this method
        // only has to stop.
        final Parameters params = getParameters(paramFileName, response);
        if (params == null) {
            return;
        }

        // verify the file exists
        File file = new File(params.filePath);
        if (!file.exists()) {
            // send an error to the user
            LOG.error("File \"" + params.filePath + "\" to download does not exist. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // rename the file if "deleteOnComplete" is used
        boolean deleteOnComplete = params.deleteOnComplete;
        if (params.deleteOnComplete) {
            // The file is moved aside before it is served. A repeated request with the same
            // parameters file then fails the existence check above instead of serving the file
            // again. If the rename succeeds, the rest of the method works on the "_tmp" path.
            File tmp = new File(params.filePath + "_tmp");
            if (!file.renameTo(tmp)) {
                LOG.warn("Unable to move file, will not delete on complete as requested. Id=" + paramFileName);
                deleteOnComplete = false;
            } else {
                file = tmp;
            }
        }

        // open an input stream to the file which will be served back
        final FileInputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOG.error("File \"" + file.getAbsolutePath() + "\" to download does " +
                    "not exist on read attempt. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // set the file content length
        long fileLength = file.length();

        // verify the size of the file can be supported
        if (fileLength > Integer.MAX_VALUE) {
            IOUtils.closeQuietly(is);
            LOG.error("File \"" + params.filePath + "\" to download exceeds maximum size. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // set information in the response
        response.setContentLength((int) fileLength);
        response.setContentType(params.contentType);

        // tell the browser to prompt the user to save the file instead of trying to open the file in a browser window
        // (unless openNewWindow is set)
        if (!params.openNewWindow) {
            // fileName cannot be null here, because getParameters requires it whenever
            // openNewWindow is false.
            response.setHeader("Content-disposition", "attachment; filename=" + params.fileName);
        }

        // allow the browser to cache files, unless the file is deleted after the download
        if (!params.deleteOnComplete) {
            // Cache headers are only sent for files that stay on disk. A deleted file could not be
            // served again on revalidation.
            response.setDateHeader("Last-Modified", file.lastModified());
            ServletUtils.keepInCache(response);
        }

        // get an output stream to write to file data to.
        ServletOutputStream os = null;
        try {
            os = response.getOutputStream();

            // write data to the output stream.
            final byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // read returns -1 at end of file and may fill less than the whole buffer, so only the
            // first length bytes are written.
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }

            // flush the outputstream
            os.flush();
        } catch (IOException e) {
            LOG.error("Error processing download. Id=" + paramFileName, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Returning here skips both deletions below, so after a failed transfer the downloaded
            // file and the parameters file stay on disk.
            return;
        } finally {
            // clean up streams
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }

        // delete the file if the deleteOnComplete flag was set
        if (deleteOnComplete && !file.delete()) {
            LOG.warn("Error deleting downloaded file. Id=" + paramFileName);
        }

        // delete the parameters file
        if (!params.paramFile.delete()) {
            LOG.warn("Error deleting parameters file. Id=" + paramFileName);
        }
    }

    /**
     * Returns the parameters related to the request.
     *
     * @param paramFileName the name of the file containing the user's request parameters
     * @param response the servlet's response
     *
     * @return the Parameters object containing all the parameters, or null if they could not be read
     *
     * @throws IOException if an I/O problem occurs while sending an error
     */
    @Nullable
    private static Parameters getParameters(final String paramFileName,
                                            final HttpServletResponse response) throws IOException {
        // the parameters file must lie directly in the temporary directory
        if (paramFileName != null && !new File(paramFileName).getName().equals(paramFileName)) {
            // Any name with a directory part is refused, for example "../x" or "a/b", whose
            // getName() is "x" or "b". Only a bare file name inside the temporary directory is
            // accepted.
            LOG.error("Download failed because of an invalid parameters file name. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        final String tempDir = System.getProperty(TEMP_DIR_PROPERTY);
        if (tempDir == null) {
            LOG.error("Download failed because temporary directory not found. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }

        final Properties properties = new Properties();
        final File paramFile = new File(tempDir + File.separatorChar + paramFileName);
        Reader reader = null;
        try {
            reader = new FileReader(paramFile);
            // FileReader decodes with the platform default charset, so non-ASCII values depend on
            // the server's default encoding.
            properties.load(reader);
        } catch (IOException e) {
            LOG.error("Error reading download parameters. Id=" + paramFileName, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        } finally {
            IOUtils.closeQuietly(reader);
        }

        // decode the parameters from the properties
        final boolean deleteOnComplete = Boolean.valueOf(properties.getProperty("deleteOnComplete"));
        final boolean openNewWindow = Boolean.valueOf(properties.getProperty("openNewWindow"));
        String fileName = properties.getProperty("fileName");
        // fileName is only needed for the attachment header, so it may be absent when the file
        // opens in a new window.
        if (!openNewWindow && fileName == null) {
            LOG.error("Error with download parameters. \"fileName\" is missing. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
        final String filePath = properties.getProperty("file");
        if (filePath == null) {
            LOG.error("Error with download parameters. \"file\" is missing. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
        final String contentType = properties.getProperty("contentType");
        if (contentType == null) {
            LOG.error("Error with download parameters. \"contentType\" is missing. Id=" + paramFileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
        return new Parameters(paramFile, fileName, filePath, contentType, deleteOnComplete, openNewWindow);
    }

    /**
     * The parameters for a given file download request.
     */
    private static class Parameters {

        private final File paramFile;
        private final String fileName;
        private final String filePath;
        private final String contentType;
        private final boolean deleteOnComplete;
        private final boolean openNewWindow;

        /**
         * fileName is null only when openNewWindow is true. The other references and strings are
         * always non-null, as checked in getParameters.
         */
        private Parameters(@NotNull final File paramFile, @Nullable final String fileName,
                           @NotNull final String filePath, @NotNull final String contentType,
                           final boolean deleteOnComplete, final boolean openNewWindow) {
            this.paramFile = paramFile;
            this.fileName = fileName;
            this.filePath = filePath;
            this.contentType = contentType;
            this.deleteOnComplete = deleteOnComplete;
            this.openNewWindow = openNewWindow;
        }
    }

}
