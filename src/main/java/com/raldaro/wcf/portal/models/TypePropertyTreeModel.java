/*
 * Base tree-table model over SchemaBrowserNode trees whose root is set by subclasses. It finds
 * nodes by unique id, reports node depth and display names, and decides which properties are
 * shown. When a filter controller is set, isPropertyIncluded reads each property's dataTreeView
 * annotation and hides the property depending on whether the filter is on.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.portal.components.FilterController;
import com.raldaro.wcf.portal.components.FilterControllerModel;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.tree.TreeNode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypePropertyTreeModel extends SimplifiedAbstractTreeTableModel implements FilterControllerModel
{
	/**
	 * Set by subclasses; while it is null, getRoot and getNode both return null.
	 */
	protected SchemaBrowserNode root;
	/**
	 * Stays null when the model is built with the two-argument constructor, in which case
	 * isPropertyIncluded lets every property through.
	 */
	private FilterController filterController;

	protected TypePropertyTreeModel( @NotNull String[] columnNames, @Nullable I18n i18n )
	{
		super( columnNames, i18n );
	}

	protected TypePropertyTreeModel( @NotNull String[] columnNames, @Nullable I18n i18n, @NotNull FilterController filterController )
	{
		this( columnNames, i18n );
		this.filterController = filterController;
	}

	/**
	 * Set the filter controller to be used to filter model nodes.
	 * @param filterController maybe null to clear existing controller and show all nodes
	 */
	public void setFilterController( @NotNull FilterController filterController )
	{
		this.filterController = filterController;
	}

	public int getLevel( @NotNull Object node )
	{
		return ( (SchemaBrowserNode)node ).getLevel();
	}

	@Nullable
	public Object getRoot()
	{
		return root;
	}

	@Nullable
	public Object getNode( @NotNull String uniqueId )
	{
		if ( root == null )
			return null;

		// The root itself is matched here before its descendants are searched.
		if ( root.getUniqueId().equals( uniqueId ) )
			return root;

		return SchemaBrowserNode.getDescendant( root, uniqueId );
	}

	/**
	 * With the filter on, only properties whose dataTreeView equals NORMAL_DATA_TREE_VIEW are
	 * kept; with it off, only those equal to PRIVATE_DATA_TREE_VIEW are dropped. Properties
	 * without the annotation always pass.
	 */
	public boolean isPropertyIncluded( @NotNull ComponentContext componentContext, @NotNull Property property )
	{
		if( filterController != null )
		{
			DataObject dataTreeView = (DataObject) property.getAnnotation( "dataTreeView" );
			if ( dataTreeView != null )
			{
				if ( filterController.isFilterOn() )
				{
					if ( !NORMAL_DATA_TREE_VIEW.equals( dataTreeView ) )
					return false;
				}
				else
				{
					if ( PRIVATE_DATA_TREE_VIEW.equals( dataTreeView ) )
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public boolean allowsChildren( Object node )
	{
		return true;
	}

	@NotNull
	public Pair<String, String> getNamePair( @NotNull ComponentContext componentContext, @NotNull Object node )
	{
		Locale locale = componentContext.getLocale();
		String nodeName = null;
		String typeName = null;

		// Schema nodes supply both names themselves; other tree nodes give only their localized
		// text and leave the type name null, and any other object yields a pair of two nulls.
		if ( node instanceof SchemaBrowserNode )
		{
			return ((SchemaBrowserNode) node).getNamePair(componentContext);
		}
		else if ( node instanceof TreeNode )
		{
			nodeName = ( (TreeNode) node ).getText( locale );
		}

		return new Pair<>( nodeName,  typeName );
	}
}
