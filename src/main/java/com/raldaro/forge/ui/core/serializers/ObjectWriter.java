/*
 * Writes one data object as a complete XML document. The top-level object is written with a null
 * context type, so it carries its type attribute and declares the default namespace. The document
 * is ended after the object, and the writer is closed in the finally block, even when writing
 * fails.
 */
package com.raldaro.forge.ui.core.serializers;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Structure;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;

/**
 * Class that is used to write a data object.
 */
public class ObjectWriter
        extends BaseObjectWriter {
    private ObjectWriter(@NotNull final Namespace namespace, @NotNull final XMLStreamWriter writer) {
        super(namespace, writer);
    }

    public static void write(@NotNull final Namespace namespace, @NotNull final OutputStream os,
                             @NotNull final Structure object)
            throws XMLStreamException {
        final XMLStreamWriter writer = new FormattingXMLWriter(os, true);
        try {
            writer.writeStartDocument(ENCODING, "1.0");
            new ObjectWriter(namespace, writer).writeObject(object, null, true);
            writer.writeEndDocument();
        } finally {
            writer.close();
        }
    }
}
