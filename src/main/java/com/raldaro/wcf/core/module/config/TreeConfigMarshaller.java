/*
 * Serializes a ConfigDataObject to XML and reads it back as a tree of properties, acting as a JiBX
 * marshaller and unmarshaller for one root element. Writing recurses from marshallObject through
 * marshallProperties into marshallValue or marshallListProperty, which call marshallObject again
 * for nested objects, so output mirrors the object graph. Reading mirrors this: unmarshal calls
 * parseProperties, which uses parseProperty and parseListProperty and recurses into
 * parseProperties for each nested object element. Types come from a "namespace:name" type
 * attribute looked up in ConfigTypeRegistry or, for the root, from the enclosing object on the
 * unmarshalling stack.
 */
package com.raldaro.wcf.core.module.config;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;

import java.util.ArrayList;
import java.util.List;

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
 * Marshalling and Unmarshalling of config data objects as a tree of properties
 */
public class TreeConfigMarshaller implements IMarshaller, IUnmarshaller, IAliasable {
    /**
     * Element and attribute names of the XML layout: each property element carries a name
     * attribute and holds either a nested object element, a list-value wrapper for many-valued
     * properties, or a simple value.
     */
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String PROPERTY = "property";
    private static final String OBJECT = "object";
    private static final String LIST = "list-value";

    /**
     * uri is matched when reading tags, index is the namespace index used when writing, and
     * localName is the root element name used both ways.
     */
    private final String uri;
    private final int index;
    private final String localName;

    /**
     * Defaults to no namespace, namespace index 0 and a root element named "config".
     */
    public TreeConfigMarshaller() {
        this(null, 0, "config");
    }

    public TreeConfigMarshaller(String uri, int index, String name) {
        this.uri = uri;
        this.index = index;
        this.localName = name;
    }

    /** {@inheritDoc} */
    public boolean isExtension(String namespace) {
        // Returns false for every namespace.
        return false;
    }

