/*
 * Converts StdType definitions to and from XML in the wcf-types schema, with each type carrying
 * its annotation declarations, annotation values, declared properties and static instances. The
 * static write and writeList methods build a marshaller with no loader and emit child elements in
 * a fixed order: annotation, set, property, then object. The static read and readList methods
 * build a marshaller around a SimpleLoader, and the private read consumes those children in the
 * same order, so the writer and reader must keep that order in step. SimpleLoader creates each
 * parsed type through StdType.subtype, which gives it a fresh meta type to hold its annotation
 * declarations. The overrides of getType, createDataObject, setValue and setupObject supply the
 * DataObjectMarshaller hooks used when static instances are read.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.StringLoader;
import com.raldaro.wcf.datasupport.util.XMLStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeMarshaller extends DataObjectMarshaller<LoadableDataObject> {

    private static final String TYPES = "types";

    private static final String NAME = "name";

    private static final String EXTENDS = "extends";

    private static final String INSTANCE_CLASS = "instance-class";

    private static final String ANNOTATION = "annotation";

    private static final String IS_MANY = "is-many";

    private static final String IS_REFERENCE = "is-reference";

    private static final String DEFAULT = "default";

    private static final String TRUE = "true";

    /**
     * Declared as the default namespace only on the root element: on the type element when a
     * single type is written, or on the types element for a list.
     */
    private static final String NAMESPACE_URI = "urn:quest-com:wcf-types-3-0";

    // state
    private TypeLoader loader;

    /**
     * Constructs TypeMarshaller.
     */
    private TypeMarshaller(@Nullable final TypeLoader loader) {
        // The loader is null on the write paths, but read dereferences it through createType and
        // getType, so only instances built by read and readList can parse.
        this.loader = loader;
    }

    /**
     * Writes one type as the document root, so topLevel is true and the namespace declaration goes
     * on the type element. Per StAX, closing the writer in the finally block does not close the
     * caller's stream.
     */
    public static void write(@NotNull final OutputStream os, @NotNull final StdType type) throws XMLStreamException {
        final XMLStreamWriter writer = XMLStreamUtils.createXMLStreamWriter(os, true);
        try {
            writer.writeStartDocument("UTF-8", "1.0");
            new TypeMarshaller(null).write(type, writer, true);
            writer.writeEndDocument();
        } finally {
            writer.close();
        }
    }

    /**
     * Wraps every type in one types element and reuses a single marshaller; topLevel is false
     * because the namespace is already declared on the wrapper.
     */
    public static void writeList(@NotNull final OutputStream os, @NotNull final Collection<StdType> types) throws XMLStreamException {
        final XMLStreamWriter writer = XMLStreamUtils.createXMLStreamWriter(os, true);
        try {
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement(TYPES);
            writer.writeDefaultNamespace(NAMESPACE_URI);
            final TypeMarshaller marshaller = new TypeMarshaller(null);
            for (final StdType type : types) {
                marshaller.write(type, writer, false);
            }
            writer.writeEndElement();
            writer.writeEndDocument();
        } finally {
            writer.close();
        }
    }

    @NotNull
    public static StdType read(@NotNull final InputStream is, @NotNull final Namespace namespace, @NotNull final StringLoader stringLoader) throws XMLStreamException {
        // The root must be a type element; checkStartElement validates the first tag before
        // parsing.
        final XMLStreamReader reader = XMLStreamUtils.createXMLStreamReader(is);
        try {
            checkStartElement(reader, reader.nextTag(), "type");
            // Passing a null namespace means the private read never calls addType, so the parsed
            // type is only returned and not added to any namespace here.
            return new TypeMarshaller(new SimpleLoader(namespace, stringLoader)).read(reader, null);
        } finally {
            reader.close();
        }
    }

    public static void readList(@NotNull final InputStream is, @NotNull final StdNamespace namespace, @NotNull final StringLoader stringLoader) throws XMLStreamException {
        final XMLStreamReader reader = XMLStreamUtils.createXMLStreamReader(is);
        try {

            // The loader shares the namespace that is passed to read, so getType finds types added
            // earlier in the same list.
            final TypeMarshaller marshaller = new TypeMarshaller(new SimpleLoader(namespace, stringLoader));
            int event = reader.nextTag();
            checkStartElement(reader, event, TYPES);
            // Stops at the first event that is not a type start tag; that event must then be the
            // closing types tag.
            while ((event = reader.nextTag()) == XMLStreamReader.START_ELEMENT && "type".equals(reader.getLocalName())) {
                marshaller.read(reader, namespace);
            }
            checkEndElement(reader, event, TYPES);
        } finally {
            reader.close();
        }
    }

    /**
     * Emits children in the order the private read expects. Declared members are written for
     * properties, while inherited ones are left to the supertype.
     */
    private void write(@NotNull final StdType type, @NotNull final XMLStreamWriter writer, final boolean topLevel) throws XMLStreamException {
        final String namespace = type.getNamespace();
        final StdType superType = (StdType) type.getSuperType();
        final StdType metaType = (StdType) type.getType();
        final Collection<Property> metaProperties = metaType.getDeclaredProperties();
        final Collection<Property> annotationProperties = type.getAnnotationProperties();
        final Collection<Property> properties = type.getDeclaredProperties();
        final Collection<DataObject> instances = type.getInstances();

        writer.writeStartElement("type");
        writer.writeAttribute(NAME, type.getName());

        // The extends attribute is omitted for WCF_OBJECT because read treats a missing extends as
        // WCF_OBJECT.
        if (superType != null && superType != TypeRegistry.WCF_OBJECT) {
            writer.writeAttribute(EXTENDS, getTypeName(namespace, superType));
        }

        final String instanceClassName = type.getInstanceClassName();
        if (instanceClassName != null) {
            writer.writeAttribute(INSTANCE_CLASS, instanceClassName);
        }

        if (topLevel) {
            writer.writeDefaultNamespace(NAMESPACE_URI);
        }

        // Transient declarations are skipped; readObject recreates them as transient meta
        // properties for exposed instances, so writing them would declare them twice on reload.
        for (final Property p : metaProperties) {
            if (p.getAnnotation("transient") != Boolean.TRUE) {
                writeProperty(writer, (StdProperty) p, ANNOTATION);
            }
        }

        for (final Property p : annotationProperties) {
            final Type valueType = p.getValueType();
            final String name = p.getName();
            final Object value = type.getAnnotation(name);
            // Writes an annotation only when it has a value and a value type, is not transient,
            // and differs from the supertype's value. For example, if both types have sortWeight
            // 5, nothing is written; with no supertype, every non-null value is written.
            if (value != null && valueType != null && p.getAnnotation("transient") != Boolean.TRUE && (superType == null || !value.equals(superType.getAnnotation(name)))) {
                writeAnnotation(writer, name, value, namespace, valueType, p.isReference());
            }
        }

        for (final Property p : properties) {
            writeProperty(writer, (StdProperty) p, "property");
        }

        // Static instances come last, matching the object loop in read.
        for (final DataObject obj : instances) {
            writeObject(writer, obj, namespace, type, false);
        }

        writer.writeEndElement();
    }

    private void writeProperty(@NotNull final XMLStreamWriter writer, @NotNull final StdProperty property, @NotNull final String elementName) throws XMLStreamException {
        final String namespace = property.getContainingType().getNamespace();
        final Type valueType = property.getValueType();
        // The type attribute needs the value type's name, so an unresolved value type ends
        // serialization.
        if (valueType == null) {
            throw new XMLStreamException("Value type not found for property: " + property.getName());
        }
        final Object dft = property.getDefault();
        final Collection<Property> annotationProperties = property.getAnnotationProperties();

        writer.writeStartElement(elementName);
        writer.writeAttribute(NAME, property.getName());
        writer.writeAttribute("type", getTypeName(namespace, valueType));
        if (property.isMany()) {
            writer.writeAttribute(IS_MANY, TRUE);
        }
        if (property.isReference()) {
            writer.writeAttribute(IS_REFERENCE, TRUE);
        }
        // A null default writes no default element; otherwise the value is nested in a default
        // element.
        if (dft != null) {
            writer.writeStartElement(DEFAULT);
            writeValue(writer, dft, namespace, valueType, property.isReference());
            writer.writeEndElement();
        }

        // Unlike type annotations, every non-null property annotation is written, with no
        // comparison against a supertype.
        for (final Property p : annotationProperties) {
            final Type vt = p.getValueType();
            final String name = p.getName();
            final Object value = property.getAnnotation(name);
            if (vt != null && value != null) {
                writeAnnotation(writer, name, value, namespace, vt, p.isReference());
            }
        }

        writer.writeEndElement();
    }

    /**
     * Wraps a value in a set element whose annotation attribute names the annotation being set.
     */
    private void writeAnnotation(@NotNull final XMLStreamWriter writer, @NotNull final String name, @NotNull final Object value, @NotNull final String namespace, @NotNull final Type type, final boolean reference) throws XMLStreamException {
        writer.writeStartElement("set");
        writer.writeAttribute(ANNOTATION, name);
        writeValue(writer, value, namespace, type, reference);
        writer.writeEndElement();
    }

    /**
     * Expects the reader on a type start tag. Each child kind is read by its own loop in sequence,
     * so an element that is out of order ends the loops early and fails the closing type check.
     */
    @NotNull
    private StdType read(@NotNull final XMLStreamReader reader, @Nullable final StdNamespace namespace) throws XMLStreamException {
        // type attributes
        final String name = reader.getAttributeValue(null, NAME);
        if (name == null) {
            throw new XMLStreamException(addLocation("Missing name attribute", reader));
        }
        final String superTypeName = reader.getAttributeValue(null, EXTENDS);
        final String instanceClassName = reader.getAttributeValue(null, INSTANCE_CLASS);

        // type content
        final Type superType;
        if (superTypeName == null) {
            superType = TypeRegistry.WCF_OBJECT;
        } else {
            superType = findType(superTypeName);
            if (superType == null) {
                throw new XMLStreamException(addLocation("Super type not found: " + superTypeName, reader));
            }
        }

        // Creating the type goes through StdType.subtype on the supertype, so a supertype that is
        // not a StdType cannot be used.
        if (!(superType instanceof StdType)) {
            throw new XMLStreamException(addLocation("Only super types whose instance class is StdType are supported", reader));
        }

        final StdType type = this.loader.createType(name, (StdType) superType, instanceClassName);
        // The meta type is created by subtype, and annotation declarations are added to it so this
        // type can later accept set values for them.
        final StdType metaType = (StdType) type.getType();

        // The type is added before its children are parsed, so names used inside its properties or
        // objects can resolve to it through the loader's namespace.
        if (namespace != null) {
            namespace.addType(type);
        }

        int event = reader.nextTag();

        // Annotation declarations are read before any set element that may name them.
        while (event == XMLStreamReader.START_ELEMENT && ANNOTATION.equals(reader.getLocalName())) {
            readProperty(reader, metaType, ANNOTATION);
            event = reader.nextTag();
        }

        while (event == XMLStreamReader.START_ELEMENT && "set".equals(reader.getLocalName())) {
            readSetAnnotation(reader, type);
            event = reader.nextTag();
        }

        while (event == XMLStreamReader.START_ELEMENT && "property".equals(reader.getLocalName())) {
            readProperty(reader, type, "property");
            event = reader.nextTag();
        }

        while (event == XMLStreamReader.START_ELEMENT && "object".equals(reader.getLocalName())) {
            readObject(reader, type);
            event = reader.nextTag();
        }

        checkEndElement(reader, event, "type");

        return type;
    }

    /**
     * The value type is resolved immediately only when a default is present, because readValue
     * needs it; otherwise the property is built from the type name alone.
     */
    private void readProperty(@NotNull final XMLStreamReader reader, @NotNull final StdType containingType, @NotNull final String elementName) throws XMLStreamException {
        // property attributes
        final String name = reader.getAttributeValue(null, NAME);
        if (name == null) {
            throw new XMLStreamException(addLocation("Missing name attribute", reader));
        }
        final String valueTypeName = reader.getAttributeValue(null, "type");
        if (valueTypeName == null) {
            throw new XMLStreamException(addLocation("Missing type attribute", reader));
        }
        final boolean many = TRUE.equals(reader.getAttributeValue(null, IS_MANY));
        final boolean reference = TRUE.equals(reader.getAttributeValue(null, IS_REFERENCE));

        final StdProperty property;

        int event = reader.nextTag();
        if (event == XMLStreamReader.START_ELEMENT && DEFAULT.equals(reader.getLocalName())) {

            final Type valueType = findType(valueTypeName);
            if (valueType == null) {
                throw new XMLStreamException(addLocation("Property type not found: " + valueTypeName, reader));
            }
            final Object defaultValue = readValue(reader, valueType, many, reference, "default value of property", name);
            // readValue is expected to leave the reader on the default end tag, which is checked
            // through the current event rather than a new nextTag call.
            checkEndElement(reader, reader.getEventType(), DEFAULT);
            event = reader.nextTag();

            property = new StdProperty(containingType, name, valueType, many, reference, defaultValue);
        } else {
            property = new StdProperty(containingType, name, valueTypeName, many, reference);
        }

        // The property is added before its set children are read, and those annotations are
        // applied to the property object itself.
        containingType.addProperty(property);

        while (event == XMLStreamReader.START_ELEMENT && "set".equals(reader.getLocalName())) {
            readSetAnnotation(reader, property);
            event = reader.nextTag();
        }

        checkEndElement(reader, event, elementName);
    }

    /**
     * The annotation property is looked up on the element; IllegalArgumentExceptions from lookup
     * or assignment are rethrown as XMLStreamExceptions carrying the reader location.
     */
    private void readSetAnnotation(@NotNull final XMLStreamReader reader, @NotNull final AnnotatedElement element) throws XMLStreamException {
        final String name = reader.getAttributeValue(null, ANNOTATION);
        if (name == null) {
            throw new XMLStreamException(addLocation("Missing annotation attribute", reader));
        }
        final Property p;
        try {
            p = element.getAnnotationProperty(name);
        } catch (final IllegalArgumentException e) {
            throw new XMLStreamException(addLocation("Error getting annotation property " + name, reader), e);
        }
        try {
            element.setAnnotation(name, readValue(reader, p.getValueType(), p.isMany(), p.isReference(), "value of annotation", name));
        } catch (final IllegalArgumentException e) {
            throw new XMLStreamException(addLocation("Error setting annotation property", reader), e);
        }
        checkEndElement(reader, reader.getEventType(), "set");
    }

    private void readObject(@NotNull final XMLStreamReader reader, @NotNull final StdType type) throws XMLStreamException {
        final LoadableDataObject instance = readObject(reader, type, null);
        // addInstance runs first, so an instance whose key property value is null fails there
        // before any exposure.
        type.addInstance(instance);
        // With exposeInstances and a keyProperty, each instance also becomes a transient reference
        // property on the meta type, named by its key. For example, key value RED makes
        // type.getAnnotation("RED") return that instance. The key value is cast to String.
        if (type.getAnnotation("exposeInstances") == Boolean.TRUE) {
            final String keyProperty = (String) type.getAnnotation(StdType.KEY_PROPERTY_ANNOTATION);
            if (keyProperty != null) {
                final String name = (String) instance.get(keyProperty, null);
                assert name != null : "The property '" + keyProperty + "' should not be null";

                final StdType meta = (StdType) type.getType();
                final StdProperty property = new StdProperty(meta, name, type, false, true, null);
                property.setAnnotation("transient", Boolean.TRUE);
                meta.addProperty(property);

                type.setAnnotation(name, instance);
            }
        }
    }

    @Override
    @Nullable
    protected Type getType(@NotNull final String typeName) {
        // Names are looked up only in the loader's namespace.
        return this.loader.getNamespace().getType(typeName);
    }

    @Override
    @NotNull
    protected LoadableDataObject createDataObject(@NotNull final Type type, @NotNull final Location location) throws XMLStreamException {
        // Types whose instance class is DataObject get a StdDataObject. Any other class is created
        // through its no-argument constructor and must extend LoadableDataObject; a failed
        // asSubclass or construction is wrapped with the location.
        final LoadableDataObject o;
        final Class<?> instanceClass = type.getInstanceClass();
        if (instanceClass == DataObject.class) {
            o = new StdDataObject(type);
        } else {
            try {
                o = instanceClass.asSubclass(LoadableDataObject.class).newInstance();
            } catch (final Exception e) {
                throw new XMLStreamException(addLocation("Error creating instance of " + instanceClass.getName(), location), e);
            }
        }
        return o;
    }

    @Override
    protected void setValue(@NotNull final LoadableDataObject o, @NotNull final Property p, @Nullable final Object value) {
        o.set(p, value);
    }

    /**
     * The data argument is ignored; each object is only asked to run setup.
     */
    @Override
    protected void setupObject(@NotNull final LoadableDataObject o, @Nullable final Object data) {
        o.setup();
    }

    /**
     * Creates every read type as a subtype of its supertype, placed in this namespace and loaded
     * with the namespace's class loader.
     */
    private static class SimpleLoader implements TypeLoader {

        @Override
        @NotNull
        public Namespace getNamespace() {
            return this.namespace;
        }

        private final Namespace namespace;

        private StringLoader stringLoader;

        /**
         * Constructs SimpleLoader.
         * 
         * @param namespace The namespace the created types are in.
         * @param stringLoader The string loader for the created types.
         */
        public SimpleLoader(@NotNull final Namespace namespace, @NotNull final StringLoader stringLoader) {
            super();
            this.namespace = namespace;
            this.stringLoader = stringLoader;
        }

        @Override
        @NotNull
        public StdType createType(@NotNull final String name, @NotNull final StdType superType, @Nullable final String instanceClassName) {
            return superType.subtype(name, this.namespace.getName(), instanceClassName, this.stringLoader, this.namespace.getClassLoader());
        }
    }
}
