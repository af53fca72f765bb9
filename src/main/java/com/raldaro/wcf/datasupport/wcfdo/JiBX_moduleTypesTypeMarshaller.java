/*
 * Exposes TypeMarshaller only as an IMarshaller for wcf-types-3-0 "type" elements, index 3.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import org.jibx.runtime.IMarshaller;

public class JiBX_moduleTypesTypeMarshaller extends TypeMarshaller implements IMarshaller {

    public JiBX_moduleTypesTypeMarshaller() {
        super("urn:quest-com:wcf-types-3-0", 3, "type");
    }

}
