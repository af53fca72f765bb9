// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a circular gauge drawn off screen and encoded through ImageIO.
package com.raldaro.wcf.jclass.legacy.sgauge;

import com.raldaro.wcf.jclass.legacy.gauge.JCCircularGauge;
import com.raldaro.wcf.jclass.util.ServerRenderable;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

public class JCServerCircularGauge extends JCCircularGauge implements ServerRenderable {
    public void serverPaint(Graphics g) {
        printAll(g);
    }

    public Image snapshot() {
        return JCEncodeComponent.snapshot(this);
    }

    public void encode(JCEncodeComponent.Encoding encoding, OutputStream out) throws EncoderException, IOException {
        JCEncodeComponent.encode(encoding, this, out);
    }
}
