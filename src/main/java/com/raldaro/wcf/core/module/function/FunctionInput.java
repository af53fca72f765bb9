/*
 * Describes one declared input of a function as a data object holding a name, a value type name
 * and a list flag. Callers read it through the typed-input getters, or through the property-based
 * get, which answers the four properties "uniqueId", "name", "dataType" and "list". The type name
 * is stored as text and is looked up in the TypeRegistry on every getValueType call, so it is
 * never cached. XML reading and writing go through the static JiBX methods, which the access
 * marshaller calls for an "input" element.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.TriStateUtils;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Typed input of a function.
 */
public class FunctionInput extends BaseDataObject implements TypedInput, IUnmarshallable, IMarshallable {
    private static final Log LOG = LogFactory.getLog(FunctionInput.class);

    public static final Type TYPE = Metadata2NamespaceLoader.getType("FunctionInput");

    /**
     * Name of this input.
     */
    private String name;

    /**
     * Qualified name of the value type of this input.
     */
    private String typeName;

    /**
     * True if multiple instances of value type can be provided, false otherwise.
     */
    private boolean list;

    /**
     * Default constructor
     */
    public FunctionInput() {
        // The no-argument form is what unmarshalling instantiates, and the attribute step then
        // overwrites these starting values.
        super(TYPE, "metadata2", "default", null, null);

        name = "";
        // Defaulting to the generic object type lets getValueType resolve a type instead of
        // returning null when no type name is set.
        typeName = TypeRegistry.WCF_OBJECT.getQualifiedName();
    }

    /**
     * Construct a new function input with given name, value type and list flag
     */
    public FunctionInput(final String p_name, final Type p_type, final boolean p_list) {
        super(TYPE, "metadata2", "default", null, null);
        name = p_name;
        // A null type leaves an empty type name, which makes getValueType return null without a
        // registry lookup.
        if (p_type != null) {
            typeName = p_type.getQualifiedName();
        } else {
            // No type known at this moment
            typeName = "";
        }
        list = p_list;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public String getTypeName() {
        return typeName;
    }

    @Override
    @NotNull
    public String getTypeName(@NotNull final Locale p_locale) {
        return StringUtils.join(TypeUtils.getDataTypeNames(getValueType(), p_locale), ':');
    }

    @Override
    @NotNull
    public TriState getList() {
        // The stored boolean maps only to TRUE or FALSE, never to any third TriState value.
        return list ? TriState.TRUE : TriState.FALSE;
    }

    @Override
    @Nullable
    public Type getValueType() {
        // Both null and empty names skip the lookup. An unknown name logs a warning on each call
        // and yields null.
        if (StringUtils.isNotEmpty(typeName)) {
            final Type valueType = TypeRegistry.getType(typeName);
            if (valueType == null) {
                LOG.warn("Type not found: " + typeName);
            }
            return valueType;
        } else {
            return null;
        }
    }

    @Override
    @NotNull
    public Usage getUsage() {
        // Every input reports itself as required, whatever its list flag.
        return Usage.required;
    }

    @Override
    @NotNull
    public String getUniqueId() {
        // For example, name "count" gives "functionInput|count", so two inputs with the same name
        // share an id.
        return "functionInput" + '|' + name;
    }

    protected Object get(@NotNull final Property p_property, @Nullable final Locale p_locale, final SpecificTimeRange p_timeRange) {
        final String propertyName = p_property.getName();
        if ("uniqueId".equals(propertyName)) {
            return getUniqueId();
        } else if ("name".equals(propertyName)) {
            return name;
        } else if ("dataType".equals(propertyName)) {
            return getValueType();
        } else if ("list".equals(propertyName)) {
            // The TriState is wrapped as a data object so the property value fits the data-object
            // model.
            return TriStateUtils.getTriStateDataObject(getList());
        } else {
            throw new IllegalArgumentException("Illegal property requested: " + propertyName + ", type: " + type.getQualifiedName());
        }
    }

    /**
     * Factory method returning the given instance, or a new one if none is given.
     */
    public static FunctionInput JiBX_module_newinstance_2_0(FunctionInput valu, UnmarshallingContext ctx) throws JiBXException {
        // An existing instance is reused; only a null argument causes a new default-constructed
        // one.
        if (valu == null) {
            valu = new FunctionInput();
        }
        return valu;
    }

    /**
     * Structure mapping method for attribute value(s).
     */
    public static FunctionInput JiBX_module_unmarshalAttr_2_0(FunctionInput valu, UnmarshallingContext ctx) throws JiBXException {
        // The object is pushed as tracked while its attributes are read, and popped before
        // returning.
        ctx.pushTrackedObject(valu);

        // Without a default, a missing "name" or "type-name" attribute makes JiBX raise an error,
        // so both are required in the XML.
        valu.name = ctx.attributeText(null, "name");

        valu.typeName = ctx.attributeText(null, "type-name");

        // An absent "list" attribute reads as false.
        valu.list = ctx.attributeBoolean(null, "list", false);

        ctx.popObject();
        return valu;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.function.FunctionInput";
    }

    /**
     * Unmarshal this object instance.
     */
    @Override
    public void unmarshal(final IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.function.FunctionInput").unmarshal(this, ctx);
    }

    /**
     * Get name of unmarshaller for object instance.
     * 
     * @return unmarshaller name
     */
    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.function.FunctionInput";
    }

    /**
     * Structure mapping method for attribute(s).
     */
    public static void JiBX_module_marshalAttr_2_0(final FunctionInput valu, final MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(valu);

        // Name and type name are always written, even when empty.
        ctx.attribute(0, "name", valu.name).attribute(0, "type-name", valu.typeName);

        // "list" is written only when true, which the false default on reading turns back into the
        // same value.
        if (valu.list) {
            ctx.attribute(0, "list", Utility.serializeBoolean(valu.list));
        }

        ctx.popObject();
    }

    /**
     * Marshal this object instance.
     */
    @Override
    public void marshal(final IMarshallingContext ctx) throws JiBXException {
        // The marshaller registered under this class name does the work, and it calls the static
        // attribute method above.
        ctx.getMarshaller("com.raldaro.wcf.core.module.function.FunctionInput").marshal(this, ctx);
    }

    /**
     * JiBX binding list.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";
}
