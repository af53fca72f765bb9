/*
 * Wraps a StAX writer from the default XMLOutputFactory and forwards every call, adding
 * newline-and-indent text only around start tags, empty elements, end tags and comments. Two
 * fields carry the layout between calls: depth counts open start elements, and hadChildElement
 * says whether the element now closing got any child line. A start tag gets a line break only when
 * nested, and an end tag only when that flag is set, which keeps text-only elements on one line.
 * Every start must be paired with an end for depth to stay right.
 */
package com.raldaro.wcf.datasupport.util;

import java.io.OutputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;

/**
 * An XMLStreamWriter that writes UTF-8 to a stream and, when asked to indent, puts each element
 * on a line of its own, indented by its depth; an element that holds only text stays on one line.
 */
public class FormattingXMLWriter implements XMLStreamWriter {
    /**
     * Added once per nesting level, so at depth 2 a line starts with a newline and four spaces.
     */
    private static final String INDENT = "  ";

    private final XMLStreamWriter writer;
    private final boolean indent;
    /**
     * Start elements written and not yet ended; also the indent level of the next tag.
     */
    private int depth;
    /**
     * Cleared by each new start, empty element or comment, set after child lines; writeEndElement
     * reads it to choose a line break.
     */
    private boolean hadChildElement;

    public FormattingXMLWriter(@NotNull final OutputStream os, final boolean indent) throws XMLStreamException {
        this.writer = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
        this.indent = indent;
    }

    /**
     * The break is written as character data through the inner writer, so it becomes part of the
     * document; with indenting off nothing is written.
     */
    private void newLine(final int level) throws XMLStreamException {
        if (indent) {
            StringBuilder sb = new StringBuilder("\n");
            for (int i = 0; i < level; i++) {
                sb.append(INDENT);
            }
            writer.writeCharacters(sb.toString());
        }
    }

    private void beforeStart() throws XMLStreamException {
        // The root element, at depth 0, gets no leading newline, so the output does not begin with
        // an empty line.
        if (depth > 0) {
            newLine(depth);
        }
        hadChildElement = false;
    }

    public void writeStartElement(String localName) throws XMLStreamException {
        beforeStart();
        writer.writeStartElement(localName);
        // Raised after the tag, so children are indented one level deeper than this start tag.
        depth++;
    }

    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        beforeStart();
        writer.writeStartElement(namespaceURI, localName);
        depth++;
    }

    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        beforeStart();
        writer.writeStartElement(prefix, localName, namespaceURI);
        depth++;
    }

    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        beforeStart();
        writer.writeEmptyElement(namespaceURI, localName);
        // An empty element closes at once and counts as a child line, while depth stays the same.
        hadChildElement = true;
    }

    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        beforeStart();
        writer.writeEmptyElement(prefix, localName, namespaceURI);
        hadChildElement = true;
    }

    public void writeEmptyElement(String localName) throws XMLStreamException {
        beforeStart();
        writer.writeEmptyElement(localName);
        hadChildElement = true;
    }

    public void writeEndElement() throws XMLStreamException {
        // Lowered first so the end tag lines up with its start tag. Example: inside a and b, depth
        // is 2; ending b sets it to 1, and a b with children gets a newline and one indent.
        depth--;
        if (hadChildElement) {
            newLine(depth);
        }
        writer.writeEndElement();
        // The closed element is a child of its parent, so the parent's end tag goes on its own
        // line.
        hadChildElement = true;
    }

    public void writeEndDocument() throws XMLStreamException {
        writer.writeEndDocument();
    }

    public void close() throws XMLStreamException {
        writer.close();
    }

    public void flush() throws XMLStreamException {
        writer.flush();
    }

    public void writeAttribute(String localName, String value) throws XMLStreamException {
        writer.writeAttribute(localName, value);
    }

    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
        writer.writeAttribute(prefix, namespaceURI, localName, value);
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        writer.writeAttribute(namespaceURI, localName, value);
    }

    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        writer.writeNamespace(prefix, namespaceURI);
    }

    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        writer.writeDefaultNamespace(namespaceURI);
    }

    public void writeComment(String data) throws XMLStreamException {
        // Comments are laid out like empty elements, on their own indented line.
        beforeStart();
        writer.writeComment(data);
        hadChildElement = true;
    }

    public void writeProcessingInstruction(String target) throws XMLStreamException {
        writer.writeProcessingInstruction(target);
    }

    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        writer.writeProcessingInstruction(target, data);
    }

    public void writeCData(String data) throws XMLStreamException {
        writer.writeCData(data);
    }

    public void writeDTD(String dtd) throws XMLStreamException {
        writer.writeDTD(dtd);
    }

    public void writeEntityRef(String name) throws XMLStreamException {
        writer.writeEntityRef(name);
    }

    public void writeStartDocument() throws XMLStreamException {
        writer.writeStartDocument();
    }

    public void writeStartDocument(String version) throws XMLStreamException {
        writer.writeStartDocument(version);
    }

    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        writer.writeStartDocument(encoding, version);
    }

    public void writeCharacters(String text) throws XMLStreamException {
        // Text passes through with no layout and leaves hadChildElement alone, so a text-only
        // element keeps its end tag on the same line.
        writer.writeCharacters(text);
    }

    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        writer.writeCharacters(text, start, len);
    }

    public String getPrefix(String uri) throws XMLStreamException {
        return writer.getPrefix(uri);
    }

    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        writer.setPrefix(prefix, uri);
    }

    public void setDefaultNamespace(String uri) throws XMLStreamException {
        writer.setDefaultNamespace(uri);
    }

    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        writer.setNamespaceContext(context);
    }

    public NamespaceContext getNamespaceContext() {
        return writer.getNamespaceContext();
    }

    public Object getProperty(String name) {
        return writer.getProperty(name);
    }
}
