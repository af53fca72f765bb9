package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.runtimevalue.ThemeRuntimeValue;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Stores a property mapping for a type, and additional values
 * appropriate to a property renderer.
 */

public class PropertyMappingImpl
    extends BaseDataObject
    implements PropertyMapping, IUnmarshallable, IMarshallable
{
    public static final Type TYPE = Metadata2NamespaceLoader.getType("TypeMappingProperty");

    private static final Log LOG = LogFactory.getLog(PropertyMappingImpl.class);

    private String propertyName;
    private ThemeRuntimeValue propertyStyle;
    private String rendererId;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    //--------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------

    PropertyMappingImpl() {
        // Leaves all three fields null; JiBX_module_newinstance_2_0 uses this and unmarshalling
        // fills them in.
        super(TYPE, "metadata2", "default", null, null);
    }

    public PropertyMappingImpl(String propertyName, ThemeRuntimeValue propertyStyle, String rendererId) {
        super(TYPE, "metadata2", "default", null, null);

        this.propertyName = propertyName;
        this.propertyStyle = propertyStyle;
        this.rendererId = rendererId;
    }

    //--------------------------------------------------------------------
    // PropertyMapping Implementation
    //--------------------------------------------------------------------


    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return propertyName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ThemeRuntimeValue getStyle() {
        return propertyStyle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRendererId() {
        return rendererId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRendererId(String id) {
        // This also decides whether a renderer element is written and what get("renderer")
        // resolves.
        this.rendererId = id;
    }

    protected boolean rendererSpecifiedTest() {
        // Gates the optional renderer element when marshalling; a null id writes no renderer
        // element at all.
        return rendererId != null;
    }

    protected boolean styleSpecifiedTest() {
        // Gates the optional style element when marshalling; a null style writes no style element.
        return propertyStyle != null;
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
        // Built from the name alone, e.g. "status" gives "typeMappingProperty|status"; a null name
        // gives "typeMappingProperty|null".
        return "typeMappingProperty|" + propertyName;
    }

    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        // Locale and time range are ignored; every value comes from this object's fields.
        String propertyKey = property.getName();

        if ("uniqueId".equals(propertyKey)) {
            return getUniqueId();
        }

        if ("name".equals(propertyKey)) {
            return propertyName;
        }

        if ("renderer".equals(propertyKey)) {
            //
            // Look up the renderer by id from the module manager.
            // An unknown id is logged and yields null.
            //
            try {
                // A null id returns null without a lookup; the id is resolved on each call, not
                // cached.
                return rendererId == null ? null : ModuleManager.getRenderer(rendererId);
            }
            catch (DefinitionNotFoundException e) {
                LOG.warn("Renderer not found: " + rendererId, e);
                return null;
            }
        }

        if ("style".equals(propertyKey)) {
            return propertyStyle;
        }

        // Any property other than the four above is rejected.
        throw new IllegalArgumentException("Illegal property requested: " + propertyKey);
    }

    /**
     * Creates a new "PropertyMappingImpl" instance if none is supplied.
     * @param a_obj existing object instance if available
     * @param a_ctx unmarshalling context
     * @return object to unmarshal into
     * @throws JiBXException on error
     */
    public static PropertyMappingImpl JiBX_module_newinstance_2_0(PropertyMappingImpl a_obj, UnmarshallingContext a_ctx)
        throws JiBXException
    {
        // An instance passed in is reused as is.
        if (a_obj == null) {
            a_obj = new PropertyMappingImpl();
        }
        return a_obj;
    }
    
    /**
     * Unmarshal attributes for "PropertyMappingImpl" class.
     * @param a_obj partially filled object being unmarshalled
     * @param a_ctx unmarshalling context
     * @return object being unmarshalled
     * @throws JiBXException on error
     */
    public static PropertyMappingImpl JiBX_module_unmarshalAttr_2_0(PropertyMappingImpl a_obj, UnmarshallingContext a_ctx)
        throws JiBXException
    {
        a_ctx.pushTrackedObject(a_obj);
        // Unlike the renderer id below, no default is given, so every property element is expected
        // to carry a name.
        a_obj.propertyName = a_ctx.attributeText(null, "name");
        a_ctx.popObject();
        return a_obj;
    }
    
    /**
     * Unmarshal child elements for "PropertyMappingImpl" class.
     * @param a_obj partially filled object being unmarshalled
     * @param a_ctx unmarshalling context
     * @return object being unmarshalled
     * @throws JiBXException on error
     */
    public static PropertyMappingImpl JiBX_module_unmarshal_2_0(PropertyMappingImpl a_obj, UnmarshallingContext a_ctx)
        throws JiBXException
    {
        a_ctx.pushObject(a_obj);
        // check for optional "renderer" element
        if (a_ctx.isAt(null, "renderer")) {
            a_ctx.parseToStartTag(null, "renderer");
            // A missing id leaves rendererId null, so an empty renderer element is dropped on the
            // next marshal.
            a_obj.rendererId = a_ctx.attributeText(null, "id", null);
            a_ctx.parsePastStartTag(null, "renderer");
            a_ctx.parsePastCurrentEndTag(null, "renderer");
        }
        // check for optional "style" element
        if (a_ctx.isAt(null, "style")) {
            a_ctx.parsePastStartTag(null, "style");
            // The single element inside style must map to a ThemeRuntimeValue, or the cast throws
            // ClassCastException.
            a_obj.propertyStyle = (ThemeRuntimeValue)a_ctx.unmarshalElement();
            a_ctx.parsePastCurrentEndTag(null, "style");
        }
        a_ctx.popObject();
        return a_obj;
    }
    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.mappings.PropertyMappingImpl";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unmarshal(IUnmarshallingContext a_ctx) throws JiBXException {
        // Passes this instance, so the unmarshaller fills it instead of creating a new one.
        a_ctx.getUnmarshaller("com.raldaro.wcf.core.module.mappings.PropertyMappingImpl").unmarshal(this, a_ctx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.mappings.PropertyMappingImpl";
    }

    /**
     * Marshal attributes for "PropertyMappingImpl" class.
     * @param a_obj object being marshalled
     * @param a_ctx marshalling context
     * @throws JiBXException on error
     */
    public static void JiBX_module_marshalAttr_2_0(PropertyMappingImpl a_obj, MarshallingContext a_ctx)
        throws JiBXException
    {
        a_ctx.pushObject(a_obj);
        // Written as an attribute of the open start tag; JiBX_module_unmarshalAttr_2_0 reads it
        // back.
        a_ctx.attribute(0, "name", a_obj.propertyName);
        a_ctx.popObject();
    }
    
    /**
     * Marshal child elements for "PropertyMappingImpl" class.
     * @param a_obj object being marshalled
     * @param a_ctx marshalling context
     * @throws JiBXException on error
     */
    public static void JiBX_module_marshal_2_0(PropertyMappingImpl a_obj, MarshallingContext a_ctx)
        throws JiBXException
    {
        a_ctx.pushObject(a_obj);
        // test for optional "renderer" element
        if (a_obj.rendererSpecifiedTest()) {
            MarshallingContext elementCtx = a_ctx.startTagAttributes(0, "renderer");
            if (a_obj.rendererId != null) {
                elementCtx = elementCtx.attribute(0, "id", a_obj.rendererId);
            }
            elementCtx.closeStartEmpty();
        }
        // test for optional "style" element
        if (a_obj.styleSpecifiedTest()) {
            // The style value must implement IMarshallable, or the cast throws ClassCastException.
            MarshallingContext elementCtx = a_ctx.startTag(0, "style");
            ((IMarshallable)a_obj.propertyStyle).marshal(a_ctx);
            elementCtx.endTag(0, "style");
        }
        a_ctx.popObject();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void marshal(IMarshallingContext a_ctx) throws JiBXException {
        // Looks up the marshaller by this class name, the same key JiBX_getName returns.
        a_ctx.getMarshaller("com.raldaro.wcf.core.module.mappings.PropertyMappingImpl").marshal(this, a_ctx);
    }

}
