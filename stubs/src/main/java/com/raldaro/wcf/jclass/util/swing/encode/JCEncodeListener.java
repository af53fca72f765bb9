// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): told as an encoding begins and ends.
package com.raldaro.wcf.jclass.util.swing.encode;

import java.util.EventListener;

public interface JCEncodeListener extends EventListener {
    void encodeBegin(JCEncodeEvent event);
    void encodeEnd(JCEncodeEvent event);
}
