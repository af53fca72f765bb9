// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): tells listeners an encoding begins (0) or ends (1).
package com.raldaro.wcf.jclass.util.swing.encode;

import java.util.EventObject;

public class JCEncodeEvent extends EventObject {
    private final int type;

    public JCEncodeEvent(int type, Object source) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
