package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * This implementation of {@link DataObjectTypeSelector} includes a unique id
 * as a hidden field when rendering.
 */
public class ItemTypeSelector extends DataObjectTypeSelector {
	public static final String UNIQUE_ID_NAME = "uniqueId";

	/**
	 * This stays null until setUniqueId is called, and is rendered as it is.
	 */
	private String uniqueId;

	public ItemTypeSelector(@NotNull String parentPath, String[][] otherAttrs) {
		super(parentPath, otherAttrs, null);
	}


	public ItemTypeSelector(@NotNull String parentPath, String[][] otherAttrs, @NotNull Filter<Type> filter) {
		super(parentPath, otherAttrs, filter);
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
		Writer out = renderContext.getOut();
		// render the uniqueId as a hidden parameter, then let the base class do the rest
		RenderUtils.renderHidden(out, UNIQUE_ID_NAME, uniqueId);
		super.renderBody(renderContext);
	}
}
