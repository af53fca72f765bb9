/*
 * Converts single context values to and from small XML elements through the JiBX runtime.
 * isMarshallable decides whether a value can be written, marshallValue writes one element whose
 * tag names the value's kind, and unmarshallValue reads the element at the parser's position back
 * into an object, recursing for lists. A new kind needs a matching branch in all three methods.
 * Data objects are written only as references (source type, source id, unique id) and are reloaded
 * through the data source manager, resolved within the current day.
 */
package com.raldaro.wcf.core.context.marshaller;

import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class AtomicTypeUtils {

    private static final Log LOG = LogFactory.getLog(AtomicTypeUtils.class);

    /**
     * Element and attribute names of the XML format; unmarshallValue matches on the same names, so
     * renaming one leaves earlier documents unreadable. DATA_SOURCE_TYPE and DATASOURCE_TYPE hold
     * the same text, one used for type references and one for data object references.
     */
    private static final String STRING = "string", BOOLEAN = "boolean", INTEGER = "integer", LONG = "long", DOUBLE = "double",
            DATE = "date", COLOR = "color", IMAGE_REFERENCE = "image", VALUE = "value", JAVA_ENUM = "java-enum", CLASS = "class", DATA_OBJECT_TYPE = "data-object-type",
            DATA_SOURCE_TYPE = "datasource-type", DATA_TYPE = "data-type", DATA_OBJECT_PROPERTY = "data-object-property", NAME = "name", ENUM_ELEM_NAME = "enum", TYPE_ATTR_NAME = "type",
            DATA_OBJECT = "data-object", DATASOURCE_TYPE = "datasource-type", DATASOURCE_ID = "datasource-id",
            UNIQUE_ID = "unique-id", LIST = "list";

    private AtomicTypeUtils() {
    }

    /**
     * Returns true for every kind marshallValue can write: the plain atomic types, Java enums,
     * types, properties, lists and objects with a JiBX marshaller registered in ctx. A data object
     * qualifies only if its type is an enum, or if it has a data source id and a reloadable type,
     * since only then can it be restored later. Null and any other class give false. For a list
     * only the list itself is tested; its items are filtered one by one when written.
     */
    public static boolean isMarshallable(@NotNull final MarshallingContext ctx, @Nullable final Object value) {
        if (value instanceof Boolean || value instanceof String || value instanceof Integer || value instanceof Long ||
                value instanceof Double || value instanceof Date || value instanceof Color || value instanceof ImageReference ||
                value instanceof Enum || value instanceof Type || value instanceof Property || value instanceof List ||
                isIMarshallable(ctx, value)) {
            return true;
        } else if (value instanceof DataObject) {
            final DataObject dobj = (DataObject) value;
            final Type type = dobj.getType();
            if (type.isEnum()) {
                return true;
            }
            // An IllegalArgumentException from these getters is treated as not persistable and
            // falls through to the debug log and false.
            try {
                if (dobj.getDataSourceId() != null && dobj.getType().isReloadable()) {
                    return true;
                }
            } catch (IllegalArgumentException e) {

            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("DataObject in can't be persisted, type: " + type.getQualifiedName());
            }
        }
        return false;
    }

    /**
     * Writes value as one element in namespace index and returns true, or returns false without
     * writing when no branch matches. Most atomic values go into a value attribute as text:
     * Integer 42 gives <integer value="42"/>, and a Date gives its epoch milliseconds, so Date(0)
     * gives value="0". Branch order matters: a value that is both IMarshallable with a registered
     * marshaller and a DataObject goes through its own marshaller.
     */
    public static boolean marshallValue(final MarshallingContext ctx, final Object value, final int index) throws JiBXException {
        if (value instanceof Boolean) {
            ctx.startTagAttributes(index, BOOLEAN)
                    .attribute(0, VALUE, value.toString())
                    .closeStartEmpty();
            return true;
        } else if (value instanceof String) {
            try {
                // Strings go into element content rather than an attribute, marked with
                // xml:space="preserve"; an IOException from writing the content is wrapped as a
                // JiBXException.
                ctx.startTagAttributes(index, STRING)
                        .attribute(0, "xml:space", "preserve").closeStartContent()
                        .writeContent((String) value)
                        .endTag(index, STRING);
                return true;
            } catch (IOException e) {
                throw new JiBXException("error marshaling String: " + value, e);
            }
        } else if (value instanceof Integer) {
            ctx.startTagAttributes(index, INTEGER)
                    .attribute(0, VALUE, value.toString())
                    .closeStartEmpty();
            return true;
        } else if (value instanceof Long) {
            ctx.startTagAttributes(index, LONG)
                    .attribute(0, VALUE, value.toString())
                    .closeStartEmpty();
            return true;
        } else if (value instanceof Double) {
            ctx.startTagAttributes(index, DOUBLE)
                    .attribute(0, VALUE, value.toString())
                    .closeStartEmpty();
            return true;
        } else if (value instanceof Date) {
            ctx.startTagAttributes(index, DATE)
                    .attribute(0, VALUE, Long.toString(((Date) value).getTime()))
                    .closeStartEmpty();
            return true;
        } else if (value instanceof Color) {
            ctx.startTagAttributes(index, COLOR)
                    .attribute(0, VALUE, ColorUtils.fromColor((Color) value))
                    .closeStartEmpty();
            return true;
        } else if (value instanceof ImageReference) {
            ctx.startTagAttributes(index, IMAGE_REFERENCE)
                    .attribute(0, VALUE, ((ImageReference) value).getImageString())
                    .closeStartEmpty();
            return true;
        } else if (value instanceof Enum) {
            // Records the runtime class name so unmarshallValue can load the class and look the
            // constant up by name().
            ctx.startTagAttributes(index, JAVA_ENUM)
                    .attribute(0, CLASS, value.getClass().getName())
                    .attribute(0, NAME, ((Enum) value).name())
                    .closeStartEmpty();
            return true;
        } else if (value instanceof Type) {
            final Type type = (Type) value;
            // A type is written as its namespace and name, the pair TypeRegistry.getType takes
            // when reading it back.
            ctx.startTagAttributes(index, DATA_OBJECT_TYPE)
                    .attribute(0, DATA_SOURCE_TYPE, type.getNamespace())
                    .attribute(0, DATA_TYPE, type.getName())
                    .closeStartEmpty();
            return true;
        } else if (value instanceof Property) {
            final Property property = (Property) value;
            final Type containingType = property.getContainingType();
            // A property is identified by its name plus its containing type's namespace and name.
            ctx.startTagAttributes(index, DATA_OBJECT_PROPERTY)
                    .attribute(0, NAME, property.getName())
                    .attribute(0, DATA_SOURCE_TYPE, containingType.getNamespace())
                    .attribute(0, DATA_TYPE, containingType.getName())
                    .closeStartEmpty();
            return true;
        } else if (isIMarshallable(ctx, value)) {
            ((IMarshallable) value).marshal(ctx);
            return true;
        } else if (value instanceof DataObject) {
            final DataObject dataObject = (DataObject) value;
            final Type type = dataObject.getType();
            if (type.isEnum()) {
                // Enum data objects are written by their 'value' property and qualified type name;
                // a missing value throws IllegalStateException rather than writing an unreadable
                // element.
                final String enumValue = (String) dataObject.get(VALUE, SpecificTimeRange.getInstance());
                if (enumValue == null) {
                    throw new IllegalStateException("value of 'value' property  cannot be null");
                }
                ctx.startTagAttributes(index, ENUM_ELEM_NAME)
                        .attribute(0, VALUE, enumValue)
                        .attribute(0, TYPE_ATTR_NAME, type.getQualifiedName())
                        .closeStartEmpty();
            } else {
                final String dataSourceType = dataObject.getDataSourceType();
                final String dataSourceId = dataObject.getDataSourceId();
                // Without both a source type and a source id the object cannot be referenced, so
                // nothing is written, yet true is returned.
                if (dataSourceType == null || dataSourceId == null) {
                    return true;
                }
                final String uniqueId = dataObject.getUniqueId();
                // Only the reference is written, not the object's properties; reading it back
                // reloads the object from its data source.
                ctx.startTagAttributes(index, DATA_OBJECT)
                        .attribute(0, DATASOURCE_TYPE, dataSourceType)
                        .attribute(0, DATASOURCE_ID, dataSourceId)
                        .attribute(0, UNIQUE_ID, uniqueId)
                        .closeStartEmpty();
            }
            return true;
        } else if (value instanceof List) {
            // Items that fail isMarshallable are dropped without notice, and nested items use the
            // same namespace index. The result is false if any written item returned false, and an
            // empty list gives an empty list element.
            final List<?> list = (List<?>) value;
            boolean result = true;
            ctx.startTag(index, LIST);
            for (final Object obj : list) {
                if (isMarshallable(ctx, obj)) {
                    result &= marshallValue(ctx, obj, index);
                }
            }
            ctx.endTag(index, LIST);
            return result;
        }
        return false;
    }

    /**
     * Reads the element at the parser's current position, picked by its tag name within uri, and
     * leaves the parser after it. Attributes are read before parsing past the element, while the
     * parser still sits on its start tag. Failed lookups (unknown enum class or constant, type,
     * property or data object) log a warning and yield null instead of throwing.
     */
    public static Object unmarshallValue(final UnmarshallingContext ctx, final String uri) throws JiBXException {
        Object value = null;
        if (ctx.isAt(uri, STRING)) {
            // Reads the text content and moves past the end tag in one call.
            value = ctx.parseElementText(uri, STRING);
        } else if (ctx.isAt(uri, BOOLEAN)) {
            value = ctx.attributeBoolean(null, VALUE);
            ctx.parsePastEndTag(uri, BOOLEAN);
        } else if (ctx.isAt(uri, INTEGER)) {
            value = ctx.attributeInt(null, VALUE);
            ctx.parsePastEndTag(uri, INTEGER);
        } else if (ctx.isAt(uri, LONG)) {
            value = ctx.attributeLong(null, VALUE);
            ctx.parsePastEndTag(uri, LONG);
        } else if (ctx.isAt(uri, DOUBLE)) {
            value = ctx.attributeDouble(null, VALUE);
            ctx.parsePastEndTag(uri, DOUBLE);
        } else if (ctx.isAt(uri, DATE)) {
            value = new Date(ctx.attributeLong(null, VALUE));
            ctx.parsePastEndTag(uri, DATE);
        } else if (ctx.isAt(uri, COLOR)) {
            final String colorString = ctx.attributeText(null, VALUE);
            ctx.parsePastEndTag(uri, COLOR);
            value = ColorUtils.toColor(colorString);
        } else if (ctx.isAt(uri, IMAGE_REFERENCE)) {
            final String imageString = ctx.attributeText(null, VALUE);
            ctx.parsePastEndTag(uri, IMAGE_REFERENCE);
            value = new ImageReference(imageString);
        } else if (ctx.isAt(uri, JAVA_ENUM)) {
            final String className = ctx.attributeText(null, CLASS);
            final String name = ctx.attributeText(null, NAME);
            ctx.parsePastEndTag(uri, JAVA_ENUM);
            try {
                // Loads the class by name and takes the constant named by the name attribute; a
                // missing class or constant is logged and leaves value null.
                value = Enum.valueOf(Class.forName(className).asSubclass(Enum.class), name);
            } catch (ClassNotFoundException e) {
                LOG.warn("Class not found: " + className);
            } catch (IllegalArgumentException e) {
                LOG.warn("Enum value: " + name + " not found in class: " + className);
            }
        } else if (ctx.isAt(uri, DATA_OBJECT_TYPE)) {
            final String dataSourceTypeName = ctx.attributeText(null, DATA_SOURCE_TYPE);
            final String typeName = ctx.attributeText(null, DATA_TYPE);
            ctx.parsePastEndTag(uri, DATA_OBJECT_TYPE);
            value = TypeRegistry.getType(dataSourceTypeName, typeName);
            if (value == null) {
                LOG.warn("type not found: " + dataSourceTypeName + ":" + typeName);
            }
        } else if (ctx.isAt(uri, DATA_OBJECT_PROPERTY)) {
            final String dataSourceTypeName = ctx.attributeText(null, DATA_SOURCE_TYPE);
            final String typeName = ctx.attributeText(null, DATA_TYPE);
            final String propertyName = ctx.attributeText(null, NAME);
            ctx.parsePastEndTag(uri, DATA_OBJECT_PROPERTY);
            final Type type = TypeRegistry.getType(dataSourceTypeName, typeName);
            if (type == null) {
                LOG.warn("type not found: " + dataSourceTypeName + ':' + typeName);
            } else {
                value = type.findProperty(propertyName);
                if (value == null) {
                    LOG.warn("error loading property: " + dataSourceTypeName + ":" + typeName + ":" + propertyName);
                }
            }
        } else if (ctx.isAt(uri, ENUM_ELEM_NAME)) {
            // Passing a default of null makes a missing attribute return null instead of throwing,
            // which allows the fallback below.
            String typeId = ctx.attributeText(null, TYPE_ATTR_NAME, null);
            if (typeId == null) {
                typeId = ctx.attributeText(null, "enum-type", null); //fall back to the alternative attribute name
            }
            final String enumName = ctx.attributeText(null, VALUE);
            ctx.parsePastEndTag(uri, ENUM_ELEM_NAME);
            final Type type = TypeRegistry.getType(typeId);
            if (type == null) {
                LOG.warn("Error loading enum, type not found: " + typeId);
            } else {
                value = type.getInstance(enumName);
            }
        } else if (ctx.isAt(uri, DATA_OBJECT)) {
            final String dataSourceType = ctx.attributeText(null, DATASOURCE_TYPE);
            final String dataSourceId = ctx.attributeText(null, DATASOURCE_ID);
            final String uniqueId = ctx.attributeText(null, UNIQUE_ID);
            // parsePastElement skips the whole element, including any content, not just its start
            // and end tags.
            ctx.parsePastElement(uri, DATA_OBJECT);
            value = loadDataObject(dataSourceType, dataSourceId, uniqueId);
        } else if (ctx.isAt(uri, LIST)) {
            // Reads items until the list's end tag, each through this method with the same uri.
            // Unlike map entries, null results are kept, so a list holding one unknown type reads
            // back as a one-item list containing null.
            ctx.parsePastStartTag(uri, LIST);
            final List<Object> list = new ArrayList<Object>();
            while (!ctx.isEnd()) {
                list.add(unmarshallValue(ctx, uri));
            }
            ctx.parsePastEndTag(uri, LIST);
            value = list;
        } else {
            // Any other element is handed to whichever JiBX binding handles it, the reading side
            // of the IMarshallable branch in marshallValue.
            value = ctx.unmarshalElement();
        }
        return value;
    }

    /**
     * True only when value implements IMarshallable and ctx has a marshaller for the binding name
     * it reports; a JiBXException from the lookup counts as false.
     */
    private static boolean isIMarshallable(@NotNull final MarshallingContext ctx, @Nullable final Object value) {
        if (value instanceof IMarshallable) {
            try {
                return ctx.getMarshaller(((IMarshallable) value).JiBX_getName()) != null;
            } catch (JiBXException e) {
                return false;
            }
        }
        return false;
    }

    @Nullable
    private static Object loadDataObject(final String dataSourceType, @Nullable final String dataSourceId, @NotNull final String uniqueId) {
        final InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(dataSourceType);
        if (instanceHandler != null) {
            DataSource dataSource = null;
            if (dataSourceId != null) { //dataSourceId is optional
                dataSource = instanceHandler.getInstance(dataSourceId);
            }
            if (dataSource == null) {
                final Collection<String> ids = instanceHandler.getInstanceIds();
                if (!ids.isEmpty()) {
                    dataSource = instanceHandler.getInstance(ids.iterator().next());
                }
            }
            if (dataSource != null) {
                try {
                    return dataSource.resolveUniqueId(uniqueId, createToday());
                } catch (DataSourceException e) {
                    // The failure is logged with view and user details and reported as null, which
                    // callers drop, so reading continues past it.
                    LOG.warn(LogUtils.addViewAndUserToMessage("Error loading data object data source type: " + dataSourceType + ", data source id: " + dataSourceId + ", data object id: "
                            + uniqueId + " msg: " + e.getMessage()));
                    return null;
                }
            } else {
                LOG.warn("DataSource was not found for data source type: " + dataSourceType);
            }
        }
        return null;
    }

    @NotNull
    private static SpecificTimeRange createToday() {
        final Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        c.clear();
        c.set(year, month, dayOfMonth);
        final Date start = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 1);
        final Date end = c.getTime();
        return new SpecificTimeRange(start, end, 300000L, 500, end);
    }
}
