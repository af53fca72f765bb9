/*
 * Writes a ModuleNamespace as a types element for JiBX: it opens the tag in its namespace, hands
 * the type children to ModuleNamespace.JiBX_moduleTypes_marshal_2_0, and closes the tag, with the
 * binding's namespaces pushed before and popped after.
 */
package com.raldaro.wcf.core.module;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_moduleTypesModuleNamespace_access implements IMarshaller
{
    public final void marshal(Object obj, IMarshallingContext ictx) 
        throws JiBXException {
        
        ictx.pushNamespaces("com.raldaro.wcf.datasupport.wcfdo.JiBX_moduleTypesFactory");
    
        ModuleNamespace a = 
            (ModuleNamespace)obj;
        MarshallingContext ctx = 
            (MarshallingContext)ictx;
        
        // open start tag and process contents
        ctx.startTagNamespaces(3, "types", new int[]{3}, new String[]{""});
        ctx.closeStartContent();
        ModuleNamespace.JiBX_moduleTypes_marshal_2_0(a, ctx);
        
        // output required close tag
        ctx.endTag(3, "types");
        
        ictx.popNamespaces();
    }
    
    public final boolean isExtension(String mapName) {
        // Only the exact class name of ModuleNamespace counts as an extension of this mapping; any
        // other name returns false.
        if (!mapName.equals("com.raldaro.wcf.core.module.ModuleNamespace")) {
            return false;
        }
        return true;
    }
    
}
