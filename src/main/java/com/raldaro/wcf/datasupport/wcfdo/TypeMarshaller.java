/*
 * Converts type definitions to and from XML with JiBX. A type element carries name, extends and
 * instance-class attributes, then child elements in a fixed order: annotation declarations, set
 * annotations, properties and instance objects. The static helpers wrap a marshalling or
 * unmarshalling context around a stream and hand off to the instance methods. Those methods match
 * elements against the URI and namespace index given to the constructor. Reading needs a
 * TypeLoader on top of the context's object stack. Unmarshal keeps it in a field so that getType
 * and the inherited lookups resolve names through its namespace.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.StringLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * An instance is bound to one namespace URI, one namespace index and one element local name, and
 * all elements it writes or expects use them.
 */
public class TypeMarshaller extends DataObjectMarshaller<StdDataObject> implements IMarshaller, IUnmarshaller, IAliasable {

    private static final Log LOG = LogFactory.getLog(TypeMarshaller.class);

    private static final String NAME = "name";
    private static final String EXTENDS = "extends";
    private static final String INSTANCE_CLASS = "instance-class";

    private static final String ANNOTATION = "annotation";
    private static final String IS_MANY = "is-many";
    private static final String IS_REFERENCE = "is-reference";
    private static final String DEFAULT = "default";
    /**
     * A custom instance class is created through this signature, so it must have a public
     * constructor that takes a single Type.
     */
    private static final Class[] CONSTRUCTOR_PARAMS = new Class[]{ Type.class };

    private final String localName;
    /**
     * Taken from the context's stack top at the start of each unmarshal call; getType dereferences
     * it, so it only works once unmarshal has run.
     */
    private TypeLoader loader;

    public TypeMarshaller(final String uri, final int index, final String localName) {
        super(uri, index);
        this.localName = localName;
    }

    public static void marshallType(final Writer out, final StdType type) throws JiBXException {
        // Indentation is 0 and the elements use namespace index 0 with an empty matching URI; the
        // writer is used as given, and UTF-8 is only declared in the XML header.
        final MarshallingContext ctx = new MarshallingContext(EMPTY_STRINGS, EMPTY_STRINGS, URIS, null);
        ctx.setOutput(out);
        ctx.setIndent(0);
        ctx.startDocument("UTF-8", null);
        new TypeMarshaller("", 0, "type").marshal(type, ctx);
        ctx.endDocument();

    }

    /**
     * Writes one type as a whole UTF-8 document to the stream, the form read reads back; the end of
     * the document closes the stream.
     */
    public static void write(@NotNull final OutputStream os, @NotNull final StdType type) throws XMLStreamException {
        try {
            // Wrapping the stream in a UTF-8 writer makes the bytes match the encoding that
            // marshallType declares in the header.
            marshallType(new OutputStreamWriter(os, StandardCharsets.UTF_8), type);
        } catch (JiBXException e) {
            throw new XMLStreamException("Error writing type", e);
        }
    }

    /**
     * Writes the types as a whole UTF-8 document: a root element "types" in the types namespace
     * holding one "type" element each, the form a module's types are read back from.
     */
    public static void writeList(@NotNull final OutputStream os, @NotNull final Collection<StdType> types) throws XMLStreamException {
        final String typesUri = "urn:quest-com:wcf-types-3-0";
        try {
            // The types URI is appended as namespace index 2, after the two inherited URIs, so the
            // root element and each type element can use it.
            final MarshallingContext ctx = new MarshallingContext(EMPTY_STRINGS, EMPTY_STRINGS, new String[] {URIS[0], URIS[1], typesUri}, null);
            ctx.setOutput(os, "UTF-8");
            ctx.setIndent(2);
            ctx.startDocument("UTF-8", null);
            // Declaring index 2 with an empty prefix makes it the default namespace, so the root
            // element and its type children are written without a prefix.
            ctx.startTagNamespaces(2, "types", new int[] {2}, new String[] {""}).closeStartContent();
            // A single marshaller writes every type in collection order; an empty collection gives
            // an empty types element.
            final TypeMarshaller marshaller = new TypeMarshaller(typesUri, 2, "type");
            for (final StdType type : types) {
                marshaller.marshal(type, ctx);
            }
            ctx.endTag(2, "types");
            ctx.endDocument();
        } catch (JiBXException e) {
            throw new XMLStreamException("Error writing types", e);
        }
    }

