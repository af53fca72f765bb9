/*
 * Writes a ConfigDataObject tree as nested property, object and list-value XML elements through
 * JiBX, and reads that same format back into new ConfigDataObjectImpl instances. Marshalling runs
 * from marshal into marshallObject, which calls marshallProperties; that in turn calls
 * marshallListProperty or marshallObject again for nested objects. Unmarshalling runs from
 * unmarshal into parseProperties and parseProperty, which calls parseListProperty or
 * parseProperties again. A type attribute is written only when an object's type differs from its
 * property's declared value type, and the reader falls back to that declared type when the
 * attribute is absent. Scalar values are written and read by ConfigDataUtils in both directions.
 */
package com.raldaro.wcf.core.module.config;

import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * Recursively marshalls object properties for
 * saved tree config.
 * <p/>
 * Note this marshaller is used for both marshalling and
 * unmarshalling. Any changes to the XML format will need
 * to be reflected in both the marshalling and unmarshalling
 * code.
 * <p/>
 * Should the property value be a ConfigDataObject, the
 * configuration is marshalled using the known property type
 * field, falling back to a qualified type field for inherited types
 * (e.g.: value property does not match its specific property type
 * "wcf:cpu"), or for the root object.
 */
public class SavedTreeConfigMarshaller implements IMarshaller, IUnmarshaller, IAliasable
{
    private static final Log LOG = LogFactory.getLog(SavedTreeConfigMarshaller.class);

    /**
     * These tag and attribute names are shared by the writing and reading code, so changing one
     * changes the saved format in both directions.
     */
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String PROPERTY = "property";
    private static final String OBJECT = "object";
    private static final String LIST = "list-value";

    /**
     * The XML namespace URI.
     */
    private final String uri;
    /**
     * The namespace index.
     */
    private final int index;
    /**
     * The XML element local name.
     */
    private final String localName;

    /**
     * This (String, int, String) constructor shape is how JiBX passes an IAliasable the mapped
     * element's namespace URI, namespace index and name. The URI is used when reading, and the
     * index is used when writing.
     */
    public SavedTreeConfigMarshaller(String uri, int index, String localName)
    {
        this.uri = uri;
        this.index = index;
        this.localName = localName;
    }

    /**
     * Always answers false, so this marshaller never stands in for another mapping.
     */
    public boolean isExtension(String mapName)
    {
        return false;
    }

    // Marshaller methods

    public void marshal(Object object, IMarshallingContext ictx) throws JiBXException
    {
        final ConfigDataObject cdo = (ConfigDataObject) object;
        // If the root object has nothing set, no element is written at all.
        if (cdo.analyzeIsAnythingSet(true))
        {
            MarshallingContext ctx = (MarshallingContext) ictx;
            // A null property makes the check in marshallObject always write the type attribute
            // for the root.
            marshallObject(ctx, null, localName, cdo);
        }
    }


    private void marshallObject(@NotNull MarshallingContext ctx,
                                @Nullable ConfigProperty property,
                                @NotNull String tagName,
                                @NotNull ConfigDataObject cdo)
    throws JiBXException
    {
        // begin tag
        ctx.startTagAttributes(index, tagName);

        // "type" attribute is optional for value only if value's type is equal to specified property type
        final ConfigType type = cdo.getType();
        // For example, a property declared with type X holding an object of type X gets no
        // attribute, while an object of a different type Y records Y's qualified name so the
        // reader can rebuild it.
        if (property == null || !property.getValueType().equals(type))
        {
            ctx.attribute(index, TYPE, type.getQualifiedName());
        }

        // Attributes must be added before this call, because it closes the start tag.
        ctx.closeStartContent();

        // marshall config object properties
        marshallProperties(ctx, cdo);

        // end tag
        ctx.endTag(index, tagName);
    }


