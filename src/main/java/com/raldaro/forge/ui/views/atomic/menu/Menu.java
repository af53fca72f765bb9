/*
 * Menu view holding a label, a disabled flag, an icon, two style objects and a list of menu items.
 * A click with no arguments marks the menu as clicked and repaints it, so the next getViewData
 * call includes the item specs. A later click carrying an "index" runs the action of the
 * ActionMenuItem at that position. getClientSpec adds a config map with the CSS classes of the
 * style objects.
 */
package com.raldaro.forge.ui.views.atomic.menu;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Menu extends BaseAtomicView 
{
	
	private String label;
	
	private boolean disabled;
	
	/**
	 * Entries may be null; getViewData sends an empty map in their place.
	 */
	private List<com.raldaro.forge.ui.views.atomic.menu.MenuItem> items = Collections.emptyList();

	private Icon icon;

	private KeyedObject menuStyle;
	
	private KeyedObject colorStyle;

	private enum Changes 
	{
		superChange, 
		clicked
	}
	
	/**
	 * Pending one-shot flags; getViewData consumes clicked, so item specs are sent only in the
	 * paint that follows an argument-less click.
	 */
	private final EnumSet<Changes> changes = EnumSet.noneOf(Changes.class);			
	
	public Menu (final @NotNull Type type, final @NotNull String id, final @NotNull Container parent) 
	{
		super(type, id, parent);
	}
	
	// *****************************************************************************************************************
	// *** Action Handling
	// *****************************************************************************************************************

	@ActionHandler
	public void click (final @NotNull Map<String,Number> args)
	{
		// An empty argument map only records the click and repaints; the item list is added to the
		// view data when that flag is next consumed.
		if (args.isEmpty ()) 
		{
			changes.add (Changes.clicked);
			repaint ();			
		} 
		else 
		{
			try 
			{
				// A click without an "index" within the bounds of items is ignored.
				final Number indexArg = args.get ("index");
				if (indexArg == null || indexArg.intValue () < 0 || indexArg.intValue () >= items.size ())
				{
					return;
				}
				// The index is truncated by intValue, so 1.9 selects items.get(1); with three
				// items, an index of 3 or -1 is dropped by the bounds check above.
				final int index = indexArg.intValue ();
				final com.raldaro.forge.ui.views.atomic.menu.MenuItem item = items.get (index);
				// Only ActionMenuItem entries react; a SubMenuItem or any other entry at that
				// index does nothing.
				if (item instanceof ActionMenuItem) 
				{
					((ActionMenuItem)item).executeAction ();
				}
			} 
			catch (NumberFormatException e) {}
		}
	}

	// *****************************************************************************************************************
	// *** Property Handling
	// *****************************************************************************************************************

	@SuppressWarnings("unchecked")
	@Override
	protected void setImpl (final @NotNull Property property, final @NotNull String propertyName, final @Nullable Object value) 
	{
		if ("label".equals (propertyName)) 
		{
			label = (String)value;
		}
		else if ("disabled".equals (propertyName)) 
		{
			// Goes through setDisabled so a real change triggers a repaint; any value other than
			// Boolean.TRUE, including null, enables the menu.
			setDisabled(Boolean.TRUE.equals(value));
		}
		else if ("icon".equals (propertyName)) 
		{
			icon = (Icon)value;
		}
		else if ("menuStyle".equals (propertyName))
		{
			menuStyle = (KeyedObject)value;
		}
		else if ("colorStyle".equals (propertyName))
		{
			colorStyle = (KeyedObject)value;
		}
		else if ("items".equals (propertyName)) 
		{
			// The repaint is requested before the list is replaced, and a null value becomes an
			// empty list so later code never checks for null.
			repaint ();
			final List<com.raldaro.forge.ui.views.atomic.menu.MenuItem> tmp = (List<com.raldaro.forge.ui.views.atomic.menu.MenuItem>)value;
			items = tmp == null ? Collections.<com.raldaro.forge.ui.views.atomic.menu.MenuItem>emptyList () : tmp;
		} else 
		{
			super.setImpl (property, propertyName, value);
		}
	}
	
	// *****************************************************************************************************************
	// *** Implementation of BaseView
	// *****************************************************************************************************************

	@Override
	protected Object getViewData() 
	{
		final Map<String,Object> data = new HashMap<String,Object> ();
		data.put ("label", label);
		// remove returns true only if the flag was set, so the check and the clearing happen in
		// one step.
		if (changes.remove (Changes.clicked)) 
		{
			if (!items.isEmpty ()) 
			{
				final List<Object> childSpecs = new ArrayList<Object> ();
				for (final com.raldaro.forge.ui.views.atomic.menu.MenuItem item : items)
				{
					final Map<String,Object> clientSpec = item == null
							? Collections.<String,Object>emptyMap ()
					: item.getClientSpec ();
					childSpecs.add (clientSpec);
				}
				data.put ("items", childSpecs);
			} 
			else 
			{
				// Clicking an empty menu sets the flag directly, without setDisabled's repaint,
				// and it stays set until setDisabled(false) is called.
				disabled = true;
			}
		}
		if (disabled) 
		{
			data.put ("disabled", true);
		}
		if (icon != null) 
		{
			data.put ("icon", renderIcon(icon, 16, "NORMAL"));
		}
		return data;
	}

	@Override
	@NotNull
	public Map<String, ?> getClientSpec() 
	{
		final Map<String,Object> viewSpec = buildClientSpec("Menu");
		final Map<String,Object> specs = new HashMap<String,Object> ();
		if (menuStyle != null)
		{
			// Only the "cssClass" entry of each style object reaches the client, under config;
			// unset styles are left out of the map.
			specs.put("menuStyle", menuStyle.get("cssClass"));
		}
		if (colorStyle != null)
		{
			specs.put("colorStyle", colorStyle.get("cssClass"));
		}
		viewSpec.put("config", specs);
		return viewSpec;
	}

	// *****************************************************************************************************************
	// *** Extension points for Java API
	// *****************************************************************************************************************

	public void setDisabled (final boolean disabled) 
	{
		// Repaints only on an actual change, so repeated calls with the same value do nothing.
		if (this.disabled != disabled) 
		{
			this.disabled = disabled;
			repaint ();
		}
	}
	
}
