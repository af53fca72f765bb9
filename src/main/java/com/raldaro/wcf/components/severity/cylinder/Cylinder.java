/*
 * Draws a translucent 3D cylinder gauge with Java2D, filled from the bottom to a 0-100 percent
 * value, and encodes a snapshot of it to an image stream. paintComponent derives every shape from
 * the component size, padding and depth: a top oval, a bottom oval, and the middle rectangle
 * between their midlines, whose height is split into 100 steps for the fill. The fill, an optional
 * glass highlight and the outline are painted back to front on a copy of the Graphics. encode
 * takes a server-side snapshot through ServerRenderer and notifies registered encode listeners
 * before and after writing.
 */
package com.raldaro.wcf.components.severity.cylinder;

import com.raldaro.wcf.jclass.util.JCListenerList;
import com.raldaro.wcf.jclass.util.ServerRenderable;
import com.raldaro.wcf.jclass.util.ServerRenderer;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeEvent;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeListener;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.swing.JComponent;

public class Cylinder extends JComponent implements ServerRenderable
{
  private Graphics prevSetGraphics;
  /**
   * Green with alpha 120 of 255, so the fill and the outline are partly see-through.
   */
  public static final Color DEFAULT_COLOR = new Color( 10, 170, 10, 120 );
  
  /**
   * Empty margin in pixels on every side between the component bounds and the drawing.
   */
  protected int padding = 5;
  /**
   * Height in pixels of the top and bottom ovals; AjaxCylinder sets it to 22 percent of the width.
   */
  protected int depth = 20;
  
  protected Color fillColor = DEFAULT_COLOR;
  protected Color outline = DEFAULT_COLOR;

  /**
   * Fill level in percent, kept within 0 to 100 by setValue.
   */
  protected int value = 50;
  protected boolean usingGradients = true;
  protected boolean glassEffectDrawn = true;
  protected JCListenerList encoderListeners = null;
  private boolean isAntiAliasON = true;

  public int getPadding()
  {
    return padding;
  }

  public void setPadding( int padding )
  {
    this.padding = padding;
  }

  public int getDepth()
  {
    return depth;
  }

  public void setDepth( int depth )
  {
    this.depth = depth;
    this.repaint();
  }

  public Color getFillColor()
  {
    return fillColor;
  }

  public void setFillColor( Color color )
  {
    this.fillColor = color;
    this.repaint();
  }

  public Color getOutline()
  {
    return outline;
  }

  public void setOutline( Color outline )
  {
    this.outline = outline;
  }

  public int getValue()
  {
    return value;
  }

  public void setValue( int value )
  {
    // Both ends of 0 to 100 are accepted. Any value outside throws IllegalArgumentException and
    // leaves the current value unchanged.
    if( value <= 100 && value >= 0 )
    {
      this.value = value;
      this.repaint();
    }
    else
    {
      throw new IllegalArgumentException( "Maximum of 100 percent can be shown by Cylinder Gauge." );
    }
  }

  public boolean isUsingGradients()
  {
    return usingGradients;
  }

  public void setUsingGradients( boolean usingGradients )
  {
    this.usingGradients = usingGradients;
    this.repaint();
  }

  public boolean isGlassEffectDrawn()
  {
    return glassEffectDrawn;
  }

  public void setGlassEffectDrawn( boolean glassEffectDrawn )
  {
    this.glassEffectDrawn = glassEffectDrawn;
    this.repaint();
  }

  protected void setAntiAlias( boolean value )
  {
    this.isAntiAliasON = value;
  }

