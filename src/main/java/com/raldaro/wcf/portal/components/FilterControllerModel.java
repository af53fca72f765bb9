/*
 * Describes how a tree of nodes is presented: which nodes may have children, which properties are
 * included for a context, and which name pair a node shows; a FilterController is handed in
 * through a setter.
 */
package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import org.jetbrains.annotations.NotNull;

public interface FilterControllerModel
{
	/**
	 * Shared instances of the wcf:DataTreeView type, looked up once when the interface is
	 * initialized.
	 */
	public static final DataObject PRIVATE_DATA_TREE_VIEW = TypeRegistry.getType("wcf:DataTreeView").getInstance("private");
	public static final DataObject ADVANCED_DATA_TREE_VIEW = TypeRegistry.getType("wcf:DataTreeView").getInstance("advanced");
	public static final DataObject NORMAL_DATA_TREE_VIEW = TypeRegistry.getType("wcf:DataTreeView").getInstance("normal");

	boolean allowsChildren(Object node);
	boolean isPropertyIncluded(@NotNull ComponentContext context, @NotNull Property property);
	void setFilterController(@NotNull FilterController filterController);
	Pair<String, String> getNamePair(@NotNull ComponentContext context, @NotNull Object node);
}
