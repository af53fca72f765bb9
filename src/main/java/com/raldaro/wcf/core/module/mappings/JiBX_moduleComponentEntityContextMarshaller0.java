/*
 * Exposes ComponentEntityContextMarshaller to JiBX as marshaller and unmarshaller, set to element
 * name "context" with no namespace URI and namespace index 0.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.module.base.ComponentEntityContextMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_moduleComponentEntityContextMarshaller0
    extends ComponentEntityContextMarshaller
    implements IUnmarshaller, IMarshaller
{
    
    public JiBX_moduleComponentEntityContextMarshaller0() {
        super(null, 0, "context");
    }
    
}
