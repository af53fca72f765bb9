package com.raldaro.forge.ui.core.serializers;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;

/**
 * The indenting XML writer of the forge serializers: the same writer as the WCF one.
 */
public class FormattingXMLWriter extends com.raldaro.wcf.datasupport.util.FormattingXMLWriter {

    public FormattingXMLWriter(@NotNull OutputStream os, boolean indent) throws XMLStreamException {
        super(os, indent);
    }
}