    @NotNull
    public static StdType unmarshallType(@NotNull final Reader in, @NotNull final Namespace namespace, @NotNull StringLoader stringLoader) throws JiBXException {
        final UnmarshallingContext ctx = new UnmarshallingContext();
        ctx.setDocument(in, "Type");
        // unmarshal reads its loader from the stack top, so the SimpleLoader must be pushed before
        // unmarshal is called.
        ctx.pushObject(new SimpleLoader(namespace, stringLoader));
        // unmarshal never uses its first argument, so passing null is fine; the result is always a
        // fresh type built by the loader.
        return (StdType) new TypeMarshaller("", 0, "type").unmarshal(null, ctx);
    }

    /**
     * Reads one type from a UTF-8 document that write produced.
     */
    @NotNull
    public static StdType read(@NotNull final InputStream is, @NotNull final Namespace namespace, @NotNull final StringLoader stringLoader) throws XMLStreamException {
        try {
            return unmarshallType(new InputStreamReader(is, StandardCharsets.UTF_8), namespace, stringLoader);
        } catch (JiBXException e) {
            throw new XMLStreamException("Error reading type", e);
        }
    }

    @Override
    public boolean isExtension(final String s) {
        return false;
    }

    @Override
    public void marshal(final Object object, final IMarshallingContext context) throws JiBXException {
        // A null object also fails this check, so anything that is not a StdType raises an error
        // before any output is written.
        if (!(object instanceof StdType)) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        final StdType type = (StdType) object;
        final String namespace = type.getNamespace();

        final MarshallingContext ctx = (MarshallingContext) context;
        // The name is always written. extends and instance-class are written only when present,
        // which matches unmarshal, where a missing extends means the root object type.
        ctx.startTagAttributes(index, localName)
           .attribute(0, NAME, type.getName());

        final StdType superType = (StdType) type.getSuperType();
        // The root object type is left out because unmarshal assumes it when extends is absent;
        // any other super type name is resolved against this type's namespace.
        if (superType != null && superType != TypeRegistry.WCF_OBJECT) {
            ctx.attribute(0, EXTENDS, getTypeName(namespace, superType));
        }
        final String instanceClassName = type.getInstanceClassName();
        if (instanceClassName != null) {
            ctx.attribute(0, INSTANCE_CLASS, instanceClassName);
        }
        // Children must come out in this order because each unmarshal loop stops at the first
        // element of another kind, so reordered elements would not be read back.
        ctx.closeStartContent();

        // Annotation declarations are the meta type's own properties; unmarshal adds them back to
        // the meta type of the new type.
        final StdType metaType = (StdType) type.getType();
        for (final Property p : metaType.getDeclaredProperties()) {
            marshalProperty(ctx, (StdProperty) p, ANNOTATION);
        }
        for (final Property p : type.getAnnotationProperties()) {
            final String name = p.getName();
            final Object value = type.getAnnotation(name);
            // Only overrides are written: for example, if this type and its super type both hold
            // the same value for an annotation, no set element is emitted for it.
            if (value != null && (superType == null || !value.equals(superType.getAnnotation(name)))) {
                marshalAnnotation(ctx, name, value, namespace, p.getValueType(), p.isReference());
            }
        }
        for (final Property p : type.getDeclaredProperties()) {
            // A property that fails, for example one whose value type cannot be resolved, is
            // logged and left out, and the rest of the type is still written; failures in
            // annotation declarations are not caught here.
            try {
                marshalProperty(ctx, (StdProperty) p, "property");
            } catch (JiBXException e) {
                LOG.error(e.toString());
            }
        }
        // Instances are written after the properties because reading them back needs the
        // properties already in place.
        for (final DataObject obj : type.getInstances()) {
            marshalObject(ctx, obj, namespace, type);
        }
        ctx.endTag(index, localName);
    }

