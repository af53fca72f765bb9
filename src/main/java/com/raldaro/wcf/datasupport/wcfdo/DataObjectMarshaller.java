package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Marshallers for data objects must extend this base class.
 */
public abstract class DataObjectMarshaller<T extends DataObject> {

    /**
     * Mapping of type to editor class.
     */
    private static Map<Type, Class<?>> marshallableTypes;

    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog(DataObjectMarshaller.class);

    /**
     * The encoding to use.
     */
    protected static final String ENCODING = "UTF-8";

    /**
     * Type element.
     */
    protected static final String TYPE = "type";

    /**
     * Set element.
     */
    protected static final String SET = "set";

    /**
     * Property element.
     */
    protected static final String PROPERTY = "property";

    /**
     * Object element.
     */
    protected static final String OBJECT = "object";

    /**
     * List element.
     */
    private static final String LIST = "list";

    /**
     * Item element.
     */
    private static final String ITEM = "item";

    /**
     * An empty string array.
     */
    protected static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Namespace uris.
     */
    protected static final String[] URIS = new String[] {"", "http://www.w3.org/XML/1998/namespace"};

    /**
     * Data namespace we are marshalling for.
     */
    protected final String uri;

    /**
     * Index for namespace lookup.
     */
    protected final int index;

    /**
     * Marshaller constructor.
     *
     * @param uri the namespace uri of the type namespace.
     * @param index the index for the namespace lookup.
     */
    protected DataObjectMarshaller(String uri, int index) {
        // The index selects this marshaller's namespace in the marshalling context and is used for
        // every object, set, list and item tag written here.
        this.uri = uri;
        this.index = index;
    }

    /**
     * Get the collection of types that have specific marshalling implemented.
     *
     * @return The marshallable types.
     */
    public static Collection<Type> getMarshallableTypes() {
        // Built on the first call only. A type whose "editor" annotation is missing or names a
        // class that cannot be loaded is left out, so the set can hold fewer than the eight types
        // listed. The map is wrapped unmodifiable so callers cannot change the shared key set.
        if (marshallableTypes == null) {
            Map<Type, Class<?>> types = new HashMap<Type, Class<?>>(8);
            addEditorClass(TypeRegistry.WCF_BOOLEAN, types);
            addEditorClass(TypeRegistry.WCF_DATE, types);
            addEditorClass(TypeRegistry.WCF_DOUBLE, types);
            addEditorClass(TypeRegistry.WCF_INTEGER, types);
            addEditorClass(TypeRegistry.WCF_LONG, types);
            addEditorClass(TypeRegistry.WCF_STRING, types);
            addEditorClass(TypeRegistry.WCF_TYPE, types);
            addEditorClass(TypeRegistry.WCF_UNIT, types);
            marshallableTypes = Collections.unmodifiableMap(types);
        }
        return marshallableTypes.keySet();
    }

    /**
     * Helper method for adding supported types and their editors to the known set.
     *
     * @param stdType The type.
     * @param map The map to add them to.
     */
    private static void addEditorClass(Type stdType, Map<Type, Class<?>> map) {
        Class<?> editorClass = getEditorClass(stdType);
        if (editorClass != null) {
            map.put(stdType, editorClass);
        }
    }

