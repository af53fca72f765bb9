/*
 * Exposes TreeConfigMarshaller to JiBX in both directions, with element name "config", no
 * namespace URI and namespace index 0.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.module.config.TreeConfigMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_moduleTreeConfigMarshaller
    extends TreeConfigMarshaller
    implements IUnmarshaller, IMarshaller
{
    
    public JiBX_moduleTreeConfigMarshaller() {
        super(null, 0, "config");
    }
    
}
