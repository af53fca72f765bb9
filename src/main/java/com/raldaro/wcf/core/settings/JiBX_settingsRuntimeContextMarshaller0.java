/*
 * Exposes RuntimeContextMarshaller as a JiBX marshaller and unmarshaller, built with a null
 * namespace URI, index 0 and element name context.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.context.marshaller.RuntimeContextMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_settingsRuntimeContextMarshaller0 extends RuntimeContextMarshaller implements IUnmarshaller,
        IMarshaller {

    public JiBX_settingsRuntimeContextMarshaller0() {
        super((String) null, 0, "context");
    }
}
