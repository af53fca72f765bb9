// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a label component.
package com.raldaro.wcf.jclass.util.label;

import javax.swing.JLabel;

public class JCLabel extends JLabel {
    public JCLabel() {
    }

    public JCLabel(String text) {
        super(text);
    }
}
