/*
 * Lets JiBX marshal and unmarshal through CaseMarshaller, with element name "case", no namespace
 * URI and namespace index 0.
 */
package com.raldaro.wcf.core.module.mappings;

import com.raldaro.wcf.core.module.flow.impl.CaseMarshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_moduleCaseMarshaller1
    extends CaseMarshaller
    implements IUnmarshaller, IMarshaller
{
    
    public JiBX_moduleCaseMarshaller1() {
        super(null, 0, "case");
    }
    
}