  protected void paintComponent( Graphics g )
  {
    // Painting on a copy keeps the rendering hints and paints set below out of the caller's
    // Graphics; the copy is disposed at the end.
    Graphics2D g2 = ( Graphics2D ) g.create();

    if( isAntiAliasON )
    {
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    }
    else
    {
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
    }

    Rectangle bds = new Rectangle( 0, 0, getWidth(), getHeight() );

    // Only an opaque component fills its background; otherwise the area around the cylinder is
    // left as it was.
    if( isOpaque() )
    {
      final Color bg = getBackground();
      g2.setColor( bg );
      g2.fillRect( bds.x, bds.y, bds.width, bds.height );
    }
    
    // Worked example with a 100x200 component, padding 5 and depth 20: rect is (5, 5, 90, 190),
    // bottomOval starts at y 175 and topOval at y 5. middleRect runs from y 15 for 170 pixels, the
    // distance between the two oval midlines.
    Rectangle rect = new Rectangle( bds.x + padding, bds.y + padding, bds.width - padding * 2, bds.height - padding * 2 );
    Rectangle bottomOval = new Rectangle( rect.x, rect.y + rect.height - depth, rect.width, depth );
    Rectangle topOval = new Rectangle( rect.x, rect.y, rect.width, depth );

    Rectangle middleRect = new Rectangle( rect.x, rect.y + depth / 2, rect.width, rect.height - depth );
    // At 170 pixels the gauge gets 1.7 pixels a percent, so a value of 50 fills 85 pixels,
    // truncated toward zero.
    double pixelsPerPercent = middleRect.height / 100.0;

    int fillHeight = new Double( value * pixelsPerPercent ).intValue();
    
    g2.setColor( outline );
    // The far half of the bottom rim is drawn before the fill, so the translucent liquid lies over
    // it; the near half is drawn near the end.
    g2.drawArc( bottomOval.x, bottomOval.y, bottomOval.width, bottomOval.height, 0, 180 );
    
    if( value >= 0 )
    {
      Paint fillPaint = fillColor;

      if( usingGradients )
      {
        // brighter() and darker() drop the alpha, so the fill's alpha is put back on both shades.
        final Color light = new Color( fillColor.brighter().getRed(), fillColor.brighter().getGreen(), fillColor.brighter().getBlue(), fillColor.getAlpha() );
        final Color dark = new Color( fillColor.darker().getRed(), fillColor.darker().getGreen(), fillColor.darker().getBlue(), fillColor.getAlpha() );

        // A cyclic gradient runs from dark at the left edge to light at the centre and mirrors
        // back to dark at the right, which gives the curved shading.
        fillPaint = new GradientPaint( rect.x, rect.y, dark, rect.x + ( rect.width >> 1 ), rect.y, light, true );
      }
      
      g2.setPaint( fillPaint );

      // rectY is the midline of the liquid surface: in the example 5 + (190 - 85) - 10 = 100,
      // equal to fillPositionY + depth / 2. The path therefore starts exactly where the surface
      // arc ends, and the fill closes without a gap.
      int rectY = rect.y + ( rect.height - fillHeight ) - depth / 2;
      
      GeneralPath fillPath = new GeneralPath();
      fillPath.moveTo( rect.x, rectY );
      fillPath.lineTo( middleRect.x, middleRect.y + middleRect.height );
      // Arc2D angles count counter-clockwise from the right as seen on screen, so a start of 180
      // with extent 180 traces the lower half of the bottom oval from left to right.
      fillPath.append( new Arc2D.Double( bottomOval, 180, 180, 0 ), true );
      fillPath.lineTo( middleRect.x + middleRect.width, middleRect.y );
      // The surface oval sits fillHeight above the bottom oval: 175 - 85 = 90 in the example.
      int fillPositionY = (bottomOval.y - fillHeight);
      // A start of 360 with extent -180 traces the lower half of the surface oval from right to
      // left, closing the liquid body.
      fillPath.append( new Arc2D.Double( new Rectangle( topOval.x, fillPositionY, topOval.width, topOval.height ), 360, -180, 0 ), true );

      g2.fill( fillPath );
      
      // The surface oval is filled flat, then outlined in a darker shade of the fill.
      g2.setPaint( fillColor );
      g2.fillOval( topOval.x, fillPositionY, topOval.width, topOval.height );

      g2.setColor( fillColor.darker() );
      g2.drawOval( topOval.x, fillPositionY, topOval.width, topOval.height );
    }

    // A brighter outline with a fixed alpha of 125 is the base colour for both glass highlights.
    Color outlineLight = new Color( outline.brighter().getRed(), outline.brighter().getGreen(), outline.brighter().getBlue(), 125 );

    if( glassEffectDrawn )
    {
      // Same cyclic pattern: the highlight fades from outlineLight at the left to fully
      // transparent at the centre, then back again.
      final GradientPaint backP = new GradientPaint( middleRect.x, middleRect.y, outlineLight,
        middleRect.x + ( middleRect.width >> 1 ), middleRect.y, new Color( outline.getRed(), outline.getGreen(), outline.getBlue(), 0 ), true );

      g2.setPaint( backP );

      GeneralPath fillPath = new GeneralPath();
      fillPath.moveTo( middleRect.x, middleRect.y );
      fillPath.lineTo( middleRect.x, middleRect.y + middleRect.height );
      fillPath.append( new Arc2D.Double( bottomOval, 180, 180, 0 ), true );
      fillPath.lineTo( middleRect.x + middleRect.width, middleRect.y );
      fillPath.append( new Arc2D.Double( topOval, 360, -180, 0 ), true );
      
      g2.fill( fillPath );
    }

    // topColor is one step brighter still, with alpha 60, and tints the opening at the top.
    Color topColor = new Color( outlineLight.brighter().getRed(), outlineLight.brighter().getGreen(), outlineLight.brighter().getBlue(), 60 );
    
    if( glassEffectDrawn )
    {
      // If color is white then do not display gradient's effect.
      if( topColor.getRed() != 255 || topColor.getGreen() != 255 || topColor.getBlue() != 255 )
      {
        Paint topP = topColor;

        if( usingGradients )
        {
          topP = new GradientPaint( middleRect.x, middleRect.y, topColor,
            middleRect.x + ( middleRect.width >> 1 ), middleRect.y, new Color( topColor.getRed(), topColor.getGreen(), topColor.getBlue(), 0 ), true );    
        }

        g2.setPaint( topP );
        g2.fillOval( topOval.x, topOval.y, topOval.width, topOval.height );
      }
    }

    // The outline goes on last, so the rim, sides and top opening sit above the fill and the
    // glass.
    g2.setColor( outline );
    
    g2.drawArc( bottomOval.x, bottomOval.y, bottomOval.width, bottomOval.height, 180, 180 );

    g2.drawLine( middleRect.x, middleRect.y, middleRect.x, middleRect.y + middleRect.height );
    g2.drawLine( middleRect.x + middleRect.width, middleRect.y, middleRect.x + middleRect.width, middleRect.y + middleRect.height );

    g2.drawOval( topOval.x, topOval.y, topOval.width, topOval.height );

    g2.dispose();
  }

