/*
 * Renders the type column of a tree-table as the first two entries of the display info that
 * TypeUtils returns for the locale, joined by a colon. The add node gets no edit image, and both
 * null values and blank strings render as an empty cell.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Cell renderer for rendering entities with a type.
 */
public class TypeRenderer extends ValueCellRenderer {
	private final TreeModel model;

	public TypeRenderer(TreeModel model) {
		this.model = model;
	}

	public TypeRenderer(TreeModel model, String[][] editImageAttrs) {
		super(editImageAttrs);
		this.model = model;
	}

	@Override
	protected boolean showEditImage(Object node) {
		// Hides the edit image on the add node, so only real entries offer editing.
		return !model.isAddNode(node);
	}

	@Override
	protected void renderValue(
		@NotNull Object value,
		@NotNull RenderContext renderContext,
		@NotNull Appendable out,
		@NotNull Table table,
		int row,
		int column,
		@NotNull RenderConfig renderConfig
	) throws IOException {
		// Any other value is cast to Type, so the blank string has to return here before that cast
		// would throw.
		if ("".equals(value)) { // a blank type renders nothing
			return;
		}
		String[] typeInfo = TypeUtils.getDisplayTypeInfo(renderContext.getLocale(), (Type) value, TriState.FALSE);

		out.append(typeInfo[0]).append(':').append(typeInfo[1]);
	}

	/**
	 * Overridden so null cells stay empty rather than getting the base class's null output.
	 */
	@Override
	protected void outputNullValue(
		@NotNull Appendable out,
		@NotNull Table table,
		@NotNull RenderContext renderContext,
		int row,
		int column,
		@NotNull RenderConfig renderConfig
	) throws IOException {
		// do nothing
	}
}
