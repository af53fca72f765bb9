/*
 * Declares the model contract for a table whose columns map to property paths of the row objects:
 * each column's path, the row type resolved from metadata, and whether a column is edited in
 * place.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.components.table2.TableViewComponentModel;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BeanCellInputModel extends TableViewComponentModel
{
	@Nullable String getPath(int column);

	@Nullable Type getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider);

	boolean canInlineEdit(int column);
}