    /**
     * Get the editor instance class for the given type.
     *
     * @param stdType The type to get the editor class for.
     * @return The editor class instance, if available, or null.
     */
    public static Class<?> getEditorClass(Type stdType) {
        // The class is loaded and initialized through the thread's context class loader. A class
        // that cannot be found is logged and gives null rather than an exception.
        String editorClassName = (String) stdType.getAnnotation("editor");
        if (editorClassName != null) {
            try {
                return Class.forName(editorClassName, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                LOG.error("Cannot find editor class: " + editorClassName, e);
            }
        }
        return null;
    }

    /**
     * Get a type from the registry.
     *
     * @param name The unqualified name of the type.
     * @return The corresponding type, if available.
     */
    @Nullable
    protected abstract Type getType(@NotNull String name);

    /**
     * Create a new data object instance.
     *
     * @param ctx The unmarshaller context we are working with.
     * @param type The type of the object to be marshalled.
     * @return The new data object.
     * @throws JiBXException on error.
     */
    @NotNull
    protected abstract T createDataObject(@NotNull UnmarshallingContext ctx, @NotNull Type type)
        throws JiBXException;

    /**
     * Set the provided value on the given data object for the supplied property instance.
     *
     * @param dataObject The data object to set the value onto.
     * @param property The property instance.
     * @param value The value to be set.
     */
    protected abstract void setValue(@NotNull T dataObject, @NotNull Property property,
                                     @Nullable Object value);

    /**
     * Called after unmarshalling of the supplied data object has been completed.
     *
     * @param dataObject The data object that has been unmarshalled.
     */
    protected abstract void setupObject(@NotNull T dataObject);

    /**
     * For types find the populated WCF type instance in the type registry.
     *
     * @param name The type name, either unqualified or prefixed with its namespace and a colon.
     * @return The type instance, if available.
     */
    @Nullable
    protected Type findType(@NotNull final String name) {
        // Only the first colon splits the name, so "a:b:c" gives uri "a" and local name "b:c". A
        // name with no colon is resolved by the subclass through getType.
        int pos = name.indexOf(':');
        if (pos == -1) {
            return getType(name);
        }
        String uri = name.substring(0, pos);
        String localName = name.substring(pos + 1);
        return TypeRegistry.getType(uri, localName);
    }

    /**
     * Builds the proper, possibly qualified, type name.
     *
     * @param namespace The namespace of the containing object.
     * @param type The type being marshalled.
     * @return The proper name.
     */
    protected static String getTypeName(String namespace, Type type) {
        // Within the same namespace the short name is enough; otherwise the qualified name is
        // written. findType accepts either form.
        return namespace.equals(type.getNamespace()) ? type.getName() : type.getQualifiedName();
    }

    /**
     * Marshal a data object value.
     *
     * @param ctx The marshalling context.
     * @param dataObject The data object value to be marshalled.
     * @param namespace The type namespace.
     * @param type The expected type for the object that is specifically needed.
     * @throws JiBXException on error.
     */
    protected void marshalObject(MarshallingContext ctx, DataObject dataObject, String namespace,
                                 Type type) throws JiBXException {
        // The type attribute is written only when the runtime type is not the very same instance
        // as the expected type. parseObjectType falls back to the expected type when the attribute
        // is absent, so both sides must keep this rule. Attribute index 0 is the empty namespace
        // in URIS.
        ctx.startTagAttributes(index, OBJECT);
        Type dataObjectType = dataObject.getType();
        if (dataObjectType != type) {
            ctx.attribute(0, TYPE, getTypeName(namespace, dataObjectType));
        }
        ctx.closeStartContent();
        marshallProperties(ctx, dataObject, namespace);
        ctx.endTag(index, OBJECT);
    }

    /**
     * Marshall all of the value properties for a single data object.
     *
     * @param ctx The marshalling context.
     * @param dataObject The data object to marshal the properties from.
     * @param namespace The namespace of the data values being marshalled.
     * @throws JiBXException on marshalling error.
     */
    protected void marshallProperties(@NotNull MarshallingContext ctx, @NotNull DataObject dataObject,
                                      @NotNull String namespace) throws JiBXException {
        // Values equal to the property default are not written, so readers must restore them from
        // the default. equals is class-sensitive: an Integer 0 does not match a Long 0 default and
        // is written.
        for (Property p : dataObject.getType().getProperties()) {
            Object value = dataObject.get(p, null);
            // Ignore properties with null or default values during marshalling.
            // Also, ignore any properties loosely identified as localizable from being marshalled.
            // This would be indicated by having a true value for the 'localizable' property
            // annotation.
            if (value != null && !value.equals(p.getDefault()) &&
                p.getAnnotation("localizable") != Boolean.TRUE) {
                marshallProperty(ctx, namespace, p, value);
            }
        }
    }

    /**
     * Helper method for marshalling a single property value.
     *
     * @param ctx The marshalling context.
     * @param namespace The data namespace.
     * @param p The property.
     * @param value The value to be marshalled.
     * @throws JiBXException when marshalling fails.
     */
    protected void marshallProperty(MarshallingContext ctx, String namespace, Property p,
                                    Object value) throws JiBXException {
        // Each property is written as a set element carrying the property name, with its value as
        // content.
        ctx.startTagAttributes(index, SET).
            attribute(0, PROPERTY, p.getName()).
            closeStartContent();
        marshallValue(ctx, value, namespace, p.getValueType(), p.isReference());
        ctx.endTag(index, SET);
    }

    /**
     * Store a data object reference.
     *
     * @param ctx The marshalling context.
     * @param namespace The data namespace being marshalled for.
     * @param type The type we are expecting, or which is part of the encompassing container.
     * @param dataObject The referenced object to be marshalled.
     * @throws JiBXException if the referenced object is not valid to be stored as a reference.
     */
    protected void storeReference(@NotNull MarshallingContext ctx, @NotNull String namespace,
                                  @NotNull Type type, @NotNull DataObject dataObject)
        throws JiBXException {
        // A reference is written as the key text alone, or as "<type name>|key" when the runtime
        // type differs from the expected one. loadReference splits this at the first '|'. A key of
        // 42 on a subtype gives "<subtype name>|42".
        Type dataObjectType = dataObject.getType();
        String keyProperty = (String) dataObjectType.getAnnotation("keyProperty");
        if (keyProperty == null) {
            throw new JiBXException(
                "The type of a referenced object must have the keyProperty annotation set");
        }
        Object key = dataObject.get(keyProperty, null);
        if (key == null) {
            throw new JiBXException("Referenced objects must have a non-null key");
        }
        if (dataObjectType != type) {
            ctx.content(getTypeName(namespace, dataObjectType)).content("|");
        }
        ctx.content(key.toString());
    }

    /**
     * Called during deserialization to load a reference to a data object.
     *
     * @param ctx The JiBX unmarshalling context.
     * @param type The expected type of the object, if no type component is available.
     * @param name The type information and key value for the reference.
     * @param description Type description of the item the reference was found in.
     * @param item The name of the item the reference was found in.
     * @return The data object reference, if it could be found, or null if the reference has a null
     *         value or reference cannot be found.
     * @throws JiBXException on error.
     */
    @Nullable
    protected Object loadReference(@NotNull UnmarshallingContext ctx, @NotNull Type type,
                                   @NotNull String name, @NotNull String description,
                                   @NotNull String item) throws JiBXException {
        final Type dataObjectType;
        final String value;
        // Text without '|' is taken as a key of the expected type. A type or instance that cannot
        // be found is logged and yields null instead of failing, so the property is left unset.
        int splitPos = name.indexOf('|');
        if (splitPos == -1) {
            dataObjectType = type;
            value = name;
        } else {
            String refType = name.substring(0, splitPos);
            value = name.substring(splitPos + 1);
            dataObjectType = findType(refType);
            if (dataObjectType == null) {
                logWarning(LOG, ctx, "Error loading " + description + ' ' + item + ", type for " +
                    "reference not found: " + refType);
                return null;
            }
        }
        Object result = dataObjectType.getInstance(value);
        if (result == null) {
            logWarning(LOG, ctx, "Referenced object in " + description + ' ' +
                item + " not found: " + name);
        }
        return result;
    }

    /**
     * Marshall a value.
     *
     * @param ctx Marshalling context.
     * @param value Value to be marshalled.
     * @param namespace Data namespace being marshalled for.
     * @param type The expected type for the value, or the value type is not available.
     * @param isReference Should the value be treated as a data object reference.
     * @throws JiBXException on marshalling error.
     */
    protected void marshallValue(MarshallingContext ctx, Object value, String namespace, Type type,
                                 boolean isReference) throws JiBXException {
        // A null value writes nothing. The order of checks matters: lists come before the
        // reference check so each item is handled with the same reference flag, and references
        // come before IMarshallable and DataObject so a referenced object is written as its key
        // rather than nested.
        if (value != null) {
            if (value instanceof Boolean) {
                // Only store the false value, to avoid the open/close tag pair.
                if (value == Boolean.FALSE) {
                    // Must provide the content if its a boolean value - could be false.  If it is
                    // true we don't provide the values which will get unmarshalled as default (true).
                    ctx.content("false");
                }
            } else if (value instanceof Number) {
                ctx.content(value.toString());
            } else if (value instanceof String) {
                try {
                    // Strings are written as CDATA so markup characters need no escaping.
                    ctx.writeCData((String) value);
                } catch (IOException e) {
                    throw new JiBXException("Error writing string", e);
                }
            } else if (value instanceof Date) {
                // parseValue reads this back with convertDate.
                ctx.content(Utility.serializeDateTime((Date) value));
            } else if (value instanceof Type) {
                ctx.content(getTypeName(namespace, (Type) value));
            } else if (value instanceof List<?>) {
                // Items are written with the list's own type and reference flag.
                ctx.startTag(index, LIST);
                for (Object item : (List<?>) value) {
                    ctx.startTag(index, ITEM);
                    marshallValue(ctx, item, namespace, type, isReference);
                    ctx.endTag(index, ITEM);
                }
                ctx.endTag(index, LIST);
            } else if (isReference) {
                if (value instanceof DataObject) {
                    storeReference(ctx, namespace, type, (DataObject) value);
                } else {
                    throw new JiBXException("Referenced objects must be data objects, found a: " +
                        value.getClass().getName());
                }
            } else if (value instanceof IMarshallable) {
                ((IMarshallable) value).marshal(ctx);
            } else if (value instanceof DataObject) {
                marshalObject(ctx, (DataObject) value, namespace, type);
            } else {
                throw new JiBXException("Can't marshall object of type: " +
                    value.getClass().getName());
            }
        }
    }

    /**
     * Used to parse a data object.
     *
     * @param ctx The JiBX unmarshalling context.
     * @param type The expected type of the object; the actual object type must be a sub-type of it.
     * @return The data object instance.
     * @throws JiBXException on parsing error or if type of the object cannot be found.
     */
    protected T parseObject(UnmarshallingContext ctx, Type type) throws JiBXException {
        // Order matters: the type attribute can only be read at the start tag, properties follow
        // it, and setupObject runs only after the end tag has been consumed.
        Type elementType = parseObjectType(ctx, type);
        T dataObject = createDataObject(ctx, elementType);
        loadObjectProperties(ctx, elementType, dataObject);
        ctx.parsePastEndTag(uri, OBJECT);
        setupObject(dataObject);
        return dataObject;
    }

    /**
     * Strips out and parses the element (or object) type information on the parsing context.
     *
     * @param ctx The unmarshalling context.
     * @param type The expected element type.
     * @return The type found, or the provided value if not available.
     * @throws JiBXException on error.
     */
    protected Type parseObjectType(UnmarshallingContext ctx, Type type) throws JiBXException {
        // Attributes must be read before parsePastStartTag moves past the start tag.
        String name = ctx.attributeText(null, TYPE, null);
        Type elementType;

        ctx.parsePastStartTag(uri, OBJECT);
        if (name == null) {
            elementType = type;
        } else {
            elementType = findType(name);
            // Ensure we have a valid object type which is a subtype of the expected property type
            // if the type was specified.
            if (elementType == null) {
                // throwException always throws, so these return statements are never reached.
                ctx.throwException("Object type not found: " + name);
                return null;
            }
            // The declared type must be the expected type or one of its subtypes; otherwise
            // unmarshalling fails.
            if (!TypeSupport.isAssignableFrom(type, elementType)) {
                ctx.throwException("The object type: " + name + " must be a subtype of: " +
                    type.getQualifiedName());
                return null;
            }
        }
        return elementType;
    }

    /**
     * Load object properties into the data object instance from the unmarshalling context.
     *
     * @param ctx The unmarshalling context.
     * @param type Type describing the data object being loaded.
     * @param dataObject The data object instance to load the values into.
     * @throws JiBXException on parsing error.
     */
    protected void loadObjectProperties(UnmarshallingContext ctx, Type type, T dataObject)
        throws JiBXException {
        // Each set element is consumed fully, including unknown properties, so that parsing stays
        // aligned with the next element. An IllegalArgumentException from setValue is turned into
        // a JiBXException that carries the position.
        while (ctx.isAt(uri, SET)) {
            String name = ctx.attributeText(null, PROPERTY);
            ctx.parsePastStartTag(uri, SET);
            // Try to look up the property and parse into the appropriate value. If we can't
            // figure out the property parse the value as a string to prevent parsing errors.
            Property p = type.findProperty(name);
            if (p == null) {
                logWarning(LOG, ctx, "The type '" + type.getQualifiedName() +
                    "' does not have a property: " + name);
                parseValue(ctx, TypeRegistry.WCF_STRING, ctx.isAt(uri, LIST), false, "value of property", name);
            } else {
                try {
                    Object value = parseValue(ctx, p.getValueType(), p.isMany(),
                        p.isReference(), "value of property", name);
                    setValue(dataObject, p, value);
                } catch (IllegalArgumentException e) {
                    ctx.throwException("Error setting property", e);
                }
            }
            ctx.parsePastEndTag(uri, SET);
        }
    }

    /**
     * Attempt to parse a value.
     *
     * @param ctx The unmarshalling context.
     * @param type Type of the value.
     * @param isMany Is the value a collection, or not.
     * @param isReference If the value represents a reference to a data object.
     * @param description Description of the item that is being loaded.
     * @param name Name of the item that is being loaded, for error reporting.
     * @return The parsed value, or null if it should be ignored.
     * @throws JiBXException on parsing error.
     */
    protected Object parseValue(@NotNull UnmarshallingContext ctx, @NotNull Type type, boolean isMany,
                                boolean isReference, @NotNull String description,
                                @NotNull String name) throws JiBXException {
        // For a many-valued property with no list element the result is null. Single values are
        // chosen by instance class, with the reference flag checked only after all simple classes.
        Object result = null;
        if (isMany) {
            if (ctx.isAt(uri, LIST)) {
                ctx.parsePastStartTag(uri, LIST);
                List<Object> list = new ArrayList<Object>();
                while (ctx.isAt(uri, ITEM)) {
                    ctx.parsePastStartTag(uri, ITEM);
                    list.add(parseValue(ctx, type, false, isReference, description, name));
                    ctx.parsePastEndTag(uri, ITEM);
                }
                ctx.parsePastEndTag(uri, LIST);
                result = list;
            }
        } else {
            Class<?> valueClass = type.getInstanceClass();
            if (valueClass.equals(Boolean.class)) {
                String s = ctx.parseContentText();
                // Empty content means true, matching how marshallValue writes true; any other
                // text, including "TRUE", gives false.
                result = (s.length() == 0 || "true".equals(s)) ? Boolean.TRUE : Boolean.FALSE;
            } else if (valueClass.equals(Integer.class)) {
                String s = ctx.parseContentText();
                try {
                    // Numbers that cannot be parsed are logged, and the value stays null instead
                    // of failing the load.
                    result = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    logWarning(LOG, ctx, "Error parsing integer value loading " + description + ' ' + name + ", " +
                        "input string: " + s);
                }
            } else if (valueClass.equals(Long.class)) {
                String s = ctx.parseContentText();
                try {
                    result = Long.parseLong(s);
                } catch (NumberFormatException e) {
                    logWarning(LOG, ctx, "Error parsing long value loading " + description + ' ' + name + ", " +
                        "input string: " + s);
                }
            } else if (valueClass.equals(Float.class)) {
                String s = ctx.parseContentText();
                try {
                    result = Float.parseFloat(s);
                } catch (NumberFormatException e) {
                    logWarning(LOG, ctx, "Error parsing float value loading " + description + ' ' + name + ", " +
                        "input string: " + s);
                }
            } else if (valueClass.equals(Double.class) || valueClass.equals(Number.class)) {
                String s = ctx.parseContentText();
                try {
                    // A property typed as Number is always read back as a Double.
                    result = Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    logWarning(LOG, ctx, "Error parsing double value loading " + description + ' ' + name + ", " +
                        "input string: " + s);
                }
            } else if (valueClass.equals(String.class)) {
                // Surrounding blanks are trimmed, and blank content becomes null.
                result = StringUtils.trimToNull(ctx.parseContentText());
            } else if (valueClass.equals(Date.class)) {
                result = ctx.convertDate(ctx.parseContentText());
            } else if (type == TypeRegistry.WCF_TYPE) {
                String s = ctx.parseContentText();
                result = findType(s);
                if (result == null) {
                    logWarning(LOG, ctx, "Referenced type not found loading " + description + ' ' + name + ", " +
                        "type name: " + s);
                }
            } else if (isReference) {
                String s = ctx.parseContentText();
                // Empty reference text gives null without a warning.
                if (StringUtils.isNotEmpty(s)) {
                    result = loadReference(ctx, type, s, description, name);
                }
            } else if (ctx.isAt(uri, OBJECT)) {
                result = parseObject(ctx, type);
            } else {
                // Content that is not an object element is left to whichever unmarshaller is bound
                // to that element.
                result = ctx.unmarshalElement();
            }
        }
        return result;
    }

    /**
     * Write a warning to the log including position information.
     *
     * @param log Log instance to write to.
     * @param ctx The unmarshalling context.
     * @param msg The base warning message.
     */
    protected void logWarning(@NotNull Log log, @NotNull UnmarshallingContext ctx,
                              @NotNull String msg) {
        // The position string lets a warning be traced to its place in the source document.
        log.warn(msg + ' ' + ctx.buildPositionString());
    }

    /**
     * Write a warning to the log including position information.
     *
     * @param log Log instance to write to.
     * @param ctx The unmarshalling context.
     * @param msg The base warning message.
     * @param throwable Exception that should also be logged.
     */
    protected void logWarning(@NotNull Log log, @NotNull UnmarshallingContext ctx, @NotNull String msg,
                              @NotNull Throwable throwable) {
        log.warn(msg + ' ' + ctx.buildPositionString(), throwable);
    }

}
