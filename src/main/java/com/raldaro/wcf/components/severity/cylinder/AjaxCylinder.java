/*
 * Renders a severity cylinder view as HTML plus a script call, and serves the cylinder picture
 * itself as a binary fragment. renderComponent refreshes the view's configuration, then writes an
 * optional label, a transparent placeholder image, and the value with the severity icon. It ends
 * with a CylinderComponent script call carrying the guid, the fragment path and the preferred
 * size. renderDefaultPart, the "default" render part, sizes the view's Cylinder to the requested
 * height and width and encodes it to PNG or GIF bytes.
 */
package com.raldaro.wcf.components.severity.cylinder;

import com.raldaro.wcf.components.severity.BaseAjaxSeverity;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AjaxCylinder extends BaseAjaxSeverity<CylinderComponent>
{
  private static final Log LOG = LogFactory.getLog( AjaxCylinder.class );

  /**
   * The cylinder's oval depth as a share of its width: a 100-pixel-wide request gets round(100 *
   * 0.22) = 22.
   */
  public static final float DEPTH_RATIO = 0.22f;
  private static final String HIDE_VALUE = "hideValue";

  public AjaxCylinder( final CylinderComponent viewComponent, final Container container )
  {
    super( viewComponent, container );
  }

  protected void renderComponent( @NotNull RenderContext renderContext ) throws IOException
  {
    try
    {
      // The second argument is true only when the user agent reports the IE7 CSS level. A failing
      // configuration replaces the whole view with the error renderer, and a view with no value
      // gets the null renderer; nothing else is written in either case.
      viewComponent.refreshConfig( renderContext, renderContext.getUserAgent().getCssLevel() == UserAgent.CssLevel.ie7 );
    }
    catch( RuntimeValueException e )
    {
      outputErrorRenderer( renderContext, e, false );
      return;
    }

    if( viewComponent.isNullValued() )
    {
      outputNullRenderer( renderContext, false );
      return;
    }

    final String guid = getGuid();
    final Writer out = renderContext.getOut();

    // label
    if ( viewComponent.showLabel() )
    {
      out.append( "<div id=\"" ).append( guid ).append( "_label\" style=\"text-align: center; \">" );

      viewComponent.getLabel( renderContext ).renderHTML( renderContext, out );

      out.append( "</div>" );
    }

    // cylinder
    out.append( "<img id=\"" ).append( guid ).append( "_cylinder" ).append( "\"" )
       .append( " src=\"" ).append( renderContext.getContextPath() ).append( "/images/transparent.png\"" )
       .append( " alt=\"" ).append( viewComponent.getAlt( renderContext ) ).append( "\"" )
       .append( " style=\"" );
        // Called while the style attribute is still open. The flow actions close it themselves,
        // and the "\"/>" below closes whichever attribute is left open, so that quote must stay
        // out of the preceding append.
        renderFlowActions( renderContext );
    out.append( "\"/>" );

    // value & icon
    
    	final ConfigDataObject cdo;
    	// If reading hideValue fails, hide stays false and the value is shown.
    	boolean hide = false;

    	try
    	{
    		cdo = viewComponent.getConfiguration();

    		hide = PropertyAccessor.getBoolean( renderContext, cdo, HIDE_VALUE );

    	} catch( RuntimeValueException rve )
    	{
    		// I hate to LOG it, but I could not figure how to show an error for an invalid number.
    		LOG.warn( "Error retrieving static boolean value \"hideValue\".", rve );
    		//continue regardless ... other drawing code below will handle errors appropriately.
    	}

    	final String url = viewComponent.getSeverity().getIconURL( renderContext );
    	out.append( "<div id=\"" ).append( guid ).append( "_number\" style=\"text-align: center;\">" );

    	if( !hide  )
    	{
    		viewComponent.getValue( renderContext ).renderHTML( renderContext, out );
    	}

    	out.append( "<img id=\"" ).append( guid ).append( "_icon" ).append( "\"" )
    	.append( " src=\"" ).append( url ).append( "\"" )
    	.append( " alt=\"" ).append( viewComponent.getAlt( renderContext ) ).append( "\"" )
    	.append( " style=\"padding-left: 3px; " );
    	// The same open-attribute rule as for the placeholder applies; the icon answers the same
    	// selection and dwell actions.
    	renderFlowActions( renderContext );
    	out.append( "\"/>" );

    out.append( "</div>" );


    // create javascript for cylinder
    int width = 0;
    // Width and height stay 0 when the view has no configuration; with one, the sizing entry is
    // assumed to be present.
    int height = 0;

    final ConfigDataObject config = getConfiguration();
    if( config != null )
    {
      final ComponentSizing sizing = ( ComponentSizing ) config.get( "sizing" );
      assert sizing != null : "The value of sizing should not be null";

      width = sizing.getPreferredWidth();
      height = sizing.getPreferredHeight();
    }

    final Writer scriptOut = renderContext.getScriptOut();
    // The call has the form new CylinderComponent('<guid>_componentBody', '<guid>', '<path>',
    // pulsing, {preferredWidth, preferredHeight, isSecure}) and goes to the script output, not the
    // markup.
    scriptOut.append( "new CylinderComponent('" ).append( guid ).append( "_componentBody" ).append( "'" )
      .append( ", '" ).append( guid ).append( "'" ).append( ", '" ).append( getPath() ).append( "'" )
      .append( ", " ).append( String.valueOf( viewComponent.isPulsing() ) )
      .append( ", {preferredWidth: " ).append( String.valueOf( width ) )
      .append( ", preferredHeight: " ).append( String.valueOf( height ) )
      .append( ", isSecure: " ).append( String.valueOf( renderContext.isSecure() ) )
      .append( "});\n" );
  }

  @RenderPart( "default" )
  public void renderDefaultPart( @NotNull FragmentContext fragmentContext ) throws IOException
  {
    // Both sizes come from request parameters and are capped at ComponentUtils.MAX_IMAGE_SIZE. A
    // missing or non-numeric value makes Integer.parseInt throw NumberFormatException, which is
    // not caught here.
    final int height = Math.min( Integer.parseInt( fragmentContext.getParameter( "height" ) ), ComponentUtils.MAX_IMAGE_SIZE );
    final int width = Math.min( Integer.parseInt( fragmentContext.getParameter( "width" ) ), ComponentUtils.MAX_IMAGE_SIZE );
    final int depth = Math.round( width * DEPTH_RATIO );
    final Dimension d = new Dimension( width, height );

    // These calls change the Cylinder held by the view, so its size and depth stay as the last
    // request left them.
    viewComponent.cylinder.setSize( d );
    viewComponent.cylinder.setPreferredSize( d );
    viewComponent.cylinder.setDepth( depth );
    
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    try
    {
      // GIF is used only when the browser lacks PNG support and the request is secure; every other
      // case gets PNG.
      if( !fragmentContext.getUserAgent().supports( UserAgent.Feature.png ) && fragmentContext.isSecure() )
      {
        viewComponent.cylinder.encode( JCEncodeComponent.GIF, bytes );
        fragmentContext.renderBinary( "image/gif", bytes.toByteArray() ); 
      }
      else
      {
          viewComponent.cylinder.encode( ComponentUtils.getPNGEncoder(), bytes );
          fragmentContext.renderBinary( "image/png", bytes.toByteArray() );
      }      
    }
    catch (EncoderException e)
    {
      // Encoding or output failures go to the error renderer instead of the binary response.
      outputErrorRenderer( fragmentContext, e, false );
    }
    catch( IOException ioe )
    {
      outputErrorRenderer( fragmentContext, ioe, false );
    }
    finally
    {
      // Flushing and closing an in-memory byte stream do not affect bytes already handed to
      // renderBinary; failures there are ignored.
      try { bytes.flush(); } catch( IOException ioe ) { }
      IOUtils.closeQuietly( bytes );
    }
  }
}
