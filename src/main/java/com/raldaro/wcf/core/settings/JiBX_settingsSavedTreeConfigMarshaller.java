/*
 * Exposes SavedTreeConfigMarshaller as a JiBX marshaller and unmarshaller, built with a null
 * namespace URI, index 0 and element name config.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.module.config.SavedTreeConfigMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_settingsSavedTreeConfigMarshaller extends SavedTreeConfigMarshaller implements IUnmarshaller,
        IMarshaller {

    public JiBX_settingsSavedTreeConfigMarshaller() {
        super((String) null, 0, "config");
    }
}
