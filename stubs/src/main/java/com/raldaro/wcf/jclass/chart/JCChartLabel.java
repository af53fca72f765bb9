// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a text label placed at a point of the data (or of the chart), maybe joined to it by a line.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.ImageMapInfo;
import com.raldaro.wcf.jclass.util.label.JCLabel;
import com.raldaro.wcf.jclass.util.style.JCLineStyle;
import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class JCChartLabel {
    private JComponent component = new JCLabel();
    private JCDataCoord dataCoord;
    private ChartDataView dataView;
    private Point offset = new Point(0, 0);
    private int anchor;
    private int attachMethod;
    private boolean connected;
    private int connectedAttachMode;
    private JCLineStyle connectedLineStyle;
    private ImageMapInfo imageMapInfo;

    public JCChartLabel() {
    }

    public JCChartLabel(String text) {
        setText(text);
    }

    public JComponent getComponent() { return component; }
    public void setComponent(JComponent component) { this.component = component; }

    public String getText() {
        return component instanceof JLabel ? ((JLabel) component).getText() : null;
    }

    public void setText(String text) {
        if (component instanceof JLabel) {
            ((JLabel) component).setText(text);
        }
    }

    public JCDataCoord getDataCoord() { return dataCoord; }
    public void setDataCoord(JCDataCoord dataCoord) { this.dataCoord = dataCoord; }
    public ChartDataView getDataView() { return dataView; }
    public void setDataView(ChartDataView dataView) { this.dataView = dataView; }
    public Point getOffset() { return offset; }
    public void setOffset(Point offset) { this.offset = offset; }
    public int getAnchor() { return anchor; }
    public void setAnchor(int anchor) { this.anchor = anchor; }
    public int getAttachMethod() { return attachMethod; }
    public void setAttachMethod(int attachMethod) { this.attachMethod = attachMethod; }
    public boolean isConnected() { return connected; }
    public void setConnected(boolean connected) { this.connected = connected; }
    public int getConnectedAttachMode() { return connectedAttachMode; }
    public void setConnectedAttachMode(int mode) { connectedAttachMode = mode; }
    public JCLineStyle getConnectedLineStyle() { return connectedLineStyle; }
    public void setConnectedLineStyle(JCLineStyle style) { connectedLineStyle = style; }
    public ImageMapInfo getImageMapInfo() { return imageMapInfo; }
    public void setImageMapInfo(ImageMapInfo info) { imageMapInfo = info; }
}
