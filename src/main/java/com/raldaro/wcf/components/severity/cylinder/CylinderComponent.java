/*
 * Builds a Cylinder from the severity component's current state each time the config is refreshed,
 * creating it only on the first refresh. Gradients are always on, while the glass effect and
 * anti-aliasing depend on pulsing and the IE7 flag. The outline color is fixed, and the fill color
 * and value come from the current severity and ratio.
 */
package com.raldaro.wcf.components.severity.cylinder;

import com.raldaro.wcf.components.severity.AbstractSeverityComponent;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.awt.Color;

public class CylinderComponent extends AbstractSeverityComponent
{
	public static final String ID = "wcf.severity.Cylinder";
	protected static final String SIZE = "100";

	private static final Color OUT_FILL_COLOR = ColorUtils.toColor( "#4c4c4c" );

	protected Cylinder cylinder;

	public CylinderComponent( BaseViewComponent.Builder builder )
	{
		super( builder );
	}

	public String getComponentId()
	{
		return ID;
	}

	public String getComponentSize()
	{
		return SIZE;
	}

	public void refreshConfig( ComponentContext componentContext, final boolean ie7 )
			throws RuntimeValueException
	{
		super.refreshConfig( componentContext, ie7 );

		// The same Cylinder is reused across refreshes, so each refresh sets every property
		// explicitly rather than relying on the defaults of a fresh instance.
		if( cylinder == null )
			cylinder = new Cylinder();

		cylinder.setUsingGradients( true );
		cylinder.setGlassEffectDrawn( true );

		// Only a pulsing component under IE7 loses the glass effect and anti-aliasing; pulsing
		// without IE7, or IE7 without pulsing, keeps both on.
		if( isPulsing() && ie7 )
		{
			cylinder.setGlassEffectDrawn( false );
			cylinder.setAntiAlias( false );
		}
		else
		{
			cylinder.setGlassEffectDrawn( true );
			cylinder.setAntiAlias( true );
		}

		cylinder.setOutline( OUT_FILL_COLOR );
		cylinder.setFillColor( getSeverity().getColor( componentContext ) );
		cylinder.setValue( getRatio() );
	}
}
