/*
 * Binds TypeMarshaller for reading and writing "type" elements in the wcf-types-3-0 namespace,
 * lookup index 3.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IUnmarshaller;

public class JiBX_dynamic_typesTypeMarshaller extends TypeMarshaller implements IUnmarshaller, IMarshaller {

    public JiBX_dynamic_typesTypeMarshaller() {
        super("urn:quest-com:wcf-types-3-0", 3, "type");
    }

}
