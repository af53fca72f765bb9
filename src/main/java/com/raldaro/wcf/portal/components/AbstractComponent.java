/*
 * Gives each component a guid of 'c' plus its hash code in decimal; Integer.toString keeps char
 * plus int from adding numerically.
 */
package com.raldaro.wcf.portal.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractComponent extends MinimumComponent
{
	@NotNull
	protected final String guid;

	protected AbstractComponent()
	{
		this(null);
	}

	protected AbstractComponent(@Nullable String id)
	{
		super(id);
		guid = 'c' + Integer.toString(hashCode());
	}

	@NotNull
	@Override
	public String getGuid()
	{
		return guid;
	}
}
