/*
 * Converts an OptionsDataObject tree to and from XML made of set, object, list and item elements,
 * guided by each type's property metadata. Marshalling writes only properties whose value is
 * non-null, differs from the object's default and, for nested settings, is not empty; it recurses
 * through marshallValue for lists, references and nested objects. Unmarshalling fills an object
 * the caller supplies by reading each set element, looking up its property and parsing the content
 * according to the property's value class, many flag and reference flag. Unknown properties,
 * unparseable numbers and unresolved references are logged and yield no value instead of failing
 * the whole load.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Manages the marshalling and un marshalling of options to and from XML.
 */
public class OptionsMarshaller implements IMarshaller, IUnmarshaller, IAliasable {
    private static final Log LOG = LogFactory.getLog(OptionsMarshaller.class);

    private static final String TYPE = "type";
    private static final String SET = "set";
    private static final String PROPERTY = "property";
    private static final String OBJECT = "object";
    private static final String LIST = "list";
    private static final String ITEM = "item";
    /**
     * Namespace URI used to match every element this class reads; localName names only the outer
     * wrapper element.
     */
    private final String uri;
    /**
     * Namespace index used for every start and end tag this class writes.
     */
    private final int index;
    private String localName;

    public OptionsMarshaller(String uri, int index, String localName) {
        this.uri = uri;
        this.index = index;
        this.localName = localName;
    }

    /**
     * Always false, so no type is treated as an extension of this marshaller.
     */
    public boolean isExtension(String s) {
        return false;
    }

    @Override
    public void marshal(Object o, IMarshallingContext ictx) throws JiBXException {
        OptionsDataObject options = (OptionsDataObject)o;
        // An empty options tree writes nothing, not even the wrapper element, which is why
        // unmarshal tolerates a missing wrapper.
        if (!options.isEmpty()) {
            MarshallingContext ctx = (MarshallingContext) ictx;
            ctx.startTagAttributes(index, localName).closeStartContent();
            // The wcf.settings namespace passed here is carried down the whole recursion and
            // decides which type names can be written without their namespace.
            marshallProperties(ctx, options, "wcf.settings");
            ctx.endTag(index, localName);
        }
    }

