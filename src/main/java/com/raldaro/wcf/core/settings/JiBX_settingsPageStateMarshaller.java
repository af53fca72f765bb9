/*
 * Exposes PageStateMarshaller as a JiBX marshaller and unmarshaller for the element state, with no
 * namespace URI.
 */
package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_settingsPageStateMarshaller extends PageStateMarshaller implements IUnmarshaller, IMarshaller {

    public JiBX_settingsPageStateMarshaller() {
        super((String) null, 0, "state");
    }
}
