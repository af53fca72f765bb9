/*
 * Creates StAX readers from one shared XMLInputFactory that has DTD support turned off, closes
 * readers while ignoring errors, and logs warnings tagged with a reader's current line and column.
 */
package com.raldaro.wcf.core.util;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XMLStreamUtils {
    public static final String ENCODING = "UTF-8";

    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    /**
     * Built once in the static block and shared by every reader these methods create.
     */
    private static final XMLInputFactory INPUT_FACTORY;

    static {
        INPUT_FACTORY = XMLInputFactory.newInstance();
        INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE); 
    }

    private XMLStreamUtils() {
        
    }

    /**
     * Passes ENCODING to the parser as the stream's character encoding.
     */
    public static XMLStreamReader createXMLStreamReader(@NotNull InputStream is) throws XMLStreamException {
        return INPUT_FACTORY.createXMLStreamReader(is, ENCODING);        
    }

    /**
     * A Reader already supplies characters, so no encoding is passed.
     */
    public static XMLStreamReader createXMLStreamReader(@NotNull Reader reader) throws XMLStreamException {
        return INPUT_FACTORY.createXMLStreamReader(reader);
    }

    public static void closeQuietly(@Nullable XMLStreamReader sr) {
        if (sr != null) {
            try {
                sr.close();
            } catch (XMLStreamException e) {
                // ignored
            }
        }
    }

    public static void logWarning(@NotNull Log log, @NotNull XMLStreamReader sr, @NotNull String resource,
                                  @NotNull String message) {
        // Reports where the reader is now, so the call should come at the point of the problem.
        Location l = sr.getLocation();
        log.warn(message + ", resource: " + resource +
                ", line: " + l.getLineNumber() + ", column: " + l.getColumnNumber());
    }

}
