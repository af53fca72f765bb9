/*
 * Lists the module's type mappings, each pairing a data source type with a data type, along with
 * when it was last modified, and opens a TypeMappingEditor for a chosen mapping. The new-mapping
 * dialog is filtered to the current module whenever setModule receives a non-null one.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.portal.editors.dialogs.NewTypeMapping;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;
import com.raldaro.wcf.portal.editors.typemapping.TypeMappingEditor;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler to deal with data type mappings to datasource types.
 */
public class TypeMappingHandler extends DefinitionHandler<TypeMapping> {
	private final NewTypeMapping newTypeMappingDialog;
	private static final String[] COLUMN_NAMES = {
			"dataSourceType", "dataType", "lastModified"
	};

	public TypeMappingHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		// The 2 matches the position of lastModified in COLUMN_NAMES.
		super(ModuleItemType.typeMapping, parentPath, editorContainer, COLUMN_NAMES, 2);
		newTypeMappingDialog = new NewTypeMapping(path);
		addComponent(newTypeMappingDialog);
	}

	@Override
	public void setModule(final @Nullable Module module) {
		super.setModule(module);
		// With a null module the dialog is not refiltered and keeps whatever filter it had before.
		if (module != null) {
			newTypeMappingDialog.filterByModule(module);
		}
	}

	@Override
	protected DefinitionEditor<TypeMapping> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final TypeMapping item) {
		// Neither the item nor the action context is passed on; the editor gets only its id, the
		// container and the module.
		return new TypeMappingEditor(editorId, editorContainer, editorModule);
	}

	@Override
	public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull TypeMapping item, final int column)
	{
		switch (column) {
			case 0:
				return item.getDatasourceTypeDisplayName(componentContext.getLocale());
			case 1:
				return item.getDataTypeDisplayName(componentContext.getLocale());

			case 2:
				// The millisecond timestamp becomes a Date for the table; any index other than 0
				// to 2 throws IllegalArgumentException.
				return new Date(item.getTimestamp());
			default:
				throw new IllegalArgumentException("Invalid column number: " + column);
		}
	}
}
