/*
 * Exposes OptionsMarshaller as a JiBX marshaller and unmarshaller for the element options, with no
 * namespace URI.
 */
package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_settingsOptionsMarshaller0 extends OptionsMarshaller implements IUnmarshaller, IMarshaller {

    public JiBX_settingsOptionsMarshaller0() {
        super((String) null, 0, "options");
    }
}