  /**
   * A Graphics given to setGraphics takes priority. A fresh copy is returned each time, so callers
   * can dispose it without disposing the stored one.
   */
  public Graphics getGraphics()
  {
    if ( prevSetGraphics == null )
      return super.getGraphics();
    else
      return prevSetGraphics.create();
  }

  public void setGraphics(Graphics g)
  {
    prevSetGraphics = g;
  }

  public Image serverSnapshot()
  {
    return ServerRenderer.snapshot( this );
  }

  public void serverPaint( Graphics igc )
  {
    ServerRenderer.paintComponent( igc, this );
  }

  public void encode( final JCEncodeComponent.Encoding encoding, OutputStream os ) throws EncoderException, IOException
  {
    // Listeners get the begin event (id 0) before the snapshot is encoded and the end event (id 1)
    // after; if encoding throws, the end event is not sent.
    fireEncodeBeginEvent( new JCEncodeEvent( 0, this ) );
    JCEncodeComponent.encode( encoding, serverSnapshot(), os );
    fireEncodeEndEvent( new JCEncodeEvent( 1, this ) );
  }

  public void addEncodeListener( JCEncodeListener listener )
  {
    encoderListeners = JCListenerList.add( encoderListeners, listener );
  }

  public void removeEncodeListener( JCEncodeListener listener )
  {
    encoderListeners = JCListenerList.remove( encoderListeners, listener );
  }

  public void fireEncodeBeginEvent( JCEncodeEvent event )
  {
    // Listeners are called in the order JCListenerList enumerates them; one that throws stops the
    // rest.
    Enumeration<Object> e = JCListenerList.elements( encoderListeners );
    while ( e.hasMoreElements() )
    {
      JCEncodeListener l = ( JCEncodeListener )e.nextElement();
      l.encodeBegin( event );
    }
  }

  public void fireEncodeEndEvent( JCEncodeEvent event )
  {
    Enumeration<Object> e = JCListenerList.elements( encoderListeners );
    while ( e.hasMoreElements() )
    {
      JCEncodeListener l = (JCEncodeListener)e.nextElement();
      l.encodeEnd( event );
    }
  }
}
