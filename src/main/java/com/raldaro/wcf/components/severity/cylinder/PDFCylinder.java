/*
 * Renders a cylinder severity component into the current PDF frame. It first refreshes the
 * component's config with the IE7 flag off, and falls back to the error or null renderer when it
 * cannot draw. Otherwise it draws, in order, an optional label, the embedded cylinder, and the
 * value text, each followed by a new line. It draws these under a cloned text style with alignment
 * 4, and restores the caller's style in a finally block. The cylinder's pixel size is resolved
 * from its own size, then the configured preferred size, then the frame's free space.
 */
package com.raldaro.wcf.components.severity.cylinder;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.awt.Dimension;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFCylinder extends BasePDFDelegate<CylinderComponent>
{
  private static final Log LOG = LogFactory.getLog( PDFCylinder.class );

  public PDFCylinder( @NotNull CylinderComponent viewComponent,
                      @NotNull ChildPDFComponent container )
  {
    super( viewComponent, container );
  }

  public void renderComponent( @NotNull RenderPDFContext pdfContext )
          throws IOException, EndOfFrameException
  {
    try
    {
      // Passing false means the else branch in refreshConfig always runs here, so PDF output gets
      // the glass effect and anti-aliasing.
      viewComponent.refreshConfig( pdfContext, false );
    }
    catch( RuntimeValueException rve )
    {
      // On a failed refresh, only the error renderer's output appears, and no label, cylinder or
      // value is drawn.
      outputErrorRenderer( pdfContext, rve, false );
      return;
    }

    if( viewComponent.isNullValued() )
    {
      outputNullRenderer( pdfContext, false );
      return;
    }

    JCFrame frame = pdfContext.getPDFCurrentFrame();
    JCUnit.Point insertion = frame.getInsertionPoint();

    // A new line is started when the insertion point's X exceeds a default Measure, so the block
    // does not begin mid-line.
    if( insertion.getX().greaterThan( new JCUnit.Measure() ) )
    {
      pdfContext.renderNewLine();
    }

    final JCTextStyle originalStyle = pdfContext.getPDFTextStyle();
    // The clone lets the alignment change stay local; the shared style object is untouched and is
    // put back at the end.
    final JCTextStyle working = ( JCTextStyle ) originalStyle.clone();

    working.setAlignment( 4 );
    pdfContext.setPDFTextStyle( working );
    try
    {

    // label
    if( viewComponent.showLabel() )
    {
      viewComponent.getLabel( pdfContext ).renderPDF( pdfContext );
      pdfContext.renderNewLine();
    }

    // Note that the cylinder's size may be non-positive for width/height. Also,
    // java.awt.Component isn't really all that clean regarding honoring
    // setSize/setPreferredSize on its own. Hence all the haggling below.
    int width = ( int ) viewComponent.cylinder.getSize().getWidth();
    int height = ( int ) viewComponent.cylinder.getSize().getHeight();

    boolean adjust_size = false;

    // Non-positive dimensions fall back to the configured preferred sizes. With no configuration
    // they stay non-positive and are replaced by the free space below.
    if( width <= 0 || height <= 0 )
    {
      final ConfigDataObject config = viewComponent.getConfiguration();

      if( config != null )
      {
        final ComponentSizing sizing = ( ComponentSizing ) config.get( "sizing" );
        assert sizing != null : "The value of sizing should not be null";

        if( width <= 0 )
        {
          width = sizing.getPreferredWidth();
          adjust_size = true;
        }

        if( height <= 0 )
        {
          height = sizing.getPreferredHeight();
          adjust_size = true;
        }
      }
    }

    JCUnit.Dimension dim = pdfContext.getCurrentFreeSpace();

    int avail_width = ( int ) dim.getWidth().getAs( JCUnit.POINTS );
    int avail_height = ( int ) dim.getHeight().getAs( JCUnit.POINTS );

    // For example, a 300x200 cylinder with 250x400 points free becomes 250x200. A dimension that
    // is still non-positive takes the full free space.
    if( width <= 0 || width > avail_width )
    {
      width = avail_width;
      adjust_size = true;
    }

    if( height <= 0 || height > avail_height )
    {
      height = avail_height;
      adjust_size = true;
    }

    // Size is only written back when some dimension changed, so an explicitly sized cylinder that
    // fits keeps its own settings.
    if( adjust_size )
    {
      viewComponent.cylinder.setSize( new Dimension( width, height ) );
      viewComponent.cylinder.setPreferredSize( new Dimension( width, height ) );
    }

    // Render the cylinder.
    pdfContext.renderEmbedComponent( viewComponent.cylinder );
    pdfContext.renderNewLine();

    viewComponent.getValue( pdfContext ).renderPDF( pdfContext );
    pdfContext.renderNewLine();

    }
    finally
    {
      // This runs on every exit from the try, including an EndOfFrameException or IOException, so
      // later components never inherit the working style.
      pdfContext.setPDFTextStyle( originalStyle );
    }
  }
}
