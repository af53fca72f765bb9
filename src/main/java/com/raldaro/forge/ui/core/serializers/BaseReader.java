/*
 * Gives object readers shared StAX support. A single factory, configured with DTD support off and
 * text coalescing on, builds readers for UTF-8 input. Subclasses keep the resource name and reader
 * and call the check methods to assert the expected event before parsing. A mismatch throws an
 * XMLStreamException whose message addLocation extends with the resource name, line and column.
 * eventName turns event codes into readable words for those messages.
 */
package com.raldaro.forge.ui.core.serializers;

import java.io.InputStream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for object readers.
 */
public class BaseReader {
    public static final String ENCODING = "UTF-8";
    /**
     * Shared by every reader instance and configured once in the static block, which runs after
     * this initializer and before any createXMLStreamReader call.
     */
    private static final XMLInputFactory INPUT_FACTORY = XMLInputFactory.newInstance();

    protected final String resourceName;
    protected final XMLStreamReader reader;

    static {
        // Coalescing delivers adjacent text and CDATA sections as one event, so a string the
        // writer split across several CDATA sections reads back as one text event.
        INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        INPUT_FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    }

    public BaseReader(@NotNull final String resourceName, @NotNull final XMLStreamReader reader) {
        this.resourceName = resourceName;
        this.reader = reader;
    }

    /**
     * The encoding is passed explicitly, so input is decoded as UTF-8.
     */
    public static XMLStreamReader createXMLStreamReader(@NotNull final InputStream is)
            throws XMLStreamException {
        return INPUT_FACTORY.createXMLStreamReader(is, ENCODING);
    }

    /**
     * event is the value the caller got from next or nextTag; the reader must still sit on that
     * event, because names are read from the reader itself.
     */
    protected void checkStartElement(final int event, @NotNull final String expectedName)
            throws XMLStreamException {
        if (event != XMLEvent.START_ELEMENT) {
            throw new XMLStreamException(addLocation("Expecting start element for " + expectedName + " but found " +
                    eventName(event) +
                    (this.reader.hasName() ? " for " + this.reader.getLocalName() : "")));
        }
        // Only the local name is compared, so the element's namespace is not checked.
        final String localName = this.reader.getLocalName();
        if (!expectedName.equals(localName)) {
            throw new XMLStreamException(addLocation("Expecting start element for " + expectedName +
                    " but found start element for " + localName));
        }
    }

    protected void checkEndElement(final int event, @NotNull final String expectedName)
            throws XMLStreamException {
        if (event != XMLEvent.END_ELEMENT) {
            throw new XMLStreamException(addLocation("Expecting end element for " + expectedName + " but found " +
                    eventName(event) +
                    (this.reader.hasName() ? " for " + this.reader.getLocalName() : "")));
        }
        final String localName = this.reader.getLocalName();
        if (!expectedName.equals(localName)) {
            throw new XMLStreamException(addLocation("Expecting end element for " + expectedName +
                    " but found end element for " + localName));
        }
    }

    /**
     * Unlike the element checks, this method advances the reader itself and leaves it on the text
     * event. An empty element such as an empty value element yields an end element here and is
     * rejected.
     */
    protected void checkCharacters()
            throws XMLStreamException {
        final int event = this.reader.next();
        if ((event != XMLEvent.CHARACTERS) && (event != XMLEvent.CDATA)) {
            throw new XMLStreamException(addLocation("Expecting text content but found " + eventName(event) +
                    (this.reader.hasName() ? " for " + this.reader.getLocalName() : "")));
        }
    }

    /**
     * Add line and resource information to exception.
     *
     * @param msg the message in exception
     * @return the new message with location information
     */
    @NotNull
    public String addLocation(@NotNull final String msg) {
        // The location is the reader's current position, giving messages such as "msg at name[3,
        // 14]".
        final Location location = this.reader.getLocation();
        final StringBuilder sb = new StringBuilder(80);
        sb.append(msg)
                .append(" at ")
                .append(this.resourceName)
                .append('[')
                .append(location.getLineNumber())
                .append(", ")
                .append(location.getColumnNumber())
                .append(']');
        return sb.toString();
    }

    /**
     * Any code not listed, including a negative value, maps to "unknown".
     */
    @NotNull
    protected static String eventName(final int event) {
        switch (event) {
            case XMLEvent.START_ELEMENT:
                return "start element";
            case XMLEvent.END_ELEMENT:
                return "end element";
            case XMLEvent.PROCESSING_INSTRUCTION:
                return "processing instruction";
            case XMLEvent.CHARACTERS:
                return "characters";
            case XMLEvent.COMMENT:
                return "comment";
            case XMLEvent.SPACE:
                return "space";
            case XMLEvent.START_DOCUMENT:
                return "start document";
            case XMLEvent.END_DOCUMENT:
                return "end document";
            case XMLEvent.ENTITY_REFERENCE:
                return "entity reference";
            case XMLEvent.ATTRIBUTE:
                return "attribute";
            case XMLEvent.DTD:
                return "DTD";
            case XMLEvent.CDATA:
                return "CDATA";
            case XMLEvent.NAMESPACE:
                return "namespace";
            case XMLEvent.NOTATION_DECLARATION:
                return "notation declaration";
            case XMLEvent.ENTITY_DECLARATION:
                return "entity declaration";
        }
        return "unknown";
    }
}
