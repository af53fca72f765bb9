/*
 * Exposes StringMapMarshaller as a JiBX marshaller and unmarshaller, built with a null namespace
 * URI, index 0 and element name video.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.util.jibx.StringMapMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_settingsStringMapMarshaller7 extends StringMapMarshaller implements IUnmarshaller, IMarshaller {

    public JiBX_settingsStringMapMarshaller7() {
        super((String) null, 0, "video");
    }
}
