/*
 * Lets JiBX read and write through SavedTreeConfigMarshaller, with element name "config-override",
 * no namespace URI and namespace index 0.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.module.config.SavedTreeConfigMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_moduleSavedTreeConfigMarshaller0
    extends SavedTreeConfigMarshaller
    implements IUnmarshaller, IMarshaller
{
    
    public JiBX_moduleSavedTreeConfigMarshaller0() {
        super(null, 0, "config-override");
    }
    
}
