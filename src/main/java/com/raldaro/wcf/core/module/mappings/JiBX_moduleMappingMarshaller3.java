/*
 * Lets JiBX use MappingMarshaller in both directions, with element name "generated-context", no
 * namespace URI and namespace index 0.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.module.base.MappingMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_moduleMappingMarshaller3
    extends MappingMarshaller
    implements IUnmarshaller, IMarshaller
{
    
    public JiBX_moduleMappingMarshaller3() {
        super(null, 0, "generated-context");
    }
    
}
