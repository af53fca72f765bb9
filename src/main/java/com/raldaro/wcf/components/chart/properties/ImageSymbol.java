package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.jclass.util.style.JCShape;

import java.awt.Graphics;
import java.awt.Image;

/**
 * This provides an image to be used as a point symbol when drawing a chart.
 *
 */
public class ImageSymbol extends JCShape {
  /**
   * The image for the symbol
   */
  protected Image image = null;

  /**
   * Number of pixels in the x-direction to offset
   */
  protected double xOffset = 0;
  /**
   * Number of pixels in the y-direction to offset
   */
  protected double yOffset = 0;

  /**
   * Create a new ImageSymbol.
   * Unless xOffset and yOffset are set, it will be drawn centered on the coordinates that the draw() method is passed.
   */
  public ImageSymbol(Image image) {
    // The image must be non-null; the constructor reads its width at once. AWT returns -1 for an
    // image whose width is not known yet, and that becomes the size estimate.
    super();
    this.image = image;

    //simply set the size to the image width. this is only meant to be an estimate
    size = image.getWidth(null);
  }

  /**
   * This ImageSymbol does not support resize()
   */
  protected void resize(int newSize) {
    //do nothing
  }

  /**
   * Draws the symbol using graphics, placing the image using xOffset and yOffset
   * rather than size.
   *
   * @param g the Graphics object to use to draw
   * @param left the x coordinate
   * @param top the y coordinate
   * @see ImageSymbol#xOffset
   * @see ImageSymbol#yOffset
   */
  public void draw(Graphics g, int left, int top) {
    draw(g, (double) left, (double) top);
  }

  /**
   * Draws the symbol using graphics, placing the image using xOffset and yOffset
   * rather than size.
   *
   * @param g the Graphics object to use to draw
   * @param left the x coordinate
   * @param top the y coordinate
   * @see ImageSymbol#xOffset
   * @see ImageSymbol#yOffset
   */
  public void draw(Graphics g, double left, double top) {
    //unset offsets default to centering the image
    if (xOffset <= 0) {
      // An offset of zero or less counts as unset and is replaced by half the image size, e.g.
      // 32x16 gives 16 and 8. The offsets are stored, so later draws reuse them.
      xOffset = image.getWidth(null) / 2d;
    }
    if (yOffset <= 0) {
      yOffset = image.getHeight(null) / 2d;
    }

    //use the given xOffset and yOffset to place the image by its top and left,
    //ignoring "size" (parent class's constraints)
    g.drawImage(image, (int) (left - xOffset), (int) (top - yOffset), null);
  }
}
