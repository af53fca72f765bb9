/*
 * Parses XML type and object definitions into EditableType instances and data objects, adding
 * type-specific elements to a generic object reader. Static entry points create one reader per
 * stream and dispatch on the root element. readType then walks the children of a type in a fixed
 * order: imports, type-level properties and methods, object properties, declared properties,
 * methods, events and static instances. Each step leaves the reader on the tag that follows what
 * it consumed. Parsed type parameters and resolved imports live in inherited fields while one type
 * is read, and a per-thread helper counts nested reads so that no type is compiled until the
 * outermost read has finished.
 */
package com.raldaro.forge.ui.core.data.serializers;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.StandardEvent;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeParser;
import com.raldaro.forge.ui.core.data.editable.AccessorImpl;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.module.functions.InlineFunction;
import com.raldaro.forge.ui.core.serializers.BaseObjectReader;
import com.raldaro.forge.ui.core.serializers.NeedsSetup;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

public class TypeReader extends BaseObjectReader<Writable> implements TypeConstants {
    private static final Log LOG = LogFactory.getLog(TypeReader.class);

    /**
     * Constructor signature for EditableType subclasses in createSubtype: name, namespace and
     * super type.
     */
    private static final Class<?>[] SUBTYPE_PARAMS = {String.class, Namespace.class, Type.class};

    /**
     * Constructor signature used when a type class is given or inherited: name, namespace, type
     * parameters, super type and instance class name. Such a subclass needs a public constructor
     * with exactly these parameter types, or createType fails.
     */
    private static final Class<?>[] READ_PARAMS = {String.class, Namespace.class, DataList.class, Type.class, String.class};

    /**
     * Per-thread helper captured at construction, so all readers built on one thread share it
     * until its count drops back to zero.
     */
    private ThreadHelper helper;

    private TypeReader(@NotNull Namespace namespace, @NotNull String resourceName, @NotNull XMLStreamReader reader) {
        super(namespace, resourceName, reader);
        helper = ThreadHelper.get();
    }

