package com.raldaro.wcf.datasupport.wcfdo;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements the base for all marshallers.
 */

public class BaseMarshaller
{
    /**
     * This verifies that an event is a start element and has the required name.
     *
     * @param reader
     *            the <code>XMLStreamReader</code> which was used
     * @param event
     *            the event type
     * @param expectedName
     *            the name that is expected
     *
     * @throws XMLStreamException
     *             if the event does not have the expected properties
     */

    protected static void checkStartElement(@NotNull final XMLStreamReader reader,
                                            final int event,
                                            @NotNull final String expectedName)
        throws XMLStreamException
    {
        // The event is one the caller has already read; this check does not advance the reader.
        // Only the local name is compared, so an element with the expected name passes in any
        // namespace.
        if (event != XMLStreamConstants.START_ELEMENT)
        {
            // getLocalName is called only when hasName is true, that is on start or end elements.
            // On other events StAX throws IllegalStateException.
            throw new XMLStreamException(addLocation("Expecting start element for " +
                                                     expectedName +
                                                     " but found " +
                                                     eventName(event) +
                                                     (reader.hasName() ? " for " + reader.getLocalName() : ""),
                                                     reader));
        }

        // Reached only on START_ELEMENT, so getLocalName is valid here.
        final String localName = reader.getLocalName();
        if (!expectedName.equals(localName))
        {
            throw new XMLStreamException(addLocation("Expecting start element for " +
                                                     expectedName +
                                                     " but found start element for " +
                                                     localName,
                                                     reader));
        }
    }

    /**
     * This verifies that an event is an end element and has the required name.
     *
     * @param reader
     *            the <code>XMLStreamReader</code> which was used
     * @param event
     *            the event type
     * @param expectedName
     *            the name that is expected
     *
     * @throws XMLStreamException
     *             if the event does not have the expected properties
     */

    protected static void checkEndElement(@NotNull final XMLStreamReader reader,
                                          final int event,
                                          @NotNull final String expectedName)
        throws XMLStreamException
    {
        // Like checkStartElement, this reads no further events and ignores the namespace.
        if (event != XMLStreamConstants.END_ELEMENT)
        {
            throw new XMLStreamException(addLocation("Expecting end element for " +
                                                     expectedName +
                                                     " but found " +
                                                     eventName(event) +
                                                     (reader.hasName() ? " for " + reader.getLocalName() : ""),
                                                     reader));
        }

        final String localName = reader.getLocalName();
        if (!expectedName.equals(localName))
        {
            throw new XMLStreamException(addLocation("Expecting end element for " +
                                                     expectedName +
                                                     " but found end element for " +
                                                     localName,
                                                     reader));
        }
    }

    /**
     * This verifies that the next event is characters.
     *
     * @param reader
     *            the <code>XMLStreamReader</code> which was used
     *
     * @throws XMLStreamException
     *             if the event does not have the expected properties
     */

    protected static void checkCharacters(@NotNull final XMLStreamReader reader)
        throws XMLStreamException
    {
        // Unlike the element checks, this consumes one event itself. CDATA is accepted as text. A
        // SPACE event, a comment, or the end element of an empty element such as <x/> fails.
        final int event = reader.next();
        if (event != XMLStreamConstants.CHARACTERS && event != XMLStreamConstants.CDATA)
        {
            throw new XMLStreamException(addLocation("Expecting text content but found " +
                                                     eventName(event) +
                                                     (reader.hasName() ? " for " + reader.getLocalName() : ""),
                                                     reader));
        }
    }


    /**
     * This generates an indication of where the specified reader is in the file.
     *
     * @param msg
     *            the message
     * @param reader
     *            the stream that was being read
     *
     * @return the message
     */

    @NotNull
    public static String addLocation(@NotNull final String msg, @NotNull final XMLStreamReader reader)
    {
        return addLocation(msg, reader, null);
    }

    /**
     * This generates an indication of where the specified reader is in the file.
     *
     * @param msg
     *            the message
     * @param reader
     *            the stream that was being read
     * @param resourceName
     *            the name of the resource being read (e.g. the file name, if available)
     *
     * @return the message
     */

    @NotNull
    public static String addLocation(@NotNull final String msg,
                                     @NotNull final XMLStreamReader reader,
                                     @Nullable final String resourceName)
    {
        // The location is taken when this is called, so it points at the reader's current event.
        return addLocation(msg, reader.getLocation(), resourceName);
    }

    /**
     * This appends the specified location to the message.
     *
     * @param msg
     *            the message
     * @param location
     *            the location to add
     *
     * @return the message
     */

    @NotNull
    protected static String addLocation(@NotNull final String msg, @NotNull final Location location)
    {
        return addLocation(msg, location, null);
    }

    /**
     * This appends the specified location and resource name to the message.
     *
     * @param msg
     *            the message
     * @param location
     *            the location to add
     * @param resourceName
     *            the name of the resource being read (e.g. the file name, if available)
     *
     * @return the message
     */

    @NotNull
    protected static String addLocation(@NotNull final String msg,
                                        @NotNull final Location location,
                                        @Nullable final String resourceName)
    {
        // The result looks like "msg at data.xml[12, 5]", or "msg at [12, 5]" when there is no
        // resource name. StAX reports -1 for a line or column it does not know.
        final StringBuilder sb = new StringBuilder(80);

        sb.append(msg).append(" at ");

        if (resourceName != null)
        {
            sb.append(resourceName);
        }

        sb.append('[')
            .append(location.getLineNumber())
            .append(", ")
            .append(location.getColumnNumber())
            .append(']');

        return sb.toString();
    }

    /**
     * This generates a human-readable name for the event type.
     *
     * @param event
     *            the event type
     *
     * @return the human-readable name
     */

    @NotNull
    protected static String eventName(final int event)
    {
        // Event codes outside the listed XMLStreamConstants give "unknown" instead of an
        // exception, so the error messages above can always be built.
        switch(event)
        {
            case XMLStreamConstants.START_ELEMENT:
                return "start element";
            case XMLStreamConstants.END_ELEMENT:
                return "end element";
            case XMLStreamConstants.PROCESSING_INSTRUCTION:
                return "processing instruction";
            case XMLStreamConstants.CHARACTERS:
                return "characters";
            case XMLStreamConstants.COMMENT:
                return "comment";
            case XMLStreamConstants.SPACE:
                return "space";
            case XMLStreamConstants.START_DOCUMENT:
                return "start document";
            case XMLStreamConstants.END_DOCUMENT:
                return "end document";
            case XMLStreamConstants.ENTITY_REFERENCE:
                return "entity reference";
            case XMLStreamConstants.ATTRIBUTE:
                return "attribute";
            case XMLStreamConstants.DTD:
                return "DTD";
            case XMLStreamConstants.CDATA:
                return "CDATA";
            case XMLStreamConstants.NAMESPACE:
                return "namespace";
            case XMLStreamConstants.NOTATION_DECLARATION:
                return "notation declaration";
            case XMLStreamConstants.ENTITY_DECLARATION:
                return "entity declaration";
            default:
                return "unknown";
        }
    }
}
