/*
 * Exposes CaseMarshaller as a JiBX marshaller and unmarshaller, built with a null namespace URI,
 * index 0 and the element name case.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.module.flow.impl.CaseMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_settingsCaseMarshaller1 extends CaseMarshaller implements IUnmarshaller, IMarshaller {

    public JiBX_settingsCaseMarshaller1() {
        super((String) null, 0, "case");
    }
}