    public boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // Always claims presence, because unmarshal itself checks for the wrapper and returns the
        // supplied object unchanged when it is absent.
        return true;
    }

    public Object unmarshal(final Object o, final IUnmarshallingContext ictx) throws JiBXException {
        // This method never creates the target: the caller must pass an existing options object to
        // fill.
        assert o!=null : "The object to unmarshall should not be null";
        if (ictx.isAt(uri, localName)) {
            OptionsDataObject options = (OptionsDataObject) o;
            UnmarshallingContext ctx = (UnmarshallingContext) ictx;
            ctx.parsePastStartTag(uri, localName);
            // The wrapper has no type attribute, so the supplied object's own type drives property
            // lookup.
            loadObjectProperties(ctx, options.getType(), options);
            ctx.parsePastEndTag(uri, localName);
        }
        return o;
    }

    private void marshallProperties(@NotNull MarshallingContext ctx, @NotNull DataObject dataObject, @NotNull String namespace) throws JiBXException {
        OptionsDataObject options = (OptionsDataObject) dataObject;
        // Example: a property holding 5 whose default is 5 is skipped, and so is a nested settings
        // object with no data; a value of 6 is written. Because getDefault consults the fallback,
        // values equal to the fallback's are not written.
        for (Property p : dataObject.getType().getProperties()) {
            Object value = options.get(p);
            if (value!=null && !value.equals(options.getDefault(p)) && (!(value instanceof OptionsDataObject) || !((OptionsDataObject)value).isEmpty()))
                marshallProperty(ctx, namespace, p, value);
        }
    }

    @Nullable
    private static Type findType(@NotNull String typeName) {
        // Splits on the first colon, so "ns:Name" looks up Name in namespace ns, and "a:b:c" gives
        // namespace a and name b:c.
        int i = typeName.indexOf(':');
        if (i==-1)
            //If the type name does not specify a namespace default to wcf.settings
            return TypeRegistry.getType("wcf.settings", typeName);
        String ns = typeName.substring(0, i);
        String typeLocalName = typeName.substring(i+1);
        return TypeRegistry.getType(ns, typeLocalName);
    }

    private static String getTypeName(String namespace, Type type) {
        // Keeps the output short by omitting the namespace when it matches the one in context;
        // findType maps a bare name back to wcf.settings.
        return namespace.equals(type.getNamespace()) ? type.getName() : type.getQualifiedName();
    }

    private void marshalObject(MarshallingContext ctx, DataObject dataObject, String namespace, Type type) throws JiBXException {
        ctx.startTagAttributes(index, OBJECT);
        Type dataObjectType = dataObject.getType();
        // A type attribute is written only when the runtime type differs from the declared
        // property type; parseObjectType reads it back and checks that it is assignable.
        if (dataObjectType!=type)
            ctx.attribute(0, TYPE, getTypeName(namespace, dataObjectType));
        ctx.closeStartContent();
        marshallProperties(ctx, dataObject, namespace);
        ctx.endTag(index, OBJECT);
    }

    private void marshallProperty(MarshallingContext ctx, String namespace, Property p, Object value) throws JiBXException {
        // The set element carries the property name as an attribute, and its content is the value.
        ctx.startTagAttributes(index, SET).attribute(0, PROPERTY, p.getName()).closeStartContent();
        // The reference flag decides whether the value is written as a key or as full nested
        // content.
        marshallValue(ctx, value, namespace, p.getValueType(), p.isReference());
        ctx.endTag(index, SET);
    }

    private static void storeReference(@NotNull MarshallingContext ctx, @NotNull String namespace, @NotNull Type type, @NotNull DataObject dataObject) throws JiBXException {
        Type dataObjectType = dataObject.getType();
        // A referenced object is identified by the property named in its type's keyProperty
        // annotation, so both the annotation and a non-null key are required.
        String keyProperty = (String)dataObjectType.getAnnotation("keyProperty");
        if (keyProperty==null)
            throw new JiBXException("The type of a referenced object must have the keyProperty annotation set");
        Object key = dataObject.get(keyProperty, null);
        if (key==null)
            throw new JiBXException("Referenced objects must have a non-null key");
        // The written text is the key alone when the runtime type equals the declared type, or
        // otherwise the type name, a '|', and the key, such as "Foo|42"; loadReference splits it
        // again on the first '|'.
        if (dataObjectType!=type)
            ctx.content(getTypeName(namespace, dataObjectType)).content("|");
        ctx.content(key.toString());
    }

    @Nullable
    private static Object loadReference(@NotNull UnmarshallingContext ctx, @NotNull Type type, @NotNull String id, @NotNull String description, @NotNull String name) throws JiBXException {
        Type actualType;
        String key;
        // Example: "7" resolves key 7 against the declared type, while "Foo|7" looks up type Foo
        // through findType and then key 7.
        int s = id.indexOf('|');
        if (s==-1) {
            actualType = type;
            key = id;
        } else {
            String typeName = id.substring(0, s);
            key = id.substring(s+1);
            actualType = findType(typeName);
            if (actualType==null) {
                LOG.warn("Error loading " + description + " " + name + ", type for reference not found: " + typeName + " " + ctx.buildPositionString());
                return null;
            }
        }
        // Resolves the key through the type's instance lookup; a missing instance is logged and
        // returned as null.
        DataObject instance = actualType.getInstance(key);
        if (instance==null)
            LOG.warn("Referenced object in " + description + " " + name + " not found: " + id + " " + ctx.buildPositionString());
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void marshallValue(MarshallingContext ctx, Object value, String namespace, Type type, boolean reference) throws JiBXException {
        // A null value writes no content, so the enclosing element ends up empty.
        if (value==null)
            return;
        if (value instanceof Boolean) {
            // Writes "false" only for Boolean.FALSE and nothing otherwise; parseValue reads empty
            // content back as true.
            if (value==Boolean.FALSE)
                ctx.content("false");
        } else if (value instanceof Number) {
            ctx.content(value.toString());
        } else if (value instanceof String) {
            try {
                // Written as CDATA so markup characters in the string survive; on reading, the
                // text is trimmed and a blank string becomes null.
                ctx.writeCData((String) value);
            } catch (IOException e) {
                throw new JiBXException("Error writing string",e);
            }
        } else if (value.getClass().equals(Date.class)) {
            ctx.content(Utility.serializeDateTime((Date) value));
        } else if (value instanceof Type) {
            ctx.content(getTypeName(namespace, (Type) value));
        } else if (value instanceof List) {
            // Lists are handled before the reference flag, so each item is written with the
            // property's type and reference flag, and a reference list becomes a list of keys.
            ctx.startTag(index, LIST);
            for (Object item : (List<?>) value) {
                ctx.startTag(index, ITEM);
                marshallValue(ctx, item, namespace, type, reference);
                ctx.endTag(index, ITEM);
            }
            ctx.endTag(index, LIST);
        } else if (reference) {
            if (value instanceof DataObject) {
                DataObject dataObject = (DataObject)value;
                storeReference(ctx, namespace, type, dataObject);
            } else {
                throw new JiBXException("Referenced objects must be data objects, found a: " + value.getClass().getName());
            }
        } else if (value instanceof IMarshallable) {
            ((IMarshallable)value).marshal(ctx);
        } else if (value instanceof DataObject) {
            // Reached only for data objects that are not IMarshallable, because objects that
            // marshal themselves are handled by the branch above.
            marshalObject(ctx, (DataObject)value, namespace, type);
        } else {
            throw new JiBXException("Can't marshall object of type: " + value.getClass().getName());
        }
    }

    private OptionsDataObject parseObject(UnmarshallingContext ctx, Type type) throws JiBXException {
        // Expects the parser to be on the object start tag; parseObjectType consumes that tag, and
        // this method consumes the end tag.
        Type actualType = parseObjectType(ctx, type);
        OptionsDataObject options = new OptionsDataObject(actualType);
        loadObjectProperties(ctx, actualType, options);
        ctx.parsePastEndTag(uri, OBJECT);
        return options;
    }

    private Type parseObjectType(UnmarshallingContext ctx, Type type) throws JiBXException {
        // The type attribute has to be read before parsePastStartTag moves off the start tag.
        String typeName = ctx.attributeText(null, TYPE, null);
        ctx.parsePastStartTag(uri, OBJECT);
        Type actualType;
        if (typeName==null)
            actualType = type;
        else {
            actualType = findType(typeName);
            if (actualType==null) {
                // An unknown type name, or one that is not a subtype of the declared type, ends
                // the load with a JiBXException that carries the parse position.
                ctx.throwException("Object type not found: " + typeName);
                return null;
            } else if (!TypeSupport.isAssignableFrom(type, actualType)) {
                ctx.throwException("The object type: " + typeName + " must be a subtype of: " + type.getQualifiedName());
                return null;
            }
        }
        return actualType;
    }

    private void loadObjectProperties(UnmarshallingContext ctx, Type type, OptionsDataObject options) throws JiBXException {
        while (ctx.isAt(uri, SET)) {
            // The property attribute is required here, and it is read while the parser is still on
            // the set start tag.
            String name = ctx.attributeText(null, PROPERTY);
            ctx.parsePastStartTag(uri, SET);
            Property p = type.findProperty(name);
            if (p==null) {
                LOG.warn("The type '" + type.getQualifiedName() + "' does not have a property: " + name + " " + ctx.buildPositionString());
                // An unknown property's content is still parsed, as a string or a list, only to
                // move the parser past it; the result is discarded.
                parseValue(ctx, TypeRegistry.WCF_STRING, ctx.isAt(uri, LIST), false, "value of property", name);
            } else {
                try {
                    Object value = parseValue(ctx, p.getValueType(), p.isMany(), p.isReference(), "value of property", name);
                    // Storing through set links nested settings to the fallback and fires change
                    // events, so listeners see every loaded value.
                    options.set(p.getName(), value);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException raised while setting is rethrown as a JiBX error
                    // with the parse position.
                    ctx.throwException("Error setting property", e);
                }
            }
            ctx.parsePastEndTag(uri, SET);
        }
    }

    private Object parseValue(@NotNull UnmarshallingContext ctx, @NotNull Type type, boolean many, boolean reference, @NotNull String description, @NotNull String name) throws JiBXException {
        Object v = null;
        // For a many-valued property with no list element the value stays null; otherwise each
        // item is parsed as a single value of the same type and reference flag.
        if (many) {
            if (ctx.isAt(uri, LIST)) {
                ctx.parsePastStartTag(uri, LIST);
                List<Object> l = new ArrayList<Object>();
                while(ctx.isAt(uri, ITEM)) {
                    ctx.parsePastStartTag(uri, ITEM);
                    l.add(parseValue(ctx, type, false, reference, description, name));
                    ctx.parsePastEndTag(uri, ITEM);
                }
                ctx.parsePastEndTag(uri, LIST);
                v = l;
            }
        } else {
            Class<?> instanceClass = type.getInstanceClass();
            if (instanceClass.equals(Boolean.class)) {
                String value = ctx.parseContentText();
                // Empty content or exactly "true" gives TRUE, and any other text, such as "TRUE"
                // or "1", gives FALSE, which matches how marshallValue writes booleans.
                v = value.length()==0 || "true".equals(value) ? Boolean.TRUE : Boolean.FALSE;
            } else if (instanceClass.equals(Integer.class)) {
                String input = ctx.parseContentText();
                try {
                    // Unparseable text is logged and leaves the value null; the same applies to
                    // the long, float and double branches below.
                    v = Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    LOG.warn("Error parsing integer value loading " + description + " " + name + ", input string: " + input + " " + ctx.buildPositionString());
                }
            } else if (instanceClass.equals(Long.class)) {
                String input = ctx.parseContentText();
                try {
                    v = Long.parseLong(input);
                } catch (NumberFormatException e) {
                    LOG.warn("Error parsing long value loading " + description + " " + name + ", input string: " + input + " " + ctx.buildPositionString());
                }
            } else if (instanceClass.equals(Float.class)) {
                String input = ctx.parseContentText();
                try {
                    v = Float.parseFloat(input);
                } catch (NumberFormatException e) {
                    LOG.warn("Error parsing float value loading " + description + " " + name + ", input string: " + input + " " + ctx.buildPositionString());
                }
            } else if (instanceClass.equals(Double.class) || instanceClass.equals(Number.class)) {
                String input = ctx.parseContentText();
                try {
                    v = Double.parseDouble(input);
                } catch (NumberFormatException e) {
                    LOG.warn("Error parsing double value loading " + description + " " + name + ", input string: " + input + " " + ctx.buildPositionString());
                }
            } else if (instanceClass.equals(String.class)) {
                // Surrounding whitespace is removed, and empty or blank content becomes null.
                v = StringUtils.trimToNull(ctx.parseContentText());
            } else if (instanceClass.equals(Date.class)) {
                v = ctx.convertDate(ctx.parseContentText());
            } else if (type==TypeRegistry.WCF_TYPE) {
                String typeName = ctx.parseContentText();
                v = findType(typeName);
                if (v==null)
                    LOG.warn("Referenced type not found loading " + description + " " + name + ", type name: " + typeName + " " + ctx.buildPositionString());
            } else if (reference) {
                String text = ctx.parseContentText();
                // Empty reference text gives null without a lookup or a warning.
                if (StringUtils.isNotEmpty(text))
                    v = loadReference(ctx, type, text, description, name);
            } else if (ctx.isAt(uri, OBJECT)) {
                v = parseObject(ctx, type);
            } else {
                // Any other element is handed to JiBX's own binding for it, which is the reading
                // side of the IMarshallable branch in marshallValue.
                v = ctx.unmarshalElement();
            }
        }
        return v;
    }
}
