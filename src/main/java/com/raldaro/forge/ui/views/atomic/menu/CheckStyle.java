/*
 * Enumerates checkbox or highlight check styles; valueOf(KeyedObject) looks up the constant named
 * by the object's "value" entry.
 */
package com.raldaro.forge.ui.views.atomic.menu;

import com.raldaro.forge.ui.core.data.KeyedObject;

import org.jetbrains.annotations.NotNull;

public enum CheckStyle 
{
	CHECKBOX, HIGHLIGHT;
	
	@NotNull
	public static com.raldaro.forge.ui.views.atomic.menu.CheckStyle valueOf(@NotNull KeyedObject item) 
	{
		return valueOf((String)item.get("value"));
	}
}
