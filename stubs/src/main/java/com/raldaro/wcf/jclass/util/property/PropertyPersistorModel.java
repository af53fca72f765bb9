// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): where saved properties are written.
package com.raldaro.wcf.jclass.util.property;

import com.raldaro.wcf.jclass.util.io.JCIOException;

public interface PropertyPersistorModel {
    void setPrintErrors(boolean printErrors);
    String getSubDirectory();
    int getType();
    void writeProperty(String name, String value) throws JCIOException;
}
