/*
 * Holds a container's child components keyed by id, and a path built once as parent path, '/',
 * then id.
 */
package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractContainer extends AbstractComponent implements Container
{
	@NotNull
	protected final String path;
	/**
	 * LinkedHashMap keeps insertion order; adding a component under an existing id replaces the
	 * old one but keeps its original position.
	 */
	protected final Map<String, Component> components = new LinkedHashMap<String, Component>();

	protected AbstractContainer(@NotNull String id, @NotNull String parentPath)
	{
		super(id);
		path = parentPath + '/' + id;
	}

	@NotNull
	@Override
	public String getPath()
	{
		return path;
	}

	@Override
	public Component getComponent(@NotNull String componentId)
	{
		return components.get(componentId);
	}

	public void addComponent(@NotNull Component component)
	{
		components.put(component.getId(), component);
	}
}
