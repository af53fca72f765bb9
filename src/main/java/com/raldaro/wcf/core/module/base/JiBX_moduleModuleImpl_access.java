package com.raldaro.wcf.core.module.base;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Direct mapping marshaller/unmarshaller class (generated).
 */
public class JiBX_moduleModuleImpl_access implements IUnmarshaller, IMarshaller
{
    /**
     * Check if this unmarshaller can handle the current element.
     * @param ctx unmarshalling context
     * @return <code>true</code> if unmarshaller applies to current element,
     * <code>false</code> if not
     * @exception JiBXException on error in unmarshaller
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        // Accepts only an element named module, with the namespace argument left null.
        return ctx.isAt(null, "module");
    }
    /**
     * Unmarshal to instance of bound class. This unmarshals an instance of the
     * bound class from XML.
     * @param obj existing instance to unmarshal into, or <code>null</code> to create one
     * @param ctx unmarshalling context
     * @return instance of bound class
     * @exception JiBXException on error in unmarshalling
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        ModuleImpl module;
        // With no instance supplied a new one is made through the binding's factory method;
        // otherwise the caller's instance is filled in place and returned.
        if (obj == null) {
            module = (ModuleImpl)ModuleImpl.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ctx);
        } else {
            module = (ModuleImpl)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "module");
        // Attributes must be read while still positioned on the start tag. parsePastStartTag moves
        // into the content, after which they can no longer be read.
        module = (ModuleImpl)ModuleImpl.JiBX_module_unmarshalAttr_2_0(module, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "module");
        module = (ModuleImpl)ModuleImpl.JiBX_module_unmarshal_2_0(module, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "module");
        
        // set up for return of bound mapping class instance
        return module;
    }
    /**
     * Marshal bound object to XML. This marshals a specified class instance
     * to XML.
     * @param obj object to be marshalled
     * @param ctx marshalling context
     * @exception JiBXException on error in marshalling
     */
    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException
    {
        // This push must stay paired with the popNamespaces at the end so that the context's
        // namespace stack is left as it was found.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        
        ModuleImpl module = (ModuleImpl)obj;
        ((MarshallingContext)ctx).startTagNamespaces(0, "module", new int[] {
            2
        }, new String[] {
            "xsi"
        });
        // Attributes have to be written before closeStartContent ends the start tag; nothing can
        // be added to the tag after that.
        ModuleImpl.JiBX_module_marshalAttr_2_0(module, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).closeStartContent();
        ModuleImpl.JiBX_module_marshal_2_0((ModuleImpl)module, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).endTag(0, "module");
        
        ctx.popNamespaces();
    }
    
    /**
     * Check if this class can unmarshal the element it's positioned at.
     * @param cls class name
     * @return <code>true</code> if extension class, <code>false</code> if
     * not
     */
    public final boolean isExtension(String cls) {
        // Only this exact class name matches. A subclass name returns false.
        if (!cls.equals("com.raldaro.wcf.core.module.base.ModuleImpl")) {
            return false;
        } else
            return true;
    }
}
