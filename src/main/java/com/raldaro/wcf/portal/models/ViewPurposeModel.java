/*
 * Shows the views of the modules that match one view purpose, as a two-column tree table of name
 * and view component type. The purpose filter built by getFilter and the getEntities override are
 * handed to AllEntitiesModel, and getValueAt renders each node's cells.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.view.filters.ViewPurposeFilter;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ViewPurposeModel extends AllEntitiesModel<View>
{
	private static final String[] COLUMN_NAMES = { "name", "type" };

	public ViewPurposeModel( String keySuffix, View.Purpose purpose )
	{
		super( keySuffix, COLUMN_NAMES, getFilter( purpose ) );
	}

	/**
	 * A static helper because it has to run before the super constructor call; it also turns on
	 * the filter's ignorePublic setting.
	 */
	private static ViewPurposeFilter getFilter( View.Purpose purpose )
	{
		ViewPurposeFilter purposeFilter = new ViewPurposeFilter( purpose );
		purposeFilter.setIgnorePublic( true );
		return purposeFilter;
	}

	@Override
	protected Collection<View> getEntities( Module module )
	{
		return module.getViews();
	}

	public Object getValueAt( @NotNull ComponentContext componentContext, @NotNull Object node, int column )
	{
		SimpleTreeTableNode ttNode = (SimpleTreeTableNode) node;
		switch( column )
		{
			case 0:
				return ttNode.getText( componentContext.getLocale() );
			// Non-entity nodes, and views whose component id yields no component info, show an
			// empty string.
			case 1:
				if ( ttNode instanceof EntityNode )
				{
					Entity entity = ( (EntityNode) ttNode ).getEntity();
					ComponentInfo info = ComponentManager.getViewComponentInfo( ( (View) entity).getComponentId() );
					if ( info != null )
						return info.getDisplayName( componentContext.getLocale() );
				}
				return "";
			default:
				throw new IllegalArgumentException( "invalid column index: " + column );
		}
	}
}
