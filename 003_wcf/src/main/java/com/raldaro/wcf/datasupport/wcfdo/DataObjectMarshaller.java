package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper methods for marshalling/serializing data objects to/from xml.
 */
public abstract class DataObjectMarshaller<T extends DataObject>
    extends BaseMarshaller
{
    private static final Log LOG = LogFactory.getLog(DataObjectMarshaller.class);

    private static Set<Type> marshallableTypes;
    protected static final String ENCODING = "UTF-8";
    protected static final String TYPE = "type";
    protected static final String SET = "set";
    protected static final String PROPERTY = "property";
    protected static final String OBJECT = "object";
    protected static final String LIST = "list";
    protected static final String ITEM = "item";
    private static final String NATIVE = "native";
    private static final String CLASS = "class";
    private static final String NAMESPACE_URI = "urn:quest-com:forge-objects-1-0";
    private final String resourceName;

    private DateFormat formatter;

    protected DataObjectMarshaller()
    {
        resourceName = null;
    }

    protected DataObjectMarshaller(@NotNull final String resourceName)
    {
        this.resourceName = resourceName;
    }

    /**
     * Return all type that data object marshalling/unmarshalling supports.
     *
     * @return the read-only set of {@link Type type}s.
     */
    @NotNull
    public static Collection<Type> getMarshallableTypes()
    {
        if (null == marshallableTypes)
        {
            final Set<Type> tmp = new HashSet<Type>();
            addEditorClass(TypeRegistry.WCF_BOOLEAN, tmp);
            addEditorClass(TypeRegistry.WCF_DATE, tmp);
            addEditorClass(TypeRegistry.WCF_DOUBLE, tmp);
            addEditorClass(TypeRegistry.WCF_INTEGER, tmp);
            addEditorClass(TypeRegistry.WCF_LONG, tmp);
            addEditorClass(TypeRegistry.WCF_STRING, tmp);
            addEditorClass(TypeRegistry.WCF_TYPE, tmp);
            addEditorClass(TypeRegistry.WCF_UNIT, tmp);

            marshallableTypes = Collections.unmodifiableSet(tmp);
        }

        return marshallableTypes;
    }

    private static void addEditorClass(
        @NotNull final Type stdType,
        @NotNull final Set<Type> set
    )
    {
        final Object editorClass = stdType.getAnnotation("editor");
        if (null != editorClass)
        {
            set.add(stdType);
        }
    }

    @Nullable
    protected abstract Type getType(
        @NotNull String name
    );

    @NotNull
    protected abstract T createDataObject(
        @NotNull Type type,
        @NotNull Location location
    )
        throws XMLStreamException;

    protected abstract void setValue(
        @NotNull T object,
        @NotNull Property property,
        @Nullable Object value
    );

    protected abstract void setupObject(
        @NotNull T object,
        @Nullable Object setupData
    );

    @Nullable
    protected Type findType(
        @NotNull final String typeName
    )
    {
        // Check if this is just the name or namespace:name..
        final int separator = typeName.indexOf(':');
        if (separator == -1)
        {
            return getType(typeName);
        }
        else
        {
            // Got namespace:name..
            final String namespace = typeName.substring(0, separator);
            final String name = typeName.substring(separator + 1);

            return TypeRegistry.getType(namespace, name);
        }
    }

    @NotNull
    protected static String getTypeName(
        @Nullable final String namespace,
        @NotNull final Type type
    )
    {
        // Check to see if we need to write the type qualified with the namespace
        if (type.getNamespace().equals(namespace))
        {
            return type.getName();
        }
        else
        {
            return type.getQualifiedName();
        }
    }

    protected void writeReference(
        @NotNull final XMLStreamWriter writer,
        @Nullable final String namespace,
        @NotNull final Type type,
        @NotNull final DataObject dataObject
    )
        throws XMLStreamException
    {
        // Get the key property for the data object...
        final Type dataObjectType = dataObject.getType();
        final String keyProperty = (String)dataObjectType.getAnnotation("keyProperty");
        if (keyProperty == null)
        {
            throw new XMLStreamException("The type of a referenced object must have the keyProperty annotation set");
        }

        // Get the value from the key property...
        final Object key = dataObject.get(keyProperty, null);
        if (key == null)
        {
            throw new XMLStreamException("Referenced objects must have a non-null key");
        }

        // If the data object type differs from the reference type
        // write the type prefixed to the reference.
        if (dataObjectType != type)
        {
            writer.writeCharacters(getTypeName(namespace, dataObjectType));
            writer.writeCharacters("|");
        }

        // Write the key value.
        writer.writeCharacters(key.toString());
    }

    @Nullable
    protected Object readReference(
        @NotNull final XMLStreamReader reader,
        @NotNull final Type type,
        @NotNull final String id,
        @NotNull final String description,
        @NotNull final String name
    )
        throws XMLStreamException
    {
        // Check if the reference is prefixed by a type name.
        // If so, load the type instead of the passed in type.
        Type actualType;
        String key;
        final int separator = id.indexOf('|');
        if (separator == -1)
        {
            actualType = type;
            key = id;
        }
        else
        {
            // Get the actual type and the key for the object...
            final String typeName = id.substring(0, separator);
            key = id.substring(separator + 1);

            // Find the actual type
            actualType = findType(typeName);
            if (actualType == null)
            {
                LOG.warn(addLocation("Error loading " + description + ' ' + name + ", type for reference not found: " + typeName, reader, resourceName));
                return null;
            }
        }

        // Instantiate the referenced instance
        Object instance = actualType.getInstance(key);

        if (instance == null)
        {
            LOG.warn(addLocation("Referenced object in " + description + ' ' + name + " not found: " + id, reader, resourceName));
        }

        return instance;
    }

    protected void writeObject(
        @NotNull final XMLStreamWriter writer,
        @NotNull final DataObject dataObject,
        @Nullable final String namespace,
        @Nullable final Type type,
        final boolean topLevel
    )
        throws XMLStreamException
    {
        // <object type="..."> ...properties </object>
        writer.writeStartElement(OBJECT);

        final Type dataObjectType = dataObject.getType();
        if (dataObjectType != type)
        {
            writer.writeAttribute(TYPE, getTypeName(namespace, dataObjectType));
        }

        // If this is the top-level object, set the default namespace
        if (topLevel)
        {
            writer.writeDefaultNamespace(NAMESPACE_URI);
        }

        // If there are properties, write them as sets
        if (!dataObjectType.getProperties().isEmpty())
        {
            writeProperties(writer, dataObject, namespace);
        }

        writer.writeEndElement();
    }

    protected void writeProperties(@NotNull final XMLStreamWriter writer, @NotNull final DataObject dataObject, @Nullable final String namespace) throws XMLStreamException
    {
        final Type dataObjectType = dataObject.getType();

        // Write each set property...
        for (final Property p : dataObjectType.getProperties())
        {
            // Skip transient or localizable properties...
            if (!(p.getAnnotation("transient") == Boolean.TRUE || p.getAnnotation("localizable") == Boolean.TRUE))
            {
                final Object value = dataObject.get(p, null);
                if (value != null)
                {
                    if (shouldWrite(dataObject, p, value))
                    {
                        writeProperty(writer, namespace, p, value);
                    }
                }
            }
        }
    }

    protected boolean shouldWrite(@NotNull final DataObject dataObject, @NotNull final Property property, @NotNull final Object value)
    {
        return !value.equals(property.getDefault());
    }

    protected void writeProperty(@NotNull final XMLStreamWriter writer, @Nullable final String namespace, @NotNull final Property p, @NotNull final Object value)
        throws XMLStreamException
    {
        final Type valueType = p.getValueType();
        if (valueType != null)
        {
            // <set property="...">value or <object>..</object> or <list><item>...</item></list></set>
            writer.writeStartElement(SET);
            writer.writeAttribute(PROPERTY, p.getName());
            writeValue(writer, value, namespace, valueType, p.isReference());
            writer.writeEndElement();
        }
        else
        {
            LOG.warn("Value type not found for property " + p.getName() + " of type " + p.getContainingType().getName());
        }
    }

    protected void writeList(
        @NotNull final XMLStreamWriter writer,
        @NotNull final Collection<?> list,
        @Nullable final String namespace,
        @NotNull final Type type,
        final boolean reference,
        final boolean topLevel
    )
        throws XMLStreamException
    {
        // <list>..
        writer.writeStartElement(LIST);

        // If this is the top-level, set the default namespace
        if (topLevel)
        {
            writer.writeDefaultNamespace(NAMESPACE_URI);
        }

        // Write each item in the list
        for (final Object item : list)
        {
            // <item> ...value </item>
            writer.writeStartElement(ITEM);
            writeValue(writer, item, namespace, type, reference);
            writer.writeEndElement();
        }

        // end list
        writer.writeEndElement();
    }

    protected void writeValue(@NotNull final XMLStreamWriter writer, @NotNull final Object o, @Nullable final String namespace, @NotNull final Type type, final boolean reference)
        throws XMLStreamException
    {
        // Write the object value
        if (o instanceof List)
        {
            writeList(writer, (List<?>)o, namespace, type, reference, false);
        }
        else if (reference)
        {
            // Write the reference.
            // If the encoded object is a type, write the type name
            if (o instanceof Type)
            {
                final Type refType = (Type)o;
                writer.writeCharacters(getTypeName(namespace, refType));
            }
            else
            {
                if (o instanceof DataObject)
                {
                    final DataObject dataObject = (DataObject)o;
                    writeReference(writer, namespace, type, dataObject);
                }
                else
                {
                    throw new XMLStreamException("Referenced objects must be data objects, found a: " + o.getClass().getName());
                }
            }
        }
        else if (o instanceof DataObject)
        {
            // An object is to be stored
            writeObject(writer, (DataObject)o, namespace, type, false);
        }
        else if (isNativeSupported(o))
        {
            // If the value type does not provide an instance class, wrap the value
            // in a native element naming its class; otherwise write the basic value
            if (type.getInstanceClass().equals(Object.class))
            {
                // Do the default native object writing...
                writer.writeStartElement(NATIVE);
                writer.writeAttribute(CLASS, o.getClass().getName());
                writeNative(writer, o);
                writer.writeEndElement();
            }
            else
            {
                writeNative(writer, o);
            }
        }
        else
        {
            throw new XMLStreamException("Can't marshal object of type: " + o.getClass().getName());
        }
    }

    protected boolean isNativeSupported(@NotNull final Object o)
    {
        return o instanceof Boolean || o instanceof Number || o instanceof String || o.getClass() == Date.class;
    }

    protected void writeNative(@NotNull final XMLStreamWriter writer, @NotNull final Object o)
        throws XMLStreamException
    {
        if (o instanceof Boolean)
        {
            writer.writeCharacters(o == Boolean.TRUE ? "true" : "false");
        }
        else if (o instanceof Number)
        {
            writer.writeCharacters(o.toString());
        }
        else
        {
            if (o instanceof String)
            {
                writer.writeCData((String)o);
            }
            else if (o.getClass() == Date.class)
            {
                writer.writeCharacters(getDateFormat().format((Date)o));
            }
            else
            {
                throw new XMLStreamException("Can't marshal object of type: " + o.getClass().getName());
            }
        }
    }

    /**
     * Reads an standard data object.
     *
     * @param reader     a <code>XMLStreamReader</code> value. Reader must not be null and must be just after the start object element.
     * @param type       the type of the data object
     * @param setupData  the data passed on to {@link #setupObject}
     * @return a <code>T</code> value
     * @throws XMLStreamException an error occurred reading the data element.
     */
    @NotNull
    protected T readObject(@NotNull final XMLStreamReader reader, @NotNull final Type type, @Nullable final Object setupData)
        throws XMLStreamException
    {
        final Type actualType = readObjectType(reader, type);

        final T o = createDataObject(actualType, reader.getLocation());
        readObjectProperties(reader, actualType, o);
        checkEndElement(reader, reader.getEventType(), OBJECT);

        // If the object supports setup...
        setupObject(o, setupData);

        return o;
    }

    @NotNull
    protected Type readObjectType(@NotNull final XMLStreamReader reader, @NotNull final Type type)
        throws XMLStreamException
    {
        Type actualType;

        final String typeName = reader.getAttributeValue(null, TYPE);

        if (typeName != null)
        {
            // The instance type attribute is set, try and find the type...
            actualType = findType(typeName);
            if (actualType == null)
            {
                throw new XMLStreamException(addLocation("Object type not found: " + typeName, reader));
            }

            // Check to see if the type is a sub-type of the property type
            if (!TypeUtils.isSuperType(type, actualType))
            {
                throw new XMLStreamException(addLocation("The object type: " + typeName + " must be a subtype of: " + type.getQualifiedName(), reader));
            }
        }
        else
        {
            // Use the expected type
            actualType = type;
        }
        return actualType;
    }

    protected void readObjectProperties(@NotNull final XMLStreamReader reader, @NotNull final Type type, @NotNull final T o)
        throws XMLStreamException
    {
        // TODO Could allow out-of-order properties here by tracking which properties have been set..
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT && SET.equals(reader.getLocalName()))
        {
            final String name = reader.getAttributeValue(null, PROPERTY);
            final Property p = type.findProperty(name);

            Type valueType;
            if (p != null && (valueType = p.getValueType()) != null)
            {
                // Read the value
                Object value = readValue(reader, valueType, p.isMany(), p.isReference(), "value of property", name);

                // Set the property on the instance
                try
                {
                    setValue(o, p, value);
                }
                catch (Exception e)
                {
                    throw new XMLStreamException(addLocation("Error setting property", reader), e);
                }
            }
            else
            {
                // Don't treat this as an error, try and load as much as possible.
                LOG.warn(addLocation("The type '" + type.getQualifiedName() + "' does not have a property: " + name, reader, resourceName));

                // Skip value elements
                int level = 1;
                while (level > 0)
                {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT)
                    {
                        ++level;
                    }
                    else if (event == XMLStreamConstants.END_ELEMENT)
                    {
                        --level;
                    }
                    else if (event == XMLStreamConstants.END_DOCUMENT)
                    {
                        throw new XMLStreamException(addLocation("Unexpected end of document", reader));
                    }
                }
            }

            // Should now be at end set
            checkEndElement(reader, reader.getEventType(), SET);
        }
    }

    @NotNull
    protected List<Object> readList(@NotNull final XMLStreamReader reader, @NotNull final Type type, final boolean reference, @NotNull final String description, @NotNull final String name)
        throws XMLStreamException
    {
        final List<Object> l = new ArrayList<Object>();
        int event;
        while ((event = reader.nextTag()) == XMLStreamConstants.START_ELEMENT)
        {
            // Should be at start of item
            checkStartElement(reader, event, ITEM);

            // Read in the list instance value..
            l.add(readValue(reader, type, false, reference, description, name));

            // Should be at end of item now
            checkEndElement(reader, reader.getEventType(), ITEM);
        }

        // Should be at end of list now
        checkEndElement(reader, event, LIST);
        return l;
    }

    @Nullable
    protected Object readValue(@NotNull final XMLStreamReader reader, @NotNull final Type type, final boolean many, final boolean reference, @NotNull final String description, @NotNull final String name)
        throws XMLStreamException
    {
        // Get the element text.
        Object v = null;
        if (many)
        {
            // The property type is many, read in the list...
            int event = reader.nextTag();
            if (event == XMLStreamConstants.START_ELEMENT)
            {
                // Should now be at start of list...
                checkStartElement(reader, event, LIST);

                // Read in the list of property values...
                v = readList(reader, type, reference, description, name);
            }

            // This should be at the end of the set...
            reader.nextTag();
        }
        else
        {
            // The property type is not many, so read in a single value...
            if (type == TypeRegistry.WCF_TYPE)
            {
                checkCharacters(reader);

                // Decode the type name
                final String typeName = reader.getText();
                v = findType(typeName);
                if (v == null)
                {
                    LOG.warn(addLocation("Referenced type not found loading " + description + ' ' + name + ", type name: " + typeName, reader, resourceName));
                }
                reader.next();
            }
            else
            {
                if (reference)
                {
                    checkCharacters(reader);

                    // Read the referenced value...
                    final String text = reader.getText();

                    if (StringUtils.isNotEmpty(text))
                    {
                        v = readReference(reader, type, text, description, name);
                    }
                    reader.next();
                }
                else
                {
                    // Read a non-multi value from the element text...
                    final Class<?> instanceClass = type.getInstanceClass();
                    if (DataObject.class.isAssignableFrom(instanceClass))
                    {
                        // The value type is a data object, parse the nested object
                        checkStartElement(reader, reader.nextTag(), OBJECT);
                        v = readObject(reader, type, null);
                        reader.nextTag();
                    }
                    else if (instanceClass == Object.class)
                    {
                        // The type does not provide a class for instances, so the element
                        // content should be one of: object, list or native. This
                        // can be useful for structured types that permit heterogeneous objects.
                        int event = reader.nextTag();
                        if (event == XMLStreamConstants.START_ELEMENT)
                        {
                            // Determine the element type...
                            String localName = reader.getLocalName();
                            if (OBJECT.equals(localName))
                            {
                                // Just read in the instance object..
                                v = readObject(reader, type, null);
                            }
                            else if (LIST.equals(localName))
                            {
                                v = readList(reader, type, reference, description, name);
                            }
                            else if (NATIVE.equals(localName))
                            {
                                String className = reader.getAttributeValue(null, CLASS);
                                if (className == null)
                                {
                                    LOG.warn(addLocation("The class attribute is missing", reader, resourceName));
                                }
                                else
                                {
                                    try
                                    {
                                        // Find the class
                                        final Class<?> objectClass = Class.forName(className, true, getClass().getClassLoader());
                                        v = readNative(reader, objectClass, description, name);
                                    }
                                    catch (ClassNotFoundException e)
                                    {
                                        LOG.warn(addLocation("Class " + className + " not found loading " + description + ' ' + name, reader, resourceName));

                                        // Skip text content.
                                        checkCharacters(reader);
                                        reader.next();
                                    }
                                }
                                checkEndElement(reader, reader.getEventType(), NATIVE);
                            }
                            else
                            {
                                throw new XMLStreamException(addLocation("Expecting start element for object, list, native but found start element for " + localName, reader));
                            }
                        }
                        else
                        {
                            throw new XMLStreamException(addLocation("Expecting start element for object or native but found " + eventName(event) + (reader.hasName() ? " for " + reader.getLocalName() : ""), reader));
                        }

                        // Read passed end element...
                        reader.nextTag();
                    }
                    else
                    {
                        // The value type is a native object (String, Date, Double etc)
                        v = readNative(reader, instanceClass, description, name);
                    }
                }
            }
        }

        return v;
    }

    @Nullable
    protected Object readNative(@NotNull final XMLStreamReader reader, @NotNull final Class<?> instanceClass, @NotNull final String description, @NotNull final String name)
        throws XMLStreamException
    {
        // Read a non-multi value from the element text...
        Object v = null;
        if (instanceClass.equals(Boolean.class))
        {
            final int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT)
            {
                // E.g. <Enabled/>
                v = Boolean.TRUE;
            }
            else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
            {
                final String s = reader.getText();
                v = s.length() == 0 || "true".equals(s) ? Boolean.TRUE : Boolean.FALSE;
                reader.next();
            }
            else
            {
                throw new XMLStreamException(addLocation("Expecting text content but found " + eventName(event) + (reader.hasName() ? " for " + reader.getLocalName() : ""), reader));
            }
        }
        else if (instanceClass.equals(Integer.class))
        {
            checkCharacters(reader);
            final String s = reader.getText();
            try
            {
                v = Integer.parseInt(s);
            }
            catch (NumberFormatException e)
            {
                LOG.warn(addLocation("Error parsing integer value loading " + description + ' ' + name + ", input string: " + s, reader, resourceName));
            }
            reader.next();
        }
        else if (instanceClass.equals(Long.class))
        {
            checkCharacters(reader);
            final String s = reader.getText();
            try
            {
                v = Long.parseLong(s);
            }
            catch (NumberFormatException e)
            {
                LOG.warn(addLocation("Error parsing long value loading " + description + ' ' + name + ", input string: " + s, reader, resourceName));
            }
            reader.next();
        }
        else if (instanceClass.equals(Float.class))
        {
            checkCharacters(reader);
            final String s = reader.getText();
            try
            {
                v = Float.parseFloat(s);
            }
            catch (NumberFormatException e)
            {
                LOG.warn(addLocation("Error parsing float value loading " + description + ' ' + name + ", input string: " + s, reader, resourceName));
            }
            reader.next();
        }
        else if (instanceClass.equals(Double.class) || instanceClass.equals(Number.class))
        {
            checkCharacters(reader);
            final String s = reader.getText();
            try
            {
                v = Double.parseDouble(s);
            }
            catch (NumberFormatException e)
            {
                LOG.warn(addLocation("Error parsing double value loading " + description + ' ' + name + ", input string: " + s, reader, resourceName));
            }
            reader.next();
        }
        else if (instanceClass.equals(String.class))
        {
            checkCharacters(reader);
            v = reader.getText();
            reader.next();
        }
        else if (instanceClass.equals(Date.class))
        {
            checkCharacters(reader);
            final String s = reader.getText();

            try
            {
                v = getDateFormat().parseObject(s);
            }
            catch (ParseException e)
            {
                LOG.warn(addLocation("Error parsing date value loading " + description + ' ' + name + ", input string: " + s, reader, resourceName));
            }
            reader.next();
        }
        return v;
    }

    @NotNull
    protected DateFormat getDateFormat()
    {
        if (formatter == null)
        {
            // UTC timezone is specified with a Z postfix
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return formatter;
    }
}
