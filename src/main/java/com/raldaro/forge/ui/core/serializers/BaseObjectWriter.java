/*
 * Turns data objects into XML through a StAX stream writer. writeObject opens an object element
 * and adds a type attribute when the object's type differs from the type its context expects.
 * writeProperties then sends each property that should be written to writeSetProperty.
 * writeSetProperty hands the value to writeValue, which picks list, map, reference, nested object
 * or native text output, recursing for nested content. Type names are shortened against the
 * namespace and imports map, and one lazily built UTC date formatter is reused for every date.
 */
package com.raldaro.forge.ui.core.serializers;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.util.ColorUtils;
import com.raldaro.forge.ui.core.util.LocaleUtils;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class that is used to write a data object.
 */
public class BaseObjectWriter
        implements ObjectConstants {
    /**
     * Written as the default namespace only on a top-level object or list element, so nested
     * elements inherit it.
     */
    private static final String NAMESPACE_URI = "urn:quest-com:forge-objects-1-0";
    private final Namespace namespace;
    protected final XMLStreamWriter writer;
    /**
     * Passed with the namespace to Type.getRelativeName; this class never assigns it, so it stays
     * null unless other code sets it.
     */
    protected Map<String, Resolvable> imports;
    /**
     * Built on first use by getDateFormat and then reused for every Date this writer formats.
     */
    private DateFormat formatter;

    public BaseObjectWriter(@NotNull final Namespace namespace, @NotNull final XMLStreamWriter writer) {
        this.namespace = namespace;
        this.writer = writer;
    }

    /**
     * type is the type the enclosing context declares, and null for a top-level object, so the
     * top-level element always gets a type attribute. Attributes and the namespace declaration
     * must be written right after the start element, before any child element.
     */
    protected void writeObject(@NotNull final Structure dataObject,
                               @Nullable final Type type, final boolean topLevel)
            throws XMLStreamException {
        this.writer.writeStartElement(OBJECT);

        final Type dataObjectType = dataObject.getType();
        // If we are writing an object with a type, and that type is not the same as the
        // context type, we include the type attribute.
        if (!dataObjectType.equals(type)) {
            // A property declared with one type but holding an object of another type records the
            // actual type's relative name here.
            this.writer.writeAttribute(TYPE, getRelativeName(dataObjectType));
        }
        if (topLevel) {
            this.writer.writeDefaultNamespace(NAMESPACE_URI);
        }

        // A type with no properties produces an empty object element.
        if (dataObjectType.getAllProperties().isEmpty() == false) {
            writeProperties(dataObject);
        }

        this.writer.writeEndElement();
    }

    protected void writeProperties(@NotNull final Structure dataObject)
            throws XMLStreamException {
        final Type type = dataObject.getType();
        for (final Property p : type.getAllProperties()) {
            // Flags are matched by identity with Boolean.TRUE, so a missing or false flag leaves
            // the property eligible. Transient and localized properties are never written.
            if ((p.get("transient") == Boolean.TRUE) || (p.get("localized") == Boolean.TRUE)) {
                continue;
            }
            final Object value = dataObject.get(p);
            // Null values are omitted entirely rather than written as empty elements.
            if (value == null) {
                continue;
            }
            if (!shouldWrite(dataObject, p, value)) {
                continue;
            }
            writeSetProperty(p, value);
        }
    }

    /**
     * A Writable decides through isSet, so a value set explicitly to its default is still written.
     * Any other Structure drops values equal to the property default; for example, a default of 0
     * and a value of 0 writes nothing.
     */
    protected boolean shouldWrite(@NotNull final Structure structure,
                                  @NotNull final Property property, @NotNull final Object value) {
        if (structure instanceof Writable) {
            return ((Writable) structure).isSet(property);
        } else {
            // if the value is the same as the default, we don't need to write it out.
            return !value.equals(property.getDefaultValue());
        }
    }

    /**
     * The reference flag on the property makes writeValue emit a reference string instead of a
     * nested object element.
     */
    protected void writeSetProperty(@NotNull final Property p, @NotNull final Object value)
            throws XMLStreamException {
        final Type valueType = p.getValueType();
        this.writer.writeStartElement(SET);
        this.writer.writeAttribute(PROPERTY, p.getName());
        writeValue(value, valueType, p.get("reference") == Boolean.TRUE);
        this.writer.writeEndElement();
    }

    /**
     * Lists and maps are tested before the reference flag, so a reference-typed list or map writes
     * each element as a reference. A list's items use the first type argument of the declared
     * type, except when the declared type is StandardType.OBJECT, which is passed down unchanged.
     */
    protected void writeValue(@NotNull final Object o, @NotNull final Type type, final boolean reference)
            throws XMLStreamException {
        if (o instanceof List) {
            writeList((List) o,
                    type == StandardType.OBJECT ? type : type.getTypeArguments().get(0).getType(),
                    reference, false);
        } else if (o instanceof Map) {
            writeMap((Map) o, type, reference);
        } else if (reference) {
            if (o instanceof Type) {
                // The "type|" prefix marks a Type value, and it is left out when the declared type
                // is a type-descriptor type that already implies it.
                if (!StandardType.TYPE_DESCRIPTOR.isAssignableFrom(type)) {
                    this.writer.writeCharacters("type|");
                }
                this.writer.writeCharacters(getRelativeName((Type) o));
            } else if (o instanceof Structure) {
                final Structure dataObject = (Structure) o;
                writeReference(type, dataObject);
            } else {
                throw new XMLStreamException("Referenced objects must be data objects, " +
                        "found a: " + o.getClass().getName());
            }
        } else if (o instanceof Structure) {
            // The declared type is passed as context, so the nested object carries a type
            // attribute only when its own type differs.
            writeObject((Structure) o, type, false);
        } else if (isNativeSupported(o)) {
            // When the declared type maps to Object, the value's Java class cannot be inferred, so
            // it is wrapped in a native element whose class attribute names it.
            if (type.getInstanceClass().equals(Object.class)) {
                // write wrapper object...
                this.writer.writeStartElement(NATIVE);
                this.writer.writeAttribute(CLASS, o.getClass().getName());
                writeNative(o);
                this.writer.writeEndElement();
            } else {
                writeNative(o);
            }
        } else {
            throw new XMLStreamException("Can't marshal object of type: " + o.getClass().getName());
        }
    }

    /**
     * Every item is written in its own item element with the same element type and reference flag.
     * An empty collection yields an empty list element.
     */
    protected void writeList(@NotNull final Collection<?> list, @NotNull final Type type,
                             final boolean reference, final boolean topLevel)
            throws XMLStreamException {
        this.writer.writeStartElement(LIST);

        if (topLevel) {
            this.writer.writeDefaultNamespace(NAMESPACE_URI);
        }

        for (final Object item : list) {
            this.writer.writeStartElement(ITEM);
            writeValue(item, type, reference);
            this.writer.writeEndElement();
        }

        this.writer.writeEndElement();
    }

    /**
     * The declared type must carry two type arguments, key then value; with fewer, get throws
     * IndexOutOfBoundsException. Keys are always written by value and only values honour the
     * reference flag.
     */
    protected void writeMap(@NotNull final Map<?, ?> map, @NotNull final Type type,
                            final boolean reference)
            throws XMLStreamException {
        final List<TypeArgument> typeArguments = type.getTypeArguments();
        final Type keyType = typeArguments.get(0).getType();
        final Type valueType = typeArguments.get(1).getType();

        this.writer.writeStartElement(MAP);
        for (final Map.Entry entry : map.entrySet()) {
            this.writer.writeStartElement(KEY);
            writeValue(entry.getKey(), keyType, false);
            this.writer.writeEndElement();

            this.writer.writeStartElement(VALUE);
            writeValue(entry.getValue(), valueType, reference);
            this.writer.writeEndElement();
        }
        this.writer.writeEndElement();
    }

    /**
     * A reference is written as text in one of two forms. If the type's own type defines
     * keyProperty, it writes the key, e.g. "42", or "inst|" plus the type's relative name plus
     * ".42" when the object's type is not the declared type. Otherwise the object must be
     * Resolvable and "obj|" plus its path is written.
     */
    protected void writeReference(@NotNull final Type type, @NotNull final Structure dataObject)
            throws XMLStreamException {
        final Type dataObjectType = dataObject.getType();
        // The key property is looked up on the type's own type, then its value on the object's
        // type names which object property holds the key.
        final Property keyProperty = dataObjectType.getType().getProperty("keyProperty");
        if (keyProperty != null) {
            final String keyPropertyValue = (String) dataObjectType.get(keyProperty);
            if (keyPropertyValue == null) {
                throw new XMLStreamException("The type of a referenced object must have keyProperty set");
            }
            final Object key = dataObject.get(keyPropertyValue);
            if (key == null) {
                throw new XMLStreamException("Referenced objects must have a non-null key");
            }
            // Types are compared by identity here, unlike the equals check in writeObject.
            if (dataObjectType != type) {
                this.writer.writeCharacters("inst|");
                this.writer.writeCharacters(getRelativeName(dataObjectType));
                this.writer.writeCharacters(".");
            }
            this.writer.writeCharacters(key.toString());
        } else {
            if (!(dataObject instanceof Resolvable)) {
                throw new XMLStreamException("The type of a referenced object does not have keyProperty set " +
                        "and it is not a Resolvable");
            }
            final String path = ((Resolvable) dataObject).getResolvablePath();
            this.writer.writeCharacters("obj|");
            this.writer.writeCharacters(path);
        }
    }

    /**
     * Dates match only by exact class, so Date subclasses such as java.sql.Timestamp are not
     * treated as native.
     */
    protected boolean isNativeSupported(@NotNull final Object o) {
        return (o instanceof Boolean) ||
                (o instanceof Number) ||
                (o instanceof String) ||
                (o instanceof Color) ||
                (o instanceof Locale) ||
                (o.getClass() == Date.class);
    }

    protected void writeNative(@NotNull final Object o)
            throws XMLStreamException {
        if (o instanceof Boolean) {
            this.writer.writeCharacters((o == Boolean.TRUE) ? "true" : "false");
        } else if (o instanceof Number) {
            this.writer.writeCharacters(o.toString());
        } else if (o instanceof String) {
            final String s = (String) o;
            int start = 0;
            int end;
            // CDATA cannot contain "]]>", so the text is cut after each "]]". For example, "a]]>b"
            // becomes a CDATA section "a]]" followed by a CDATA section ">b". An empty string
            // writes one empty section.
            while ((end = s.indexOf("]]>", start)) >= 0) {
                this.writer.writeCData(s.substring(start, end + 2));
                start = end + 2;
            }
            this.writer.writeCData(s.substring(start));
        } else if (o instanceof Color) {
            this.writer.writeCharacters(ColorUtils.serialize((Color) o));
        } else if (o instanceof Locale) {
            this.writer.writeCharacters(LocaleUtils.serialize((Locale) o));
        } else if (o.getClass() == Date.class) {
            // Dates are written in UTC with millisecond precision and a literal Z suffix.
            this.writer.writeCharacters(getDateFormat().format((Date) o));
        } else {
            throw new XMLStreamException("Can't marshal object of type: " + o.getClass().getName());
        }
    }

    @NotNull
    protected String getRelativeName(@NotNull final Type type) {
        return type.getRelativeName(this.namespace, this.imports);
    }

    @NotNull
    protected DateFormat getDateFormat() {
        if (this.formatter == null) {
            // The formatter's time zone is set to UTC, so the literal 'Z' in the pattern matches
            // the formatted time.
            this.formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            this.formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return this.formatter;
    }
}
