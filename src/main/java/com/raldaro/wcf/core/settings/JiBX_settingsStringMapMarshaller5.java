/*
 * Exposes StringMapMarshaller as a JiBX marshaller and unmarshaller, built with a null namespace
 * URI, index 0 and element name view-priority.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.util.jibx.StringMapMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_settingsStringMapMarshaller5 extends StringMapMarshaller implements IUnmarshaller, IMarshaller {

    public JiBX_settingsStringMapMarshaller5() {
        super((String) null, 0, "view-priority");
    }
}
