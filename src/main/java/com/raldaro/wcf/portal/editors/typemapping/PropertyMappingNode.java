/*
 * Tree node for one property path of a type, holding an optional renderer ID and theme style that
 * start as the values of any existing property mapping stored under the same path. The node's
 * unique ID is that slash-separated path, which serves both as the tree ID and as the key in the
 * mappings map. Children are built on the first getChildren call from the public properties of the
 * property's value type, and nodes with neither renderer nor style are shown dimmed.
 * addPropertyMappings walks only children that have already been added, so branches never expanded
 * contribute nothing.
 */
package com.raldaro.wcf.portal.editors.typemapping;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.mappings.PropertyMappingImpl;
import com.raldaro.wcf.core.module.runtimevalue.ThemeRuntimeValue;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.util.PropertyComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PropertyMappingNode extends SimpleTreeNode
{
	private final Property property;
	private final TypeMapping typeMapping;
	private final boolean childrenAllowed;

	/**
	 * Stays false until loadChildren runs; together with childrenAllowed it decides whether
	 * children still have to be built.
	 */
	private boolean childrenLoaded = false;

	private String rendererId;
	private ThemeRuntimeValue style;

	PropertyMappingNode(@NotNull String propertyPath, @NotNull Property property, @NotNull TypeMapping typeMapping, @NotNull String text, boolean childrenAllowed)
	{
		super(propertyPath, text, true);
		this.property = property;
		this.typeMapping = typeMapping;
		this.childrenAllowed = childrenAllowed;
		// A node that may not have children counts as already loaded, so loadChildren is never
		// attempted for it.
		childrenLoaded = !childrenAllowed;

		Map<String, PropertyMapping> propertyMappings = typeMapping.getPropertyMappings();
		PropertyMapping mapping = propertyMappings.get(propertyPath);
		if (mapping != null)
		{
			rendererId = mapping.getRendererId();
			// The stored style must be a ThemeRuntimeValue; any other implementation makes this
			// cast throw a ClassCastException.
			style = (ThemeRuntimeValue) mapping.getStyle();
		}
	}

	void addPropertyMappings(Map<String, PropertyMapping> mappings)
	{
		// Only nodes with a renderer or a style produce an entry; a node with both null is
		// skipped, though its children are still visited.
		if (isMappingSet())
		{
			String path = getUniqueId();
			mappings.put(path, new PropertyMappingImpl(path, style, rendererId));
		}

		// Uses childrenMap directly rather than getChildren, so this walk never triggers
		// loadChildren. The cast holds because loadChildren only adds PropertyMappingNode
		// instances.
		for (SimpleTreeNode node : childrenMap.values())
		{
			((PropertyMappingNode) node).addPropertyMappings(mappings);
		}
	}

	@NotNull Property getProperty()
	{
		return property;
	}

	@Nullable String getRendererId()
	{
		return rendererId;
	}

	void setRendererId(@Nullable String rendererId)
	{
		this.rendererId = rendererId;
	}

	@Nullable ThemeRuntimeValue getStyle()
	{
		return style;
	}

	void setStyle(@Nullable ThemeRuntimeValue style)
	{
		this.style = style;
	}

	private boolean isMappingSet()
	{
		return rendererId != null || style != null;
	}

	@Override
	public boolean allowsChildren(@NotNull ComponentContext componentContext)
	{
		// Before loading, the node reports that it has children without building them, so the tree
		// can offer to expand it.
		if (!childrenLoaded && childrenAllowed)
		{
			return true;
		}
		return super.allowsChildren(componentContext);
	}

	@Override
	public @NotNull List<? extends SimpleTreeNode> getChildren()
	{
		if (!childrenLoaded && childrenAllowed)
		{
			loadChildren();
		}
		return super.getChildren();
	}

	private void loadChildren()
	{
		// The property's value type must be a Type. Children are its public properties, sorted for
		// the current locale. A child's path is the parent path plus '/' plus its name, e.g. "a/b"
		// under "a". Children whose value type is a Type allow children, so nesting goes as deep as the types do.
		Collection<? extends Property> properties = property.getValueType().getPublicProperties();
		// Copied into a new list so it can be sorted without changing the collection the type
		// returned.
		List<Property> sortedProperties = new ArrayList<Property>(properties);
		Locale locale = ContextManager.getContext().getLocale();
		Collections.sort(sortedProperties, PropertyComparator.getInstance(locale));
		for (Property prop : sortedProperties)
		{
			PropertyMappingNode node = new PropertyMappingNode(getUniqueId() + '/' + prop.getName(), prop, typeMapping, prop.getName(locale), prop.getValueType() instanceof Type);
			addChild(node);
		}
		// Set only after every child is added, so later getChildren calls do not add the same
		// children again.
		childrenLoaded = true;
	}

	@Override
	public @NotNull Set<String> getStyles()
	{
		// Unmapped nodes get the dim style set, so the mapped paths stand out in the tree.
		if (!isMappingSet())
		{
			return TreeModel.STYLE_DIM_SET;
		}
		return super.getStyles();
	}
}
