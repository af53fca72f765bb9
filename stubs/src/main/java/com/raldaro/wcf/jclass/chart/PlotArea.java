// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the plot rectangle inside the chart area, given by its insets from the chart area's sides.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.ImageMapInfo;
import java.awt.Color;

public class PlotArea {
    private int left = 50;
    private int top = 10;
    private int right = 15;
    private int bottom = 30;
    private boolean leftIsDefault = true;
    private boolean topIsDefault = true;
    private boolean rightIsDefault = true;
    private boolean bottomIsDefault = true;
    private Color background = Color.white;
    private Color foreground = Color.black;
    private boolean opaque;
    private ImageMapInfo imageMapInfo;

    public ImageMapInfo getImageMapInfo() { return imageMapInfo; }
    public void setImageMapInfo(ImageMapInfo info) { imageMapInfo = info; }

    public int getLeft() { return left; }
    public void setLeft(int left) { this.left = left; leftIsDefault = false; }
    public int getTop() { return top; }
    public void setTop(int top) { this.top = top; topIsDefault = false; }
    public int getRight() { return right; }
    public void setRight(int right) { this.right = right; rightIsDefault = false; }
    public int getBottom() { return bottom; }
    public void setBottom(int bottom) { this.bottom = bottom; bottomIsDefault = false; }
    public boolean getLeftIsDefault() { return leftIsDefault; }
    public void setLeftIsDefault(boolean b) { leftIsDefault = b; }
    public boolean getTopIsDefault() { return topIsDefault; }
    public void setTopIsDefault(boolean b) { topIsDefault = b; }
    public boolean getRightIsDefault() { return rightIsDefault; }
    public void setRightIsDefault(boolean b) { rightIsDefault = b; }
    public boolean getBottomIsDefault() { return bottomIsDefault; }
    public void setBottomIsDefault(boolean b) { bottomIsDefault = b; }
    public Color getBackground() { return background; }
    public void setBackground(Color background) { this.background = background; }
    public Color getForeground() { return foreground; }
    public void setForeground(Color foreground) { this.foreground = foreground; }
    public boolean isOpaque() { return opaque; }
    public void setOpaque(boolean opaque) { this.opaque = opaque; }

    /** Insets that are still default follow the space the axes need. */
    void fitDefaults(int leftNeed, int bottomNeed, int rightNeed) {
        if (leftIsDefault) { left = leftNeed; }
        if (bottomIsDefault) { bottom = bottomNeed; }
        if (rightIsDefault) { right = rightNeed; }
    }
}
