/*
 * Exposes TypeMarshaller only as an IUnmarshaller for wcf-types-3-0 "type" elements, index 3.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import org.jibx.runtime.IUnmarshaller;

public class JiBX_standardTypeMarshaller extends TypeMarshaller implements IUnmarshaller {

    public JiBX_standardTypeMarshaller() {
        super("urn:quest-com:wcf-types-3-0", 3, "type");

    }

}
