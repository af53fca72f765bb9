// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): paints components off screen.
package com.raldaro.wcf.jclass.util;

import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

public class ServerRenderer {
    private ServerRenderer() {
    }

    /** The component painted into an image at its size, or else its preferred size. */
    public static Image snapshot(Component component) {
        return JCEncodeComponent.snapshot(component);
    }

    public static void paintComponent(Graphics g, Component component) {
        component.paint(g);
    }
}
