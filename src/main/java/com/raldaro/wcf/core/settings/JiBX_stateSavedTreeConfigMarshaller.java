/*
 * Gives SavedTreeConfigMarshaller a no-argument constructor, fixing its constructor arguments to
 * null, 0 and "config".
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.module.config.SavedTreeConfigMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_stateSavedTreeConfigMarshaller extends SavedTreeConfigMarshaller implements IUnmarshaller, IMarshaller {
    
    public JiBX_stateSavedTreeConfigMarshaller() {
        super(null, 0, "config");
    }
}