    public void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ConfigDataObject config = (ConfigDataObject) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        // The type attribute is written only when the marshalling stack is empty; when nested
        // inside other bound objects it is omitted and getConfigType infers the type from the
        // enclosing object on read.
        marshallObject(ctx, config, localName, ctx.getStackDepth() == 0);
    }

    private void marshallObject(MarshallingContext ctx, ConfigDataObject config, String tagName,
                                boolean needsType) throws JiBXException
    {
        // The type attribute is written with namespace index 0, while the element itself uses the
        // configured index.
        ctx.startTagAttributes(index, tagName);
        if (needsType) {
            ctx.attribute(0, TYPE, config.getType().getQualifiedName());
        }

        // All attributes must be written before closeStartContent; after it only content can
        // follow.
        ctx.closeStartContent();

        // When nothing is set the element is written empty, with no property children.
        if (config.analyzeIsAnythingSet(false)) {
            marshallProperties(ctx, config);
        }
        
        ctx.endTag(index, tagName);
    }


    private void marshallProperties(MarshallingContext ctx, ConfigDataObject dataObject)
        throws JiBXException
    {
        // Output order follows the order returned by getProperties.
        for (ConfigProperty property : dataObject.getType().getProperties()) {
            String name = property.getName();
            Object o = null;
            //only extract the value if it is set
            //So, since config properties can have a defaultValue, and the type can be any config type,
            //we don't want to add the property even if a default value exists as the value
            //has to be explicitly set.

            if (dataObject.isSet(property)) {
                o = dataObject.get(property);

            }

            // Unset properties and properties set to null produce no element.
            if (o != null) {

                // A many-valued property's value is cast to List, so any other value type fails
                // with ClassCastException.
                if (property.isMany()) {
                    ctx.startTagAttributes(index,PROPERTY).
                        attribute(index, NAME, name).closeStartContent();

                    marshallListProperty(ctx, property, (List) o);
                    ctx.endTag(index,PROPERTY);
                } else {
                    if (o instanceof ConfigDataObject) {
                        ConfigDataObject cdo = (ConfigDataObject) o;
                        // A skipped nested object is dropped before the property tag opens, so no
                        // empty property element is left behind.
                        if (!shouldWriteDataObject(cdo, property)) {
                            continue;
                        }
                    }

                    ctx.startTagAttributes(index,PROPERTY).
                        attribute(index, NAME, name).closeStartContent();

                    if (!marshallValue(ctx, property, o)) {
                        throw new JiBXException("Value of key '" + name + "' is not marshallable");
                    }

                    ctx.endTag(index,PROPERTY);
                }
            }
        }
    }

    private void marshallListProperty(MarshallingContext ctx,
                                      ConfigProperty property,
                                      List<?> list) throws JiBXException
    {
        // The list-value wrapper is written even when the list is empty or every entry is skipped.
        ctx.startTag(index, LIST);

        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof ConfigDataObject) {
                if (!shouldWriteDataObject((ConfigDataObject) o, property)) {
                    continue;
                }
            }
            
            if (!marshallValue(ctx, property, o)) {
                // The message includes the entry's position i so the failing element can be
                // located.
                throw new JiBXException("Value of entry " + i + " in " + PROPERTY + " '" +
                                        property.getName() + "' is not marshallable");
            }
        }

        ctx.endTag(index, LIST);
    }

    private boolean marshallValue(MarshallingContext ctx,
                                  ConfigProperty property,
                                  Object o)
        throws JiBXException
    {
        boolean ret = true;
        if (o instanceof ConfigDataObject) {
            ConfigDataObject cdo = (ConfigDataObject) o;
            ConfigType type = cdo.getType();
            if (!type.isEnum()) {
                // The type attribute is written only when the object's type differs from the
                // property's declared value type; on read parseProperty falls back to the declared
                // type when the attribute is absent.
                marshallObject(ctx, cdo, OBJECT, !type.equals(property.getValueType()));
            } else {
                //enumerated type...just marshal normal
                ret = ConfigDataUtils.marshallPropertyValue(ctx, o, index);
            }
        } else {
            ret = ConfigDataUtils.marshallPropertyValue(ctx, o, index);
        }

        return ret;
    }

    /**
     * Example: an object whose type equals the property's value type and has nothing set returns
     * false and is dropped; an object of another type with nothing set is still written so its
     * type is kept.
     */
    private static boolean shouldWriteDataObject(ConfigDataObject cdo, ConfigProperty property) {
        ConfigType type = cdo.getType();
        //write enums, objects whose type differs from the property's value type,
        //or objects that have something set
        return type.isEnum() || (!type.equals(property.getValueType())) ||
            cdo.isAnythingSet();
    }

    public boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Matches only the root element name within the configured namespace.
        return ctx.isAt(uri, localName);
    }

    public Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        // The parser must sit on the start tag so getConfigType can read its attributes before
        // parsePastStartTag consumes it.
        ctx.parseToStartTag(uri, localName);

        ConfigDataObject config = (ConfigDataObject) obj;
        // When JiBX supplies an existing object, its type is kept and any type attribute is
        // ignored.
        if (config == null) {
            ConfigType rootType = getConfigType(ctx);
            config = new ConfigDataObjectImpl(rootType);
        }
        ctx.parsePastStartTag(uri, localName);
        parseProperties(ctx, config);
        ctx.parsePastEndTag(uri, localName);

        return config;
    }

    /**
     * Resolution order: an explicit type attribute wins; otherwise the namespace is built from the
     * enclosing object, e.g. a View with component id "x" gives namespace "component.x" and type
     * name "Root".
     */
    protected ConfigType getConfigType(UnmarshallingContext ctx) throws JiBXException {
        ConfigType rootType;
        if (ctx.hasAttribute(uri, TYPE)) {
            String typeName = ctx.attributeText(uri, TYPE);
            rootType = getType(ctx, typeName);
            if (rootType == null) {
                ctx.throwException("Error finding type '" + typeName + '\'');
            }
        } else {
            String componentNamespace = null;
            String rootTypeName = "Root";
            // The stack top is the bound object containing this element; with an empty stack and
            // no type attribute the root type cannot be determined.
            Object top = ctx.getStackTop();
            if (top != null) {
                if (top instanceof View) {
                    componentNamespace = "component." + ((View) top).getComponentId();
                } else if (top instanceof Task) {
                    componentNamespace = "task." + ((Task) top).getComponentId();
                } else if (top instanceof RendererEntity) {
                    componentNamespace = "renderer." + ((RendererEntity) top).getHandler();
                } else if (top instanceof Icon) {
                    componentNamespace = "wcf.icon";
                } else if (top instanceof Window) {
                    // A Window's namespace comes from the object one level below it on the stack,
                    // which is cast to View, so any other parent fails with ClassCastException;
                    // the type name becomes "WindowRoot".
                    Object parent = ctx.getStackObject(1);
                    componentNamespace = "component." + ((View) parent).getComponentId();
                    rootTypeName = "WindowRoot";
                } else if (top instanceof Association) {
                    // Uses the enum constant name of the usage, so usage constant FOO gives
                    // namespace "association.wcf.FOO".
                    componentNamespace = "association.wcf." + ((Association) top).getUsage().name();
                }
            }

            if (componentNamespace == null) {
                // throwException always throws, so the assert after it states a condition already
                // guaranteed.
                ctx.throwException(localName + " is missing the required type attribute");
            }

            assert componentNamespace != null;
            rootType = ConfigTypeRegistry.getType(componentNamespace, rootTypeName);
            if (rootType == null) {
                ctx.throwException("Error finding root type for '" + componentNamespace + '\'');
            }
        }
        return rootType;
    }

    private void parseProperties(UnmarshallingContext ctx, ConfigDataObject parent)
        throws JiBXException
    {
        // The name attribute is read before parsePastStartTag because attributes are only readable
        // while the parser is on the start tag.
        while (ctx.isAt(uri, PROPERTY)) {
            String name = ctx.attributeText(uri,NAME);
            ctx.parsePastStartTag(uri, PROPERTY);
            //this is a simple property that you can add inside the <property> tags
            Object o = parseProperty(ctx, name, parent,false);
            ctx.parsePastEndTag(uri, PROPERTY);

            // A null result leaves the property unset rather than setting it to null.
            if (o != null) {
                parent.set(name, o);
            }
        }
    }

    private Object parseProperty(UnmarshallingContext ctx, String name, ConfigDataObject parent, boolean isList)
        throws JiBXException
    {
        // An empty property element yields null, so its property stays unset.
        if (ctx.isEnd()) {
            return null;
        } else {
            ConfigType parentType = parent.getType();
            ConfigProperty property = parentType.findProperty(name);
            // throwException always throws; the return only satisfies the compiler.
            if (property == null) {
                ctx.throwException("Unexpected " + PROPERTY + " name " + name + " in " +
                                   "object" + " of type " + parentType.getQualifiedName() +
                                   " in " + localName);
                return null;
            } else {
                Object o;
                if (ctx.isAt(uri, OBJECT)) {
                    try {
                        // Objects for a many-valued property must sit inside a list-value wrapper,
                        // and list entries are rejected for single-valued properties.
                        if (!isList && property.isMany()) {
                            ctx.throwException("Property " + name + " in type " +
                                               parentType.getQualifiedName() +
                                               " isMany, but it is being used as a " +
                                               "simple <property> in a " + localName);
                            return null;                        }

                        if (isList && !property.isMany()) {
                            ctx.throwException("Property " + name + " in type " +
                                               parentType.getQualifiedName() +
                                               " is not Many, but it is being used as a " +
                                               "list <property> value in a " + localName);
                            return null;
                        }
                        
                        //embedded objects
                        ConfigType type;
                        // The type attribute is read with no namespace and a null default, so an
                        // absent attribute selects the property's declared value type.
                        String typeName = ctx.attributeText(null, TYPE, null);
                        if (typeName == null) {
                            type = property.getValueType();
                        } else {
                            type = TreeConfigMarshaller.getType(ctx, typeName);
                        }

                        ctx.parsePastStartTag(uri, OBJECT);
                        ConfigDataObject dataObject = new ConfigDataObjectImpl(type);
                        o = dataObject;
                        parseProperties(ctx, dataObject);
                        ctx.parsePastEndTag(uri, OBJECT);
                        return o;
                    } catch (IllegalArgumentException e) {
                        ctx.throwException("Unexpected " + PROPERTY + " name " + name + " in " +
                                           "object" + " of type " + parentType.getQualifiedName() +
                                           " in " + localName, e);
                        return null;
                    }
                } else {
                    //simple/enum types
                    if (!isList && property.isMany()) {
                        // Non-object content of a many-valued property is read as a list-value
                        // wrapper; anything else is a simple or enum value read by
                        // ConfigDataUtils.
                        o = parseListProperty(ctx, name, parent);
                    } else {
                        o = ConfigDataUtils.unmarshalPropertyValue(ctx, uri, property, null);
                    }
                }
                return o;
            }
        }
    }

    private Object parseListProperty(UnmarshallingContext ctx, String name, ConfigDataObject parent)
        throws JiBXException
    {
        // Each child start tag is read through parseProperty with isList true, so entries may be
        // objects or simple values; the loop ends at the wrapper's end tag.
        ctx.parsePastStartTag(uri, LIST);
        List<Object> list = new ArrayList<Object>();
        while(ctx.isStart()) {
            Object o = parseProperty(ctx, name, parent, true);
            if (o != null) {
                list.add(o);
            } else {
                ConfigType parentType = parent.getType();
                ConfigProperty property = parentType.getProperty(name);
                ConfigType propertyType = property.getValueType();
                if (ConfigDataObject.class.isAssignableFrom(propertyType.getInstanceClass())) {
                    list.add(new ConfigDataObjectImpl(propertyType)); 
                }
            }
        }
        ctx.parsePastEndTag(uri,LIST);
        return list;
    }

    @Nullable
    private static ConfigType getType(@NotNull UnmarshallingContext ctx,
                                      @NotNull String typeName)
        throws JiBXException
    {
        // Splits at the first colon, so "wcf.icon:Root" gives namespace "wcf.icon" and name
        // "Root"; without a colon throwException throws, and the registry may return null for an
        // unknown name.
        int i = typeName.indexOf(':');
        if (i == -1) {
            ctx.throwException("Expecting a qualified type name in the form " +
                               "<namespace>:<name>, found: " + typeName);
        }
        return ConfigTypeRegistry.getType(typeName.substring(0, i), typeName.substring(i + 1));
    }
}
