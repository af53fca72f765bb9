// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): saves the properties of an object.
package com.raldaro.wcf.jclass.util.property;

import com.raldaro.wcf.jclass.util.io.JCIOException;

public interface PropertySaveModel {
    void saveProperties(PropertyPersistorModel persistor, String prefix, int indent) throws JCIOException;
}
