/*
 * Keeps a view's windows keyed by id in insertion order and exposes them as an editable list
 * model. addNode creates a window with a generated id and no view, deleteNode removes one by id,
 * and setWindows replaces the whole set. getWindows also prunes windows that have no view yet, so
 * a window that is added but never given a view is dropped from the model by the next getWindows
 * call.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.listview.ListModel;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Model that contains function nodes for windows for placement into a view
 *
 */
public class WindowsModel implements ListModel<Window>
{
	// use a linked hashmap to maintain the sort order of the nodes
	private final Map<String, Window> windows = new LinkedHashMap<>();

	public Window getWindow( String id )
	{
		return windows.get(id);
	}

	public Collection<Window> getWindows()
	{
		// The values view is backed by the map, so removing through its iterator deletes the
		// window from the model itself, not just from the returned collection.
		Collection<Window> wc = windows.values();
		Iterator<Window> it = wc.iterator();
		while (it.hasNext() ) 
		{
			Window window = it.next();
			if ( window.getViewId() == null )
				it.remove();
		}
		return wc;
	}

	/**
	 * Replaces all of the existing windows in the model with the contents of the given collection
	 * @param windows a collection of windows
	 */
	public void setWindows( Collection<Window> windows )
	{
		this.windows.clear();
		if ( windows != null )
		{
			// A later window with the same id replaces the earlier one but keeps the earlier
			// position.
			for ( Window window : windows )
				this.windows.put( window.getId(), window );
		}
	}

	public Window getNode( @NotNull String nodeId )
	{
		return windows.get( nodeId );
	}

	@NotNull
	public Collection<Window> getNodes( @NotNull ComponentContext componentContext )
	{
		return windows.values();
	}

	@NotNull
	public String getUniqueId( @NotNull Window node )
	{
		return node.getId();
	}

	@NotNull
	public String getText(@NotNull Window node, ComponentContext componentContext  )
	{
		// A window without a view shows empty text; one whose view cannot be found shows the
		// localized viewNotFound message with the view id.
		if ( node.getViewId() == null )
			return "";
		final Locale locale = componentContext.getLocale();
		try
		{
			View view = node.getView();
			return view.getDisplayName( locale );
		}
		catch (DefinitionNotFoundException e)
		{
			return Constants.I18N.getString( locale, "viewNotFound", node.getViewId() );
		}	
	}

	public String getTooltip( @NotNull Window node, @NotNull ComponentContext componentContext )
	{
		return null;
	}

	public Window addNode()
	{
		String id = IdUtils.getNextId( windows );
		WindowImpl window = new WindowImpl( id,null, Size.EMPTY_SIZE, null );
		windows.put( id, window );
		return window;
	}

	public boolean deleteNode( @NotNull String nodeId )
	{
		return windows.remove( nodeId ) != null;
	}

	@NotNull
	public String getEmptyMessage(@NotNull Locale locale) {
		return "";
	}

	@NotNull
	public String[] getStyles( @NotNull Window node )
	{
		return ArrayUtils.EMPTY_STRING_ARRAY;
	}

}
