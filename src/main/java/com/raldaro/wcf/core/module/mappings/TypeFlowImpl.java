/*
 * Holds one type flow, a tag string and a Reaction, readable through get by property name and
 * bound to XML by static JiBX helpers. Unmarshalling runs newinstance, then unmarshalAttr to read
 * the "tag" attribute, then unmarshal to read a single child element as the Reaction. Marshalling
 * writes the "tag" attribute and then lets the Reaction marshal itself.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.module.TypeFlow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class TypeFlowImpl
    extends BaseDataObject
    implements TypeFlow {
    /**
     * Resolved once when the class loads and passed to the BaseDataObject constructor by both
     * constructors below.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("TypeFlow");

    private String tag;
    private Reaction reaction;


    //--------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------

    /**
     * Primary constructor
     * @param tag flow tag
     */
    public TypeFlowImpl(String tag) {
        super(TYPE, "metadata2", "default", null, null);
        this.tag = tag;
    }

    /**
     * Required for JiBX unmarshalling
     */
    public TypeFlowImpl() {
        // Leaves tag and reaction null; JiBX fills tag afterwards through
        // JiBX_module_unmarshalAttr_2_0.
        super(TYPE, "metadata2", "default", null, null);
    }

    //--------------------------------------------------------------------
    // TypeFlow Implementation
    //--------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTag() {
        return tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Reaction getReaction() {
        return reaction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReaction(Reaction reaction) {
        this.reaction = reaction;
    }

    //--------------------------------------------------------------------
    // BaseDataObject Overrides
    //--------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getUniqueId() {
        // String concatenation turns a null tag into text, so an instance from the no-argument
        // constructor that is not yet unmarshalled reports "typeFlow|null"; tag "open" gives
        // "typeFlow|open".
        return "typeFlow|" + tag;
    }

    /**
     * Dispatches on the property name; only "uniqueId", "tag" and "reaction" are answered, and any
     * other name throws IllegalArgumentException.
     */
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        String propertyName = property.getName();

        if ("uniqueId".equals(propertyName)) {
            return getUniqueId();
        }

        if ("tag".equals(propertyName)) {
            return tag;
        }

        if ("reaction".equals(propertyName)) {
            return reaction;
        }

        throw new IllegalArgumentException("Illegal property requested: " + propertyName);
    }

    public static TypeFlowImpl JiBX_module_newinstance_2_0(TypeFlowImpl a_obj, UnmarshallingContext a_ctx)
        throws JiBXException
    {
        if (a_obj == null) {
            a_obj = new TypeFlowImpl();
        }
        return a_obj;
    }
    
    public static TypeFlowImpl JiBX_module_unmarshalAttr_2_0(TypeFlowImpl a_obj, UnmarshallingContext a_ctx)
        throws JiBXException
    {
        a_ctx.pushTrackedObject(a_obj);
        // The two-argument attributeText treats "tag" as required and throws JiBXException when
        // the attribute is missing.
        a_obj.tag = a_ctx.attributeText(null, "tag");
        a_ctx.popObject();
        return a_obj;
    }
    
    
    
    public static TypeFlowImpl JiBX_module_unmarshal_2_0(TypeFlowImpl a_obj, UnmarshallingContext a_ctx)
        throws JiBXException
    {
        a_ctx.pushObject(a_obj);
        // Reads whichever element comes next using that element's own mapping; an object that is
        // not a Reaction fails the cast with ClassCastException.
        a_obj.reaction = (Reaction)a_ctx.unmarshalElement();
        a_ctx.popObject();
        return a_obj;
    }
    
    public static void JiBX_module_marshalAttr_2_0(TypeFlowImpl a_obj, MarshallingContext a_ctx)
        throws JiBXException
    {
        a_ctx.pushObject(a_obj);
        a_ctx.attribute(0, "tag", a_obj.tag);
        a_ctx.popObject();
    }
    
    public static void JiBX_module_marshal_2_0(TypeFlowImpl a_obj, MarshallingContext a_ctx)
        throws JiBXException
    {
        // reaction must be set and must implement IMarshallable before this runs, since it is cast
        // and asked to marshal itself into the same context.
        a_ctx.pushObject(a_obj);
        ((IMarshallable)a_obj.reaction).marshal(a_ctx);
        a_ctx.popObject();
    }
    
}
