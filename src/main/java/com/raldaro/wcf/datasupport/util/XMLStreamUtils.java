package com.raldaro.wcf.datasupport.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.logging.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XML Stream Utility methods
 */
public class XMLStreamUtils {

    public static final String ENCODING = "UTF-8";

    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    /**
     * One factory, configured once in the static block below, creates every reader here, so a
     * property change there affects all callers.
     */
    private static final XMLInputFactory INPUT_FACTORY = XMLInputFactory.newInstance();

    static {
        // DTD processing is disabled; adjacent character data is coalesced.
        INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        // Callers can therefore take an element's text from a single CHARACTERS event.
        INPUT_FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    }

    private XMLStreamUtils() {
        // Not instantiable
    }

    /**
     * Create an XMLStreamReader from an InputStream
     *
     * @param is InputStream to read from
     * @return XMLStreamReader
     */
    public static XMLStreamReader createXMLStreamReader(@NotNull final InputStream is) throws XMLStreamException {
        // Bytes are decoded with ENCODING; a Reader source takes the overload below, whose
        // characters are already decoded.
        return INPUT_FACTORY.createXMLStreamReader(is, ENCODING);
    }

    /**
     * Create an XMLStreamReader from a Reader
     *
     * @param reader Reader to read from
     * @return XMLStreamReader
     */
    public static XMLStreamReader createXMLStreamReader(@NotNull final Reader reader) throws XMLStreamException {
        return INPUT_FACTORY.createXMLStreamReader(reader);
    }

    /**
     * Create an XMLStreamWriter from an OutputStream
     *
     * @param os OutputStream to write to
     * @return XMLStreamWriter
     */
    public static XMLStreamWriter createXMLStreamWriter(@NotNull final OutputStream os) throws XMLStreamException {
        return createXMLStreamWriter( os, false );
    }

    /**
     * Create an XMLStreamWriter from an OutputStream
     *
     * @param os OutputStream to write to
     * @param indent When true the output is indented
     * @return XMLStreamWriter
     */
    public static XMLStreamWriter createXMLStreamWriter(@NotNull final OutputStream os, final boolean indent) throws XMLStreamException {
        return new FormattingXMLWriter( os, indent );
    }

    /**
     * Close resource that consumes exceptions.
     *
     * @param sr XMLStreamReader to close
     */
    public static void closeQuietly(@Nullable XMLStreamReader sr) {
        // Null is accepted so this can run in a finally block even when creation failed. Closing
        // the reader does not close the underlying stream or Reader; the caller still owns it.
        if (sr != null) {
            try {
                sr.close();
            }
            catch (XMLStreamException e) {
                // Do nothing...
            }
        }
    }

    /**
     * Log a warning message including the line and column for the current location
     *
     * @param log Log object to log warnings to
     * @param sr XMLStreamReader for the warning
     * @param resource Source resource for warning, typically file name or path
     * @param message Warning message
     */
    public static void logWarning(@NotNull Log log, @NotNull XMLStreamReader sr, @NotNull String resource, @NotNull String message) {
        // StAX reports -1 for a line or column it cannot track, so the message may show -1.
        Location l = sr.getLocation();
        log.warn(message + ", resource: " + resource + ", line: " + l.getLineNumber() + ", column: " + l.getColumnNumber());
    }
}
