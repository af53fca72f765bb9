package com.raldaro.forge.ui.core.serializers;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.HashDataMap;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class that is used to read a data object.
 */
public class ObjectReader
        extends BaseObjectReader<Writable> {

    /**
     * Instances are only created through read.
     */
    private ObjectReader(@NotNull final Namespace namespace,
                         @NotNull final String resourceName,
                         @NotNull final XMLStreamReader reader) {
        super(namespace, resourceName, reader);
    }

    /**
     * Clone a value, using {@link #deepClone(Writable)} for Writable instances,
     * {@link #deepClone(DataList)} for DataList instances, {@link #deepClone(HashDataMap)}
     * for HashDataMap instances, and returning the value unchanged for all others.
     *
     * @param value the value to clone
     * @return the value clone
     * @throws CloneException if the value cannot be cloned
     */
    @Nullable
    public static Object deepClone(@Nullable final Object value)
            throws CloneException {
        // Anything else, including null, strings and numbers, is returned as the same instance.
        if (value instanceof Writable) {
            return deepClone((Writable) value);
        } else if (value instanceof DataList) {
            return deepClone((DataList) value);
        } else if (value instanceof HashDataMap) {
            return deepClone((HashDataMap) value);
        }
        return value;
    }

    /**
     * Make a deep clone of an object. This method will iterate through the properties
     * and clone them by calling the {@link #deepClone(Object)} method, except for
     * reference properties, which are copied unmodified.
     *
     * @param object the object to clone
     * @param <T>    the type of the object being cloned
     * @return the clone
     * @throws CloneException if the object cannot be cloned
     */
    @NotNull
    public static <T extends Writable> T deepClone(@NotNull final T object)
            throws CloneException {
        final Type type = object.getType();
        final T clone;
        try {
            clone = (T) createObject(type);
        } catch (final Exception e) {
            throw new CloneException("Error creating object of type " + type.getResolvablePath(),
                    e);
        }
        // Skipped properties stay unset on the clone, matching what the writer would leave out.
        for (final Property property : type.getAllProperties()) {
            if ((property.get("transient") == Boolean.TRUE) ||
                    (property.get("localized") == Boolean.TRUE) ||
                    !object.isSet(property)) {
                continue;
            }
            Object value = object.get(property);
            // Reference properties keep pointing at the same instance, so referenced objects are
            // not duplicated.
            if (property.get("reference") != Boolean.TRUE) {
                value = deepClone(value);
            }
            clone.set(property.getName(), value);
        }
        return clone;
    }

    /**
     * Make a deep clone of a list. This method will iterate through the items and
     * clone each by calling the {@link #deepClone(Object)} method.
     *
     * @param list the list to clone
     * @return the clone
     * @throws CloneException if the list cannot be cloned
     */
    @NotNull
    public static List<Object> deepClone(@NotNull final DataList<?> list)
            throws CloneException {
        // The clone keeps the list's type and is presized. It is always an ArrayDataList, whatever
        // the source class.
        final List<Object> copy = new ArrayDataList<>(list.getType(), list.size());
        for (final Object item : list) {
            copy.add(deepClone(item));
        }

        return copy;
    }

    /**
     * Make a deep clone of a map. This method will iterate through the values and
     * clone each by calling the {@link #deepClone(Object)} method; keys are copied unchanged.
     *
     * @param map the map to clone
     * @return the clone
     * @throws CloneException if the map cannot be cloned
     */
    @NotNull
    public static HashDataMap<Object, Object> deepClone(@NotNull final HashDataMap<?, ?> map)
            throws CloneException {
        final HashDataMap<Object, Object> copy = new HashDataMap<>(map.getType());
        for (final Map.Entry entry : map.entrySet()) {
            // Keys are shared with the source map. Only values are cloned.
            copy.put(entry.getKey(), deepClone(entry.getValue()));
        }
        return copy;
    }


    @NotNull
    public static Writable read(@NotNull final Namespace namespace,
                                @NotNull final InputStream is,
                                @NotNull final Type type,
                                @NotNull final String resourceName)
            throws XMLStreamException {
        // The stream reader is closed in the finally block even when parsing fails. Per StAX,
        // closing it does not close the input stream, which the caller still owns.
        final XMLStreamReader reader = createXMLStreamReader(is);
        try {
            final ObjectReader moduleReader = new ObjectReader(namespace, resourceName, reader);
            // nextTag skips whitespace and comments. The first element must then be an object
            // element.
            moduleReader.checkStartElement(reader.nextTag(), ObjectConstants.OBJECT);
            return moduleReader.readObject(type, null);
        } finally {
            reader.close();
        }
    }

    @Override
    @NotNull
    protected Writable createDataObject(@NotNull final Type type)
            throws XMLStreamException {
        try {
            return createObject(type);
        } catch (final Exception e) {
            throw new XMLStreamException(addLocation("Error creating instance of " + type.getResolvablePath()),
                    e);
        }
    }

    @Override
    protected void setupObject(@NotNull final Writable o, @Nullable final Object setupData) {
        // Objects that do not implement NeedsSetup ignore setupData.
        if (o instanceof NeedsSetup) {
            ((NeedsSetup) o).setup(setupData);
        }
    }
}