    private void marshallProperties(@NotNull MarshallingContext ctx,
                                    @NotNull ConfigDataObject cdo)
    throws JiBXException
    {
        for (Map.Entry<String, Object> entry : cdo.getPropertyValues().entrySet())
        {
            // throw out any null values, only marshall properties matching type
            String name = entry.getKey();
            // Entries whose name is not a property of the object's type are skipped without being
            // written.
            ConfigProperty property = cdo.getType().findProperty(name);
            if (property != null)
            {

                Object o = entry.getValue();
                // Lists are checked first, so a list of data objects goes down the list path
                // rather than the single-object path.
                if (o instanceof List)
                {
                    // write out list of objects
                    marshallListProperty(ctx, name, cdo, property, (List<?>) o);

                } else if (o instanceof ConfigDataObject &&
                           !((ConfigDataObject) o).getType().isEnum())
                {
                    // An object of exactly the declared type with nothing set is not written. On
                    // reload, the property is left as it is in the freshly created parent.
                    if (shouldWriteDataObject((ConfigDataObject) o, property))
                    {
                        // write out single object tag
                        ctx.startTagAttributes(index, PROPERTY)
                                .attribute(index, NAME, name)
                                .closeStartContent();

                        marshallObject(ctx, property, OBJECT, (ConfigDataObject) o);

                        // tag end
                        ctx.endTag(index, PROPERTY);
                    }

                } else if (o != null)
                {
                    // write single property value
                    ctx.startTagAttributes(index, PROPERTY)
                            .attribute(index, NAME, name)
                            .closeStartContent();

                    // Enum data objects also reach this branch. A value ConfigDataUtils cannot
                    // write aborts the whole marshal.
                    if (!ConfigDataUtils.marshallPropertyValue(ctx, o, index))
                    {
                        throw new JiBXException("Value of key '" + name + "' is not marshallable");
                    }

                    // tag end
                    ctx.endTag(index, PROPERTY);
                }
            }
        }
    }


    private void marshallListProperty(@NotNull MarshallingContext ctx,
                                      @NotNull String name,
                                      @NotNull ConfigDataObject parentDataObject,
                                      @NotNull ConfigProperty property,
                                      @NotNull List<?> list)
    throws JiBXException
    {
        // An empty list writes nothing, so on reload the property is not set and keeps its
        // default.
        if (list.isEmpty())
        {
            // no need to write empty list, will pick up default value when reloaded
            return;
        }

        // check for non-empty data objects, otherwise skip entire property
        boolean isSet = false;
        // For object lists, the scan continues until one element needs writing. For value lists,
        // the first non-object element decides for the whole list.
        for (Object o : list)
        {
            if (o instanceof ConfigDataObject && !((ConfigDataObject)o).getType().isEnum())
            {
                isSet = shouldWriteDataObject((ConfigDataObject) o, property);
                if (isSet)
                {
                    break;
                }

            } else
            {
                // list of value objects
                Object defaultValue = parentDataObject.getDefault(name);
                // This uses List equality, so if the default is [1, 2] and the list is [1, 2], the
                // property is skipped. With [1, 3] it is written.
                if (defaultValue == null || !defaultValue.equals(list))
                {
                    isSet = true;
                }
                break;
            }
        }
        if (!isSet)
        {
            return;
        }

        // write list-value tag
        ctx.startTagAttributes(index, PROPERTY).attribute(index, NAME, name).closeStartContent()
                .startTag(index, LIST);

        // Every element is written, including ones that need no data, so element positions survive
        // a round trip.
        for (int i = 0; i < list.size(); i++)
        {
            final Object o = list.get(i);
            if (o instanceof ConfigDataObject && !((ConfigDataObject)o).getType().isEnum())
            {
                if (shouldWriteDataObject((ConfigDataObject) o, property))
                {
                    marshallObject(ctx, property, OBJECT, (ConfigDataObject) o);

                } else
                {
                    // This empty placeholder keeps the element's slot. When read back with a known
                    // property, it becomes a new object of the property's value type with nothing
                    // set.
                    ctx.startTagAttributes(index, OBJECT).closeStartEmpty();
                }

            } else
            {
                // Scalar list entries are written bare, with no property wrapper around each
                // entry.
                if (!ConfigDataUtils.marshallPropertyValue(ctx, o, index))
                {
                    throw new JiBXException("Value of entry " + i + " in " + PROPERTY + " '" + name + "' is not marshallable");
                }
            }
        }

        // list-value end  
        ctx.endTag(index, LIST).endTag(index, PROPERTY);
    }


    private static boolean shouldWriteDataObject(@NotNull final ConfigDataObject cdo,
                                                 @NotNull final ConfigProperty property)
    {
        // Returns true when the type must be recorded because it differs from the declared type,
        // or when the object carries values.
        return !cdo.getType().equals(property.getValueType()) || cdo.isAnythingSet();
    }

    // Unmarshaller methods

    public boolean isPresent(IUnmarshallingContext ictx) throws JiBXException
    {
        return ictx.isAt(uri, localName);
    }


    public Object unmarshal(Object object, IUnmarshallingContext ictx) throws JiBXException
    {
        // setup
        final UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        // This only moves to the start tag, so its attributes can still be read before the next
        // parsePastStartTag.
        ctx.parseToStartTag(uri, localName);

        // When JiBX supplies an existing object, it is filled in place and the type attribute is
        // not read.
        ConfigDataObject config = (ConfigDataObject) object;
        if (config == null)
        {
            // type as attribute
            final String typeName = ctx.attributeText(uri, TYPE);

            // lookup type
            final ConfigType configType = getType(ctx, typeName);
            if (configType != null)
            {
                // If the type is unknown, config stays null. parseProperties still consumes the
                // children but keeps nothing, and null is returned.
                config = new ConfigDataObjectImpl(configType);
            } else if (LOG.isErrorEnabled())
            {
                // This exception is only logged, never thrown.
                final JiBXException e = new JiBXException("Error getting the configuration type: " + typeName);
                LOG.error(e);
            }
        }

        // read past start tag
        ctx.parsePastStartTag(uri, localName);

        parseProperties(ctx, config);

        // read past end tag   
        ctx.parsePastEndTag(uri, localName);

        return config;
    }


