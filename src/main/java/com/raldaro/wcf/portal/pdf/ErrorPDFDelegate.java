/*
 * Draws a light-gray bordered box with a localized "error creating view" message where a view
 * component would go in a PDF. renderComponent chooses between flowed layout and fixed-frame
 * layout. In flowed layout the box is sized from the current text point size and placed at the
 * flow's insertion point, starting a new frame when it would not fit. In fixed-frame layout the
 * box covers the frame or its clip mask. Both paths set the insertion point before calling
 * renderError and move it past the box afterward.
 */
package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.Constants;

import java.awt.Color;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ErrorPDFDelegate extends BasePDFDelegate<ViewComponent> {
  
  public ErrorPDFDelegate(@NotNull ViewComponent wcfComponent,
                          @NotNull ChildPDFComponent container) {
    super(wcfComponent, container);
  }
  
  @Override
  public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
    if (pdfContext.isRenderingFlow()) {
      renderMessageToFlow(pdfContext);
    } else {
      renderMessageToFrame(pdfContext); 
    }
  }

  /**
   * The box is three point sizes tall, and the text sits one point size down and half a point size
   * in. For example, 10pt text gives a 30pt box with the text 10pt down and 5pt in.
   */
  protected void renderMessageToFlow(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
    JCUnit.Point insertion = pdfContext.getPDFCurrentFrame().getInsertionPoint();
    double ps = pdfContext.getPDFTextStyle().getPointSize();
    JCUnit.Measure height = new JCUnit.Measure(JCUnit.POINTS, (ps * 3));
    // Cloned so that setWidth and setHeight below change a separate Dimension, not the one getSize
    // returned.
    JCUnit.Dimension dim = (JCUnit.Dimension) pdfContext.getPDFCurrentFrame().getSize().clone();
    JCUnit.Measure y_max = insertion.getY();
    y_max.add(height);
    // The bottom of the box would be the insertion y plus the box height. If that passes the frame
    // height, a new frame is started and the insertion point and size are read again from it.
    if (y_max.greaterThan(dim.getHeight())) { // needs a new frame
      pdfContext.getPDFDocumentFlow().newFrame();
      insertion = pdfContext.getPDFCurrentFrame().getInsertionPoint();
      dim = (JCUnit.Dimension) pdfContext.getPDFCurrentFrame().getSize().clone();
    }
    
    // The box's top-left corner is copied here, before the insertion point is shifted for the
    // text.
    JCUnit.Point origin = (JCUnit.Point) insertion.clone();
    // The box runs from the insertion x to the right edge of the frame.
    JCUnit.Measure width = dim.getWidth();
    width.subtract(origin.getX());
    dim.setWidth(width);
    dim.setHeight(height);
    JCUnit.Measure y = insertion.getY();
    // One third of the box height is one point size, which is the vertical text offset.
    height.divide(3);
    y.add(height);
    insertion.setY(y);
    JCUnit.Measure x = insertion.getX();
    x.add(new JCUnit.Measure(JCUnit.POINTS, ps / 2.0));
    insertion.setX(x);
    
    
    // The box is filled before it is outlined, so the outline is drawn over the fill.
    JCDrawStyle rect = pdfContext.getPublicThemeDrawStyle(pdfContext.getPDFDrawStyle(), "border");
    rect.setFillForegroundColor(Color.LIGHT_GRAY);
    rect.setLineType(2);
    pdfContext.getPDFCurrentFrame().fillRectangle(rect, origin, dim);
    pdfContext.getPDFCurrentFrame().drawRectangle(rect, origin, dim);
    
    pdfContext.getPDFCurrentFrame().setInsertionPoint(insertion);
    pdfContext.renderError(getErrorMessage(pdfContext));
  
    pdfContext.getPDFDocumentFlow().newLine();
    // The next content starts at the box bottom plus a quarter point size. For example, a top of
    // 100 with 10pt text gives 100 + 30 + 2.5 = 132.5.
    y = origin.getY();
    y.add(dim.getHeight());
    y.add(new JCUnit.Measure(JCUnit.POINTS, ps / 4.0));
    insertion = pdfContext.getPDFCurrentFrame().getInsertionPoint();
    insertion.setY(y);
    pdfContext.getPDFCurrentFrame().setInsertionPoint(insertion);
  }
  
  /**
   * With no clip mask, the box starts at 0,0 and takes the full frame size. With a clip mask, the
   * clip's left and top give the origin, and its right and bottom values are used directly as the
   * width and height.
   */
  protected void renderMessageToFrame(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
    JCFrame frame = pdfContext.getPDFCurrentFrame();
    JCUnit.Point border_origin = new JCUnit.Point(JCUnit.POINTS);
    JCUnit.Dimension border_size = new JCUnit.Dimension(JCUnit.POINTS);
    JCUnit.Margins clip = frame.getClipMask();
    if (clip == null) {
      border_size.setWidth(frame.getSize().getWidth());
      border_size.setHeight(frame.getSize().getHeight());
    } else {
      border_origin.setX(clip.getLeft());
      border_origin.setY(clip.getTop());
      border_size.setWidth(clip.getRight());
      border_size.setHeight(clip.getBottom());
    }
  
    JCDrawStyle border = pdfContext.getPublicThemeDrawStyle(pdfContext.getPDFDrawStyle(), "border");
    border.setFillForegroundColor(Color.LIGHT_GRAY);
    border.setLineType(2);
    frame.fillRectangle(border, border_origin, border_size);
    frame.drawRectangle(border, border_origin, border_size);
  
    JCUnit.Point insertion = frame.getInsertionPoint();
    JCUnit.Measure ps = new JCUnit.Measure(JCUnit.POINTS, pdfContext.getPDFTextStyle().getPointSize());
    // The text y is (frame height + point size) / 2, and the text x is a quarter point size. For
    // example, a 200pt frame with 10pt text gives y 105 and x 2.5.
    JCUnit.Measure y = frame.getSize().getHeight();
    y.add(ps);
    y.divide(2);
    insertion.setY(y);
    ps.divide(4);
    insertion.setX(ps);
  
    frame.setInsertionPoint(insertion);
    pdfContext.renderError(getErrorMessage(pdfContext));
  
    // After the message, the insertion point moves to the frame's far corner (width, height).
    insertion.setX(frame.getSize().getWidth());
    insertion.setY(frame.getSize().getHeight());
    frame.setInsertionPoint(insertion);
  }
  
  /**
   * Looks up the "errorCreatingView" text in the context's locale, filled in with the view id.
   */
  protected String getErrorMessage(@NotNull RenderPDFContext pdfContext) {
    return Constants.I18N.getString(pdfContext.getLocale(), "errorCreatingView", new Object[]{viewComponent.getViewId()});
  }
}
