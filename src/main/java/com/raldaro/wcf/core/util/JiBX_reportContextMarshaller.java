/*
 * Configures a ContextMarshaller for the unqualified element named "context", passing null and 0
 * as the superclass's other two constructor arguments.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.core.context.marshaller.ContextMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

/**
 * A {@link com.raldaro.wcf.core.context.marshaller.ContextMarshaller} bound to the
 * unqualified "context" element.
 * 
 */
public class JiBX_reportContextMarshaller extends ContextMarshaller implements IUnmarshaller, IMarshaller {
    public JiBX_reportContextMarshaller() {
        super((String) null, 0, "context");
    }
}