    private void parseProperties(@NotNull final UnmarshallingContext ctx,
                                 @Nullable final ConfigDataObject parent)
    throws JiBXException
    {
        // Consumes consecutive property elements and stops at the first sibling that is not one.
        while (ctx.isAt(uri, PROPERTY))
        {
            // The name is read while still positioned at the start tag, because attributes are no
            // longer available once the parser moves past it.
            String name = ctx.attributeText(uri, NAME);

            // must be child property of the parent config type
            ConfigProperty property = parent == null ? null : parent.getType().findProperty(name);

            // initial start
            ctx.parsePastStartTag(uri, PROPERTY);
            // The value is parsed even for unknown names, so the parser keeps its place in the
            // stream.
            Object o = parseProperty(ctx, name, property);

            // final end
            ctx.parsePastEndTag(uri, PROPERTY);

            // only set if parent and corresponding property exist
            if (parent != null && property != null)
            {
                setProperty(parent, name, property, o);
            }
        }
    }


    private static void setProperty(@NotNull final ConfigDataObject parent,
                                    @NotNull final String name,
                                    @NotNull final ConfigProperty property,
                                    @Nullable final Object o)
    {
        try
        {
            // Any failure here is logged only at debug level, so one bad value does not stop the
            // rest of the tree from loading.
            parent.set(property, o);

        } catch (Exception e)
        {
            LOG.debug("Error setting the property: " + name, e);
        }
    }


    @Nullable
    private Object parseProperty(@NotNull final UnmarshallingContext ctx,
                                 @NotNull final String name,
                                 @Nullable final ConfigProperty property)
    throws JiBXException
    {
        final Object o;
        if (ctx.isAt(uri, OBJECT))
        {
            // For an unknown property this stays null, so the nested content is read and
            // discarded.
            ConfigDataObject dataObject = null;
            if (property != null)
            {
                // optional type attribute, falls back to the property's value type
                String typeName = ctx.attributeText(uri, TYPE, null);
                // The qualified name goes through getType, which requires the namespace:name form.
                ConfigType type = typeName == null ? property.getValueType() : getType(ctx, typeName);
                dataObject = new ConfigDataObjectImpl(type);
            }

            // initial start
            ctx.parsePastStartTag(uri, OBJECT);
            parseProperties(ctx, dataObject);

            // final end
            ctx.parsePastEndTag(uri, OBJECT);
            o = dataObject;

        } else if (ctx.isAt(uri, LIST))
        {
            o = parseListProperty(ctx, name, property);

        } else if (!ctx.isEnd())
        {
            // Anything other than object or list-value content is handed to ConfigDataUtils as a
            // scalar value.
            o = ConfigDataUtils.unmarshalPropertyValue(ctx, uri, property, name);

        } else
        {
            // An empty property element yields null, which setProperty still passes on to set.
            o = null;
        }

        return o;
    }


    @NotNull
    private Object parseListProperty(@NotNull final UnmarshallingContext ctx,
                                     @NotNull final String name,
                                     @Nullable final ConfigProperty property)
    throws JiBXException
    {
        // read past list-value tag
        ctx.parsePastStartTag(uri, LIST);

        List<Object> list = new ArrayList<>();
        // Each child start element is one entry and is parsed by parseProperty. An entry can
        // therefore be an object, a nested list-value or a scalar element.
        while (ctx.isStart())
        {
            list.add(parseProperty(ctx, name, property));
        }

        // read past list end tag
        ctx.parsePastEndTag(uri, LIST);
        return list;
    }


    private static ConfigType getType(@NotNull final UnmarshallingContext ctx,
                                      @NotNull final String typeName)
    throws JiBXException
    {
        // The name is split at the first colon, so "wcf:cpu" looks up namespace "wcf" and name
        // "cpu".
        int i = typeName.indexOf(':');
        if (i == -1)
        {
            // throwException throws, so the substring calls below are never reached with -1.
            ctx.throwException("Expecting a qualified type name in the form <namespace>:<name>, found: " + typeName);
        }
        return ConfigTypeRegistry.getType(typeName.substring(0, i), typeName.substring(i + 1));
    }
}