    /**
     * Writes either a property declaration or an annotation declaration in one shape: name and
     * type attributes, flags, an optional default element, and set elements for the property's own
     * annotations.
     */
    private void marshalProperty(final MarshallingContext ctx, final StdProperty property, final String elementName) throws JiBXException {
        final String namespace = property.getContainingType().getNamespace();
        final Type valueType;
        // getValueType throws IllegalStateException when the named type cannot be found; it is
        // rethrown as a JiBXException so that marshal can log it and skip ordinary properties.
        try {
            valueType = property.getValueType();
        } catch (IllegalStateException e) {
            throw new JiBXException("property type is not found for property: '" + property.getName() + "'", e);
        }
        ctx.startTagAttributes(index, elementName)
           .attribute(0, NAME, property.getName())
           .attribute(0, "type", getTypeName(namespace, valueType));
        // False flags are left out because parseProperty reads a missing flag as false.
        if (property.isMany()) {
            ctx.attribute(0, IS_MANY, "true");
        }
        if (property.isReference()) {
            ctx.attribute(0, IS_REFERENCE, "true");
        }
        ctx.closeStartContent();

        // A default is written only when it is non-null; without one, parseProperty keeps the
        // value type by name instead of resolving it right away.
        final Object dft = property.getDefault();
        if (dft != null) {
            ctx.startTag(index, DEFAULT);
            marshallValue(ctx, dft, namespace, valueType, property.isReference());
            ctx.endTag(index, DEFAULT);
        }
        for (final Property p : property.getAnnotationProperties()) {
            final String name = p.getName();
            final Object value = property.getAnnotation(name);
            // Unlike type annotations, property annotations are written whenever they are set,
            // with no comparison to inherited values.
            if (value != null) {
                marshalAnnotation(ctx, name, value, namespace, p.getValueType(), p.isReference());
            }
        }

        ctx.endTag(index, elementName);
    }

    private void marshalAnnotation(final MarshallingContext ctx, final String name, final Object value, final String namespace, final Type type, final boolean reference) throws JiBXException {
        // The annotation attribute names the annotation property, and parseSetAnnotation uses it
        // to pick the value type that the content is parsed as.
        ctx.startTagAttributes(index, "set")
           .attribute(0, ANNOTATION, name)
           .closeStartContent();
        marshallValue(ctx, value, namespace, type, reference);
        ctx.endTag(index, "set");
    }

    @Override
    public boolean isPresent(final IUnmarshallingContext context) throws JiBXException {
        return context.isAt(uri, localName);
    }

    @Override
    public Object unmarshal(final Object obj, final IUnmarshallingContext context) throws JiBXException {
        final UnmarshallingContext ctx = (UnmarshallingContext) context;
        // Attributes can only be read while the parser sits on the start tag, which is why they
        // are read between parseToStartTag and parsePastStartTag.
        ctx.parseToStartTag(uri, localName);
        // The name attribute is required and throws when absent; extends and instance-class fall
        // back to null when absent.
        final String name = ctx.attributeText(null, NAME);
        final String superTypeName = ctx.attributeText(null, EXTENDS, null);
        final String instanceClassName = ctx.attributeText(null, INSTANCE_CLASS, null);
        ctx.parsePastStartTag(uri, localName);

        // A ClassCastException results if the stack top is not a TypeLoader, as when unmarshal is
        // called without unmarshallType's push.
        loader = (TypeLoader) ctx.getStackTop();
        final Type superType;
        if (superTypeName == null) {
            superType = TypeRegistry.WCF_OBJECT;
        } else {
            superType = findType(superTypeName);
            if (superType == null) {
                ctx.throwException("Super type not found: " + superTypeName);
                // throwException always throws, so this return is never reached; it only lets Java
                // treat superType as assigned.
                return null;
            }
        }

        // Only StdType super types are accepted, because the new type is created from a StdType
        // super type.
        if (!(superType instanceof StdType)) {
            ctx.throwException("Only super types whose instance class is StdType are supported");
            return null;
        }
        final StdType type = loader.createType(name, (StdType) superType, instanceClassName);
        // Annotation declarations go on the meta type; the set elements that follow look up their
        // annotation property by name, so the declarations must be read first.
        final StdType metaType = (StdType) type.getType();
        // Each loop reads only consecutive elements of its kind, so the document must keep the
        // order that marshal writes.
        while (ctx.isAt(uri, ANNOTATION)) {
            parseProperty(ctx, metaType, ANNOTATION);
        }
        while (ctx.isAt(uri, "set")) {
            parseSetAnnotation(ctx, type);
        }
        while (ctx.isAt(uri, "property")) {
            parseProperty(ctx, type, "property");
        }

        while (ctx.isAt(uri, "object")) {
            type.addInstance(parseObject(ctx, type));
        }

        // The end tag must follow directly, so an element left over from an out-of-order child
        // stops the parse here.
        ctx.parsePastEndTag(uri, localName);
        return type;
    }