    /**
     * Read an object represented by the given XML stream. This can be either a type definition or an object
     * definition. Note that this method doesn't call close on the input stream given to allow multiple calls.
     *
     * @param namespace    the namespace to which the type belongs.
     * @param resourceName the name of the resource from which is the input stream is created.
     * @param is           the input stream with the XML representation of the type to read.
     * @return the read object or null if it cannot be parsed.
     * @throws XMLStreamException if there is a problem reading the input stream.
     */
    @Nullable
    public static Writable readObject(@NotNull Namespace namespace, @NotNull String resourceName, @NotNull InputStream is)
            throws XMLStreamException {
        XMLStreamReader reader = createXMLStreamReader(is);
        try {
            TypeReader typeReader = new TypeReader(namespace, resourceName, reader);
            // nextTag skips whitespace and comments up to the root element; the assert runs only
            // with assertions enabled.
            int event = reader.nextTag();
            assert event == START_ELEMENT : "Expecting start element but found " + eventName(event);
            String localName = typeReader.reader.getLocalName();
            // A "type" root yields an EditableType and an "object" root yields an instance of the
            // standard object type; any other root is logged at debug level and answered with null
            // rather than an exception.
            if ("type".equals(localName)) {
                return typeReader.read();
            } else if ("object".equals(localName)) {
                return typeReader.readObject(StandardType.OBJECT, (String)null);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(typeReader.addLocation("Expecting start element for type or object but found start element for " + localName));
                }
                return null;
            }
        } finally {
            // Closing an XMLStreamReader does not close the underlying InputStream, which is why
            // callers may reuse it.
            reader.close();
        }
    }

    /**
     * Read a type represented by the given XML stream. Note that this method doesn't call close on the input stream
     * given to allow multiple calls.
     *
     * @param namespace    the namespace to which the type belongs.
     * @param resourceName the name of the resource from which is the input stream is created.
     * @param is           the input stream with the XML representation of the type to read.
     * @return the read type.
     * @throws XMLStreamException if there is a problem reading the input stream.
     */
    @NotNull
    public static EditableType read(@NotNull Namespace namespace, @NotNull String resourceName, @NotNull InputStream is)
            throws XMLStreamException {
        XMLStreamReader reader = createXMLStreamReader(is);
        try {
            TypeReader typeReader = new TypeReader(namespace, resourceName, reader);
            // Unlike readObject, a root other than "type" is rejected by checkStartElement here
            // instead of producing null.
            typeReader.checkStartElement(reader.nextTag(), "type");
            return typeReader.read();
        } finally {
            reader.close();
        }
    }

    /**
     * Read all the types contained in the given stream. The expected root tag is 'types'. Note that this method does
     * not close the passed in stream to allow multiple invocations.
     *
     * @param namespace    the namespace to which the types belong.
     * @param resourceName the name of the resource from which the input stream is created.
     * @param is           the input stream with the types to read.
     * @throws XMLStreamException if there is a problem reading the input stream.
     */
    public static void readList(@NotNull Namespace namespace, @NotNull String resourceName, @NotNull InputStream is)
            throws XMLStreamException {
        XMLStreamReader reader = createXMLStreamReader(is);
        try {
            TypeReader typeReader = new TypeReader(namespace, resourceName, reader);
            // Holding a grab across the loop keeps the nested grabs in read() above zero, so every
            // type of the list is compiled once the last is read. With two types the count goes 1,
            // 2, 1, 2, 1, then 0 in the finally.
            typeReader.helper.grab();
            try {
                typeReader.checkStartElement(reader.nextTag(), TYPES);
                int event;
                // Reading stops at the first tag that is not a type start element; checkEndElement
                // then requires it to be the closing types tag.
                while ((event = reader.nextTag()) == START_ELEMENT && "type".equals(reader.getLocalName())) {
                    typeReader.read();
                }
                typeReader.checkEndElement(event, TYPES);
            } finally {
                // Runs even when parsing throws, so if the count reaches zero the types read so
                // far are still compiled.
                typeReader.helper.release();
            }
        } finally {
            reader.close();
        }
    }

    /**
     * A constructed super type is unwrapped to its own super type only to choose the Java class;
     * the constructed type is still passed as the super type. If that class extends EditableType
     * it is instantiated through its public (String, Namespace, Type) constructor, e.g. a super
     * type backed by a subclass MyType yields a new MyType. Otherwise a plain EditableType is
     * built.
     */
    @NotNull
    public static EditableType createSubtype(@NotNull Type superType, @NotNull String name, @NotNull Namespace namespace)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Type actualType = superType;
        if (actualType instanceof ConstructedType) {
            actualType = actualType.getSuperType();
            assert actualType != null : "The super type should not be null";
        }

        @SuppressWarnings("unchecked") Class<? extends Type> superTypeClass = actualType.getClass();
        Class<?> typeClass = EditableType.class.isAssignableFrom(superTypeClass) ? superTypeClass : EditableType.class;
        return typeClass == EditableType.class ? new EditableType(name, namespace, superType)
                : typeClass.asSubclass(EditableType.class).getConstructor(SUBTYPE_PARAMS).newInstance(name, namespace, superType);
    }

    @Override
    @NotNull
    protected Writable createDataObject(@NotNull Type type) throws XMLStreamException {
        // Any failure from createObject, reflective ones included, is wrapped in an
        // XMLStreamException that carries the stream location and the type name.
        try {
            return createObject(type);
        } catch (Exception e) {
            throw new XMLStreamException(addLocation("Error creating instance of " + type.getName()), e);
        }
    }

    @Override
    protected void setupObject(@NotNull Writable o, @Nullable Object setupData) {
        // Objects that do not implement NeedsSetup ignore the setup data.
        if (o instanceof NeedsSetup) {
            ((NeedsSetup)o).setup(setupData);
        }
    }

    @Nullable
    @Override
    protected Object readNative(@NotNull Type type, @NotNull Class<?> instanceClass, @NotNull String description, @NotNull String name)
            throws XMLStreamException {
        // An InlineFunction value is expected as a function element holding optional import
        // elements followed by exactly one script element.
        if (instanceClass.equals(InlineFunction.class)) {
            checkStartElement(reader.nextTag(), FUNCTION);
            String str = reader.getAttributeValue(null, PARAMETERS);
            // The attribute is split on spaces with runs collapsed, so "a  b" gives [a, b]. An
            // absent attribute gives null, while an empty one gives an empty list.
            List<String> parameters = str == null ? null : Arrays.asList(StringUtils.split(str, ' '));
            List<String> functionImports = new ArrayList<String>();
            int event = readImports(functionImports);
            // No imports are stored as null rather than as an empty list.
            if (functionImports.isEmpty()) {
                functionImports = null;
            }
            checkStartElement(event, SCRIPT);
            checkCharacters();
            String script = reader.getText();
            checkEndElement(reader.nextTag(), SCRIPT);
            checkEndElement(reader.nextTag(), FUNCTION);
            // Steps past the closing function tag so the reader rests on the tag that follows the
            // function element.
            reader.nextTag();
            return new InlineFunction(type, namespace, name, parameters, functionImports, script);
        } else {
            return super.readNative(type, instanceClass, description, name);
        }
    }

    @NotNull
    private EditableType read() throws XMLStreamException {
        try {
            // Every single type read is wrapped in grab and release. A standalone call compiles
            // its type as soon as it is complete, while calls made inside readList only nest the
            // count.
            helper.grab();
            return readType();
        } finally {
            helper.release();
        }
    }

    @NotNull
    private EditableType readType() throws XMLStreamException {
        // All attributes of the type element are read before the reader moves on to its children.
        // Only name is mandatory.
        String name = reader.getAttributeValue(null, NAME);
        if (name == null) {
            throw new XMLStreamException(addLocation("Missing name attribute"));
        }
        String superTypeName = reader.getAttributeValue(null, EXTENDS);
        String parameters = reader.getAttributeValue(null, PARAMETERS);
        Type superType;
        String typeClassName = reader.getAttributeValue(null, TYPE_CLASS);
        final String instanceClassName = reader.getAttributeValue(null, INSTANCE_CLASS);

        if (parameters != null) {
            try {
                // Stored in the inherited typeParameters field so the super type and all members
                // of this type can refer to them. They are parsed without imports because the
                // import elements are children that have not been read yet.
                typeParameters = TypeParser.parseParameters(parameters, namespace, null);
            } catch (ParseException e) {
                throw new XMLStreamException(addLocation("Error parsing type parameters: " + e.getMessage()), e);
            }
        }

        if (superTypeName == null) {
            // Without an extends attribute the type derives from the standard object type.
            superType = StandardType.OBJECT;
        } else {
            try {
                // Also parsed with no imports, for the same reason as the type parameters.
                superType = TypeParser.parse(superTypeName, namespace, typeParameters, null);
            } catch (ParseException e) {
                throw new XMLStreamException(addLocation("Error parsing super type: " + e.getMessage()), e);
            }
        }

        Class<?> typeClass;
        // With no type-class attribute, the new type reuses its super type's Java class when that
        // class extends EditableType, after unwrapping a constructed super type to its generic
        // super type. Otherwise plain EditableType is used.
        if (typeClassName == null) {
            Type actualType = superType;
            if (actualType instanceof ConstructedType) {
                actualType = actualType.getSuperType();
                assert actualType != null : "The super type should not be null";
            }

            @SuppressWarnings("unchecked") Class<? extends Type> superTypeClass = actualType.getClass();
            typeClass = EditableType.class.isAssignableFrom(superTypeClass) ? superTypeClass : EditableType.class;
        } else {
            try {
                // An explicit type class is loaded and initialised through the namespace's class
                // loader.
                typeClass = Class.forName(typeClassName, true, namespace.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new XMLStreamException(addLocation("Error loading class '" + typeClassName + '\''), e);
            }
        }

        EditableType type = createType(name, superType, typeClass, typeClassName, instanceClassName);

        // The meta type receives the type-property and type-method members, while property, method
        // and event elements go to the type itself.
        StandardType metaType = type.getType();

        namespace.addObject(type);
        // Registered before any member is parsed, so the type is compiled on release even if
        // reading its members later throws.
        helper.addType(type);

        DataList<String> rawImports = new ArrayDataList<String>(StandardType.STRING_LIST);
        int event = readImports(rawImports);
        // With no imports, both the stored raw list and the resolved imports field are null.
        // Otherwise the resolved imports are used by every later TypeParser call for this type's
        // members.
        if (rawImports.isEmpty()) {
            rawImports = null;
            imports = null;
        } else {
            imports = com.raldaro.forge.ui.core.lang.compiler.Compiler.resolveImports(LOG, rawImports, namespace, name);
        }
        type.set("imports", rawImports);

        // Read the type properties
        while (event == START_ELEMENT && TYPE_PROPERTY.equals(reader.getLocalName())) {
            // Children must follow a fixed order. Each loop stops at the first element with
            // another name, and an element out of place reaches the final checkEndElement and is
            // rejected there.
            readProperty(metaType, StandardType.TYPE_PROPERTY, TYPE_PROPERTY);
            event = reader.nextTag();
        }

        // Read the type methods
        while (event == START_ELEMENT && TYPE_METHOD.equals(reader.getLocalName())) {
            readMethod(metaType, StandardType.METHOD, TYPE_METHOD);
            event = reader.nextTag();
        }

        // Read any properties of the new type
        event = readObjectProperties(type);

        // Read the declared properties
        Type propertyType = getMemberType(metaType, "declaredProperties");
        // Each declared property is created with the element type of the meta type's
        // declaredProperties list.
        while (event == START_ELEMENT && "property".equals(reader.getLocalName())) {
            readProperty(type, propertyType, "property");
            event = reader.nextTag();
        }

        // Read the declared methods
        Type methodType = getMemberType(metaType, "declaredMethods");
        while (event == START_ELEMENT && METHOD.equals(reader.getLocalName())) {
            readMethod(type, methodType, METHOD);
            event = reader.nextTag();
        }

        // Read the declared events
        Type eventType = getMemberType(metaType, "declaredEvents");
        while (event == START_ELEMENT && EVENT.equals(reader.getLocalName())) {
            readEvent(type, eventType);
            event = reader.nextTag();
        }

        // Read any static instances of this type
        while (event == START_ELEMENT && "object".equals(reader.getLocalName())) {
            // Object children become static instances whose type is the type being read.
            Writable instance = readObject(type, (String)null);
            type.addStaticInstance(instance);
            event = reader.nextTag();
        }

        checkEndElement(event, "type");
        // Cleared so the next type in a "types" list does not inherit these parameters. The field
        // is only assigned when the "parameters" attribute is present.
        typeParameters = null;
        // Made read-only only after all children are read; compilation still happens later,
        // through the helper.
        type.makeReadOnly();

        return type;
    }

    @NotNull
    private EditableType createType(@NotNull String name, @NotNull Type superType, @NotNull Class<?> typeClass, @Nullable String typeClassName,
            @Nullable String instanceClassName)
            throws XMLStreamException {
        EditableType type;
        // Any other class must extend EditableType. If asSubclass fails, the constructor is
        // missing or the constructor throws, the error is wrapped into an XMLStreamException.
        if (typeClass == EditableType.class) {
            type = new EditableType(name, namespace, typeParameters, superType, instanceClassName);
        } else {
            try {
                type = typeClass.asSubclass(EditableType.class).getConstructor(READ_PARAMS)
                        .newInstance(name, namespace, typeParameters, superType, instanceClassName);
            } catch (Exception e) {
                throw new XMLStreamException(addLocation("Error creating instance of '" + typeClassName + '\''), e);
            }
        }
        return type;
    }

    /**
     * Advances from the current start tag and collects the text of each consecutive import
     * element. It returns the event of the first tag that is not an import, which the caller
     * continues from. For <type><import>x</import><property/> it returns START_ELEMENT with the
     * reader on property.
     */
    private int readImports(@NotNull List<String> rawImports) throws XMLStreamException {
        int event;
        event = reader.nextTag();
        while (event == START_ELEMENT && IMPORT.equals(reader.getLocalName())) {
            checkCharacters();
            rawImports.add(reader.getText());
            checkEndElement(reader.nextTag(), IMPORT);
            event = reader.nextTag();
        }
        return event;
    }

    /**
     * The property is added to containingType, while type is the descriptor type given to the new
     * StandardProperty.
     */
    private void readProperty(@NotNull StandardType containingType, @NotNull Type type, @NotNull String elementName) throws XMLStreamException {
        String name = reader.getAttributeValue(null, NAME);
        if (name == null) {
            throw new XMLStreamException(addLocation("Missing name attribute"));
        }
        String valueTypeName = reader.getAttributeValue(null, "type");
        if (valueTypeName == null) {
            throw new XMLStreamException(addLocation("Missing type attribute"));
        }
        boolean reference = TRUE.equals(reader.getAttributeValue(null, IS_REFERENCE));
        boolean nullable = TRUE.equals(reader.getAttributeValue(null, IS_NULLABLE));
        Type valueType;
        try {
            // An unparseable value type logs a warning and falls back to UNKNOWN instead of
            // aborting the whole type.
            valueType = TypeParser.parse(valueTypeName, namespace, typeParameters, imports);
        } catch (ParseException e) {
            LOG.warn(addLocation("Error parsing value type: " + e.getMessage()), e);
            valueType = StandardType.UNKNOWN;
        }
        StandardProperty property = new StandardProperty(type, name, valueType);
        property.set("reference", Boolean.valueOf(reference));
        property.set("nullable", Boolean.valueOf(nullable));

        // Added before its children are read, so a failure in a default or accessor leaves the
        // property already on the containing type.
        containingType.addProperty(property);

        reader.nextTag();
        // readObjectProperties runs both before and after the optional default, so property
        // settings may appear on either side of it.
        int event = readObjectProperties(property);
        if (event == START_ELEMENT && DEFAULT.equals(reader.getLocalName())) {
            Object defaultValue = readValue(name, valueType, reference, "default value of property");
            // readValue leaves the reader on the closing default tag itself, hence getEventType
            // rather than nextTag.
            checkEndElement(reader.getEventType(), DEFAULT);
            reader.nextTag();

            property.set("defaultValue", defaultValue);
        }

        event = readObjectProperties(property);

        // Both accessors are optional, but a getter must come before a setter.
        event = readAccessor(property, GETTER, false, event);
        event = readAccessor(property, SETTER, true, event);

        checkEndElement(event, elementName);
    }

    /**
     * If the current tag is the named accessor, its text becomes an AccessorImpl stored under that
     * name ("getter" or "setter"). Otherwise nothing is consumed and the event is returned
     * unchanged.
     */
    private int readAccessor(@NotNull StandardProperty property, @NotNull String name, boolean setter, int event) throws XMLStreamException {
        if (event == START_ELEMENT && name.equals(reader.getLocalName())) {
            checkCharacters();
            property.set(name, new AccessorImpl(property, reader.getText(), setter));
            checkEndElement(reader.nextTag(), name);
            event = reader.nextTag();
        }
        return event;
    }

    private void readMethod(@NotNull StandardType containingType, @NotNull Type type, @NotNull String elementName) throws XMLStreamException {
        String name = reader.getAttributeValue(null, NAME);
        if (name == null) {
            throw new XMLStreamException(addLocation("Missing name attribute"));
        }
        String returnTypeName = reader.getAttributeValue(null, RETURN_TYPE);
        if (returnTypeName == null) {
            throw new XMLStreamException(addLocation("Missing return-type attribute"));
        }
        String parameters = reader.getAttributeValue(null, TYPE_PARAMETERS);

        // Methods without type-parameters get the shared empty list. Types are resolved against a
        // combined list with the method's parameters first and then the type's, e.g. a method <U>
        // on a type <T> resolves against [U, T].
        DataList<? extends Type> methodTypeParameters = StandardType.EMPTY_TYPE_LIST;
        DataList<? extends Type> allTypeParameters = typeParameters;
        if (parameters != null) {
            try {
                methodTypeParameters = TypeParser.parseParameters(parameters, namespace, imports);
                if (typeParameters == null) {
                    allTypeParameters = methodTypeParameters;
                } else {
                    DataList<Type> tmp = new ArrayDataList<Type>(StandardType.TYPE_LIST, methodTypeParameters);
                    tmp.addAll(typeParameters);
                    allTypeParameters = tmp;
                }
            } catch (ParseException e) {
                throw new XMLStreamException(addLocation("Error parsing method type parameters: " + e.getMessage()), e);
            }
        }

        Type returnType;
        try {
            returnType = TypeParser.parse(returnTypeName, namespace, allTypeParameters, imports);
        } catch (ParseException e) {
            LOG.warn(addLocation("Error parsing return type: " + e.getMessage()), e);
            returnType = StandardType.UNKNOWN;
        }

        boolean returnNullable = TRUE.equals(reader.getAttributeValue(null, IS_RETURN_NULLABLE));

        StandardMethod method = new StandardMethod(type, name, returnType, returnNullable, methodTypeParameters, null, null);

        if (TRUE.equals(reader.getAttributeValue(null, ABSTRACT))) {
            method.set("abstract", Boolean.TRUE);
        }

        int event = reader.nextTag();
        // Settings are read only when the first child is a set element.
        if (event == START_ELEMENT && "set".equals(reader.getLocalName())) {
            event = readObjectProperties(method);
        }

        DataList<StandardParameter> parameters_ = null;
        if (event == START_ELEMENT && PARAMETER.equals(reader.getLocalName())) {
            parameters_ = readParameters(allTypeParameters);
            method.set("parameters", parameters_);
            // readParameters stops on the first tag that is not a parameter without consuming it,
            // so the current event is taken from the reader.
            event = reader.getEventType();
        }

        // Accessor-like methods are rejected: a get- or is-prefixed name with no parameter
        // elements, or a set-prefixed name with exactly one parameter, throws. The test is a plain
        // prefix match, so a parameterless isolate is rejected too, while getItem(index) and
        // setRange(a, b) pass.
        if (name.startsWith("get") || name.startsWith("is")) {
            if (parameters_ == null) {
                throw new XMLStreamException(addLocation("The method " + name + " should be declared as a property"));
            }
        } else if (name.startsWith("set")) {
            if (parameters_ != null && parameters_.size() == 1) {
                throw new XMLStreamException(addLocation("The method " + name + " should be declared as a property"));
            }
        }

        if (event == START_ELEMENT && SCRIPT.equals(reader.getLocalName())) {
            checkCharacters();
            method.set("script", reader.getText());
            checkEndElement(reader.nextTag(), SCRIPT);
            event = reader.nextTag();
        }

        // Unlike properties, methods are added only after all their children have been parsed.
        containingType.addMethod(method);

        checkEndElement(event, elementName);
    }

    /**
     * Events declare no type parameters of their own; their parameters resolve only against the
     * type's.
     */
    private void readEvent(@NotNull StandardType containingType, @NotNull Type type) throws XMLStreamException {
        String name = reader.getAttributeValue(null, NAME);
        if (name == null) {
            throw new XMLStreamException(addLocation("Missing name attribute"));
        }

        StandardEvent event = new StandardEvent(type, name, null);
        int xmlEvent = reader.nextTag();
        if (xmlEvent == START_ELEMENT && "set".equals(reader.getLocalName())) {
            xmlEvent = readObjectProperties(event);
        }

        if (xmlEvent == START_ELEMENT && PARAMETER.equals(reader.getLocalName())) {
            event.set("parameters", readParameters(typeParameters));
            xmlEvent = reader.getEventType();
        }

        containingType.addEvent(event);

        checkEndElement(xmlEvent, EVENT);
    }

    @NotNull
    private DataList<StandardParameter> readParameters(@Nullable DataList<? extends Type> currentTypeParameters) throws XMLStreamException {
        // Starts at the current event, since the caller has already positioned the reader on the
        // first parameter start tag.
        DataList<StandardParameter> parameters = new ArrayDataList<StandardParameter>(StandardType.PARAMETER_LIST);
        int event = reader.getEventType();
        while (event == START_ELEMENT && PARAMETER.equals(reader.getLocalName())) {
            String name = reader.getAttributeValue(null, NAME);
            if (name == null) {
                throw new XMLStreamException(addLocation("Missing name attribute"));
            }
            String valueTypeName = reader.getAttributeValue(null, "type");
            if (valueTypeName == null) {
                throw new XMLStreamException(addLocation("Missing type attribute"));
            }
            Type valueType;
            try {
                valueType = TypeParser.parse(valueTypeName, namespace, currentTypeParameters, imports);
            } catch (ParseException e) {
                LOG.warn(addLocation("Error parsing value type: " + e.getMessage()), e);
                valueType = StandardType.UNKNOWN;
            }
            boolean nullable = TRUE.equals(reader.getAttributeValue(null, IS_NULLABLE));
            parameters.add(new StandardParameter(name, valueType, nullable));
            // Each parameter must be an empty element whose end tag follows directly.
            checkEndElement(reader.nextTag(), PARAMETER);
            event = reader.nextTag();
        }
        return parameters;
    }

    @NotNull
    private static Type getMemberType(@NotNull Type metaType, @NotNull String name) {
        Property property = metaType.getProperty(name);
        assert property != null : "Property '" + name + "' not found";
        return property.getValueType().getTypeArguments().get(0).getType();
    }

    /**
     * Per-thread record of how deeply reads are nested and which types were read since the count
     * last left zero.
     */
    private static class ThreadHelper {
        private static final ThreadLocal<ThreadHelper> LOCAL = new ThreadLocal<ThreadHelper>();

        /**
         * Incremented by grab and decremented by release; compilation happens on the transition to
         * zero.
         */
        private int loadCount;
        /**
         * Types waiting to be compiled, in the order they were read.
         */
        private final List<EditableType> loading = new ArrayList<EditableType>();

        @NotNull
        public static ThreadHelper get() {
            // Created lazily, once per thread.
            ThreadHelper instance = LOCAL.get();
            if (instance == null) {
                instance = new ThreadHelper();
                LOCAL.set(instance);
            }
            return instance;
        }

        public void grab() {
            loadCount++;
        }

        public void release() {
            loadCount--;
            // The thread-local is dropped before compiling, so a later get on this thread starts a
            // fresh helper with a zero count and an empty list.
            if (loadCount == 0) {
                LOCAL.remove();
                for (EditableType type : loading) {
                    type.compile();
                }
            }
        }

        public void addType(@NotNull EditableType type) {
            // No duplicate check: a type added twice is compiled twice.
            loading.add(type);
        }
    }
}
