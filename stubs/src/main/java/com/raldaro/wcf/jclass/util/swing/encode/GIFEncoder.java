// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): writes an image as GIF through ImageIO.
package com.raldaro.wcf.jclass.util.swing.encode;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

public class GIFEncoder {
    public void saveImage(Image image, OutputStream out) throws EncoderException, IOException {
        JCEncodeComponent.encode(JCEncodeComponent.GIF, image, out);
    }
}