    /**
     * Without a default, the property keeps its value type as a name, so it can refer to a type
     * that is not yet resolvable. A default, however, is parsed as that type, so the type must
     * resolve right away.
     */
    private void parseProperty(final UnmarshallingContext ctx, final StdType containingType, final String elementName) throws JiBXException {
        final String name = ctx.attributeText(null, NAME);
        final String valueTypeName = ctx.attributeText(null, "type");
        // Missing flags read as false, matching marshalProperty, which writes them only when true.
        final boolean many = ctx.attributeBoolean(null, IS_MANY, false);
        final boolean reference = ctx.attributeBoolean(null, IS_REFERENCE, false);

        ctx.parsePastStartTag(uri, elementName);
        final StdProperty property;
        if (ctx.isAt(uri, DEFAULT)) {
            final Type valueType = findType(valueTypeName);
            if (valueType == null) {
                ctx.throwException("Property type not found: " + valueTypeName);
                return;
            }
            ctx.parsePastStartTag(uri, DEFAULT);
            final Object defaultValue = parseValue(ctx, valueType, many, reference, "default value of property", name);
            ctx.parsePastEndTag(uri, DEFAULT);
            property = new StdProperty(containingType, name, valueType, many, reference, defaultValue);
        } else {
            property = new StdProperty(containingType, name, valueTypeName, many, reference);
        }

        // The property is added to its containing type before its own set annotations are parsed.
        containingType.addProperty(property);
        while (ctx.isAt(uri, "set")) {
            parseSetAnnotation(ctx, property);
        }
        ctx.parsePastEndTag(uri, elementName);
    }

    /**
     * Works for both types and properties: it looks up the annotation property by name, parses the
     * content with that property's type and flags, and stores the result. Lookup and set failures
     * become JiBX errors that carry the cause.
     */
    private void parseSetAnnotation(final UnmarshallingContext ctx, final AnnotatedElement element) throws JiBXException {
        final String name = ctx.attributeText(null, ANNOTATION);
        ctx.parsePastStartTag(uri, "set");
        final Property p;
        try {
            p = element.getAnnotationProperty(name);
        } catch (IllegalArgumentException e) {
            ctx.throwException("Error getting annotation property", e);
            // Never reached, because throwException always throws; it only keeps p definitely
            // assigned.
            return;
        }
        try {
            element.setAnnotation(name, parseValue(ctx, p.getValueType(), p.isMany(), p.isReference(), "value of annotation", name));
        } catch (IllegalArgumentException e) {
            ctx.throwException("Error setting annotation property", e);
        }
        ctx.parsePastEndTag(uri, "set");
    }

    @Override
    @Nullable
    protected Type getType(@NotNull final String typeName) {
        // Resolves through the namespace of the loader set by the most recent unmarshal call.
        return loader.getNamespace().getType(typeName);
    }

    @Override
    @NotNull
    protected StdDataObject createDataObject(@NotNull final UnmarshallingContext ctx, @NotNull final Type type) throws JiBXException {
        final Class<?> instanceClass = type.getInstanceClass();

        final StdDataObject dataObject;
        // For a plain DataObject instance class a StdDataObject is built directly. Any other class
        // must be a StdDataObject subclass with a public constructor that takes a Type; otherwise
        // the failure is reported through the context.
        if (instanceClass == DataObject.class) {
            dataObject = new StdDataObject(type);
        } else {
            try {
                final StdDataObject created = (StdDataObject) instanceClass.getConstructor(CONSTRUCTOR_PARAMS).newInstance(type);
                dataObject= created;
            } catch (Exception e) {
                ctx.throwException("Error creating instance of " + instanceClass.getName(), e);
                throw new IllegalStateException(e);
            }
        }
        return dataObject;
    }

    @Override
    protected void setValue(@NotNull final StdDataObject o, @NotNull final Property p, @Nullable final Object value) {
        o.set(p, value);
    }

    @Override
    protected void setupObject(@NotNull final StdDataObject o) {
        o.setup();
    }

    /**
     * Used by unmarshallType for single-type reads. It builds each type as a subtype of the given
     * super type, using its namespace's name and class loader together with the string loader.
     */
    private static class SimpleLoader implements TypeLoader {

        private final Namespace namespace;
        private StringLoader stringLoader;

        public SimpleLoader(@NotNull final Namespace namespace, @NotNull StringLoader stringLoader) {
            this.namespace = namespace;
            this.stringLoader = stringLoader;
        }
        @NotNull
        public Namespace getNamespace() {
            return namespace;
        }

        @NotNull
        public StdType createType(@NotNull final String typeName, @NotNull final StdType superType, @Nullable final String instanceClassName) {
            return superType.subtype(typeName, namespace.getName(), instanceClassName, stringLoader, namespace.getClassLoader());
        }
    }
}
