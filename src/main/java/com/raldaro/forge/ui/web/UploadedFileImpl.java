/*
 * Wraps a multipart request Part as an UploadedFile whose bytes live in a temporary file owned by
 * this object. The constructor takes the display name from the Content-Disposition filename,
 * falling back to the part's field name. It then copies the part's data to a temp file and deletes
 * the part. Afterwards getInputStream opens a new stream on that temp file on each call, while
 * size and content type are still read from the Part. Callers must call delete when done, since
 * nothing else here removes the temp file.
 */
package com.raldaro.forge.ui.web;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.dragdrop.UploadedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A Servlet API-based implementation of {@link UploadedFile}.
 *
 */
class UploadedFileImpl implements UploadedFile {

    private static final Log LOG = LogFactory.getLog(UploadedFileImpl.class);

    /**
     * Captures the quoted filename, e.g. form-data; name="f"; filename="a.txt" yields a.txt; an
     * empty quoted name does not match, so the field name is used.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]+)\"");

    private final Part part;
    private final String name;
    /**
     * Set by copy during construction, so it is non-null in any instance whose constructor
     * returned normally.
     */
    private File tmpFile;

    /**
     * Create a new UploadedFileImpl
     *
     * @param part the Part implementation representing the uploaded file
     * @throws IOException the part could not be copied to a temporary file
     */
    public UploadedFileImpl(@NotNull Part part) throws IOException {
        this.part = part;
        String header = part.getHeader("Content-Disposition");
        Matcher matcher = FILENAME.matcher(header);
        name = matcher.find() ? matcher.group(1) : part.getName();
        // Runs last so name is already set; an IOException here aborts construction after copy has
        // removed any partial temp file.
        copy();
    }

    @Override
    @NotNull
    public Type getType() {
        return UPLOADED_FILE_TYPE;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        // Still read from the Part, which stays referenced after its storage was deleted in copy.
        return part.getSize();
    }

    @Override
    @NotNull
    public String getContentType() {
        return part.getContentType();
    }

    @Override
    @NotNull
    public InputStream getInputStream() throws IOException {
        // Each call opens an independent stream that the caller must close; it fails once delete
        // has removed the file.
        return new FileInputStream(tmpFile);
    }

    @Override
    public void delete() {
        // A failed deletion is only logged, so delete never throws.
        if (!tmpFile.delete()) {
            LOG.error("Error deleting temp file '" + tmpFile.getAbsolutePath() + "'");
        }
    }

    /**
     * Copy the part data to a temporary file and delete the part
     */
    private void copy() throws IOException {
        try {
            tmpFile = File.createTempFile("UploadedFile", null);
            try (OutputStream outputStream = new FileOutputStream(tmpFile);
                 InputStream partInputStream = part.getInputStream()) {
                IOUtils.copy(partInputStream, outputStream);
            }
            // Reached only after the whole copy succeeded, so a failed copy leaves the part in
            // place.
            part.delete();
        } catch (IOException ie) {
            LOG.error("Error copying temp file '" + (tmpFile != null ? tmpFile.getAbsolutePath() : null) + "'", ie);
            // Tolerates a null tmpFile when createTempFile itself failed; the original exception
            // is then rethrown.
            FileUtils.deleteQuietly(tmpFile);
            throw ie;
        }
    }
}
