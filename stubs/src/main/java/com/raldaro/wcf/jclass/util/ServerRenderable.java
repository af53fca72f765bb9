// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a component that can paint itself without a screen.
package com.raldaro.wcf.jclass.util;

import java.awt.Graphics;

public interface ServerRenderable {
    void serverPaint(Graphics g);
}
