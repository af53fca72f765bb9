package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnSupport;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cell renderer for the add, delete and move icons of a tree-table row.
 */
public class IconsCellRenderer implements TableCellRenderer {
	/**
	 * These are the attributes of the delete icon: its "delete" class plus the hover handlers.
	 */
	private static final String[][] DELETE_IMG_ATTRS = new String[][]{
		{"class", "delete"},
		{"onmouseover", "ImageHover.mouseOver(event)"},
		{"onmouseout", "ImageHover.mouseOut(event)"},
	};

	private final String addKey;
	private final String deleteKey;
	private final boolean renderMoveIcons;

	/**
	 * Creates a new cell renderer that optionally uses specific tooltips
	 *
	 * @param addKey           the tooltip key for add-icons or <code>null</code> for default
	 * @param deleteKey        the tooltip key for delete-icons or <code>null</code> for none
	 * @param renderMoveIcons  whether to render move icons or not
	 */
	public IconsCellRenderer(@Nullable String addKey, @Nullable String deleteKey, boolean renderMoveIcons) {
		this.addKey = addKey;
		this.deleteKey = deleteKey;
		this.renderMoveIcons = renderMoveIcons;
	}

	@Override
	public void render(@NotNull Table table, Object object, @NotNull Appendable out,
		@NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig)
		throws IOException {
		// The cast means this renderer can only be used in a TreeTable; any other table throws
		// ClassCastException.
		renderChangeIcons((TreeTable) table, row, addKey, deleteKey, renderMoveIcons, out, renderContext);
	}

	/**
	 * Renders the icons for the specified node: only the add icon for an add node, otherwise the delete icon
	 * for deletable nodes and, if requested, the move icons (or blank placeholders where moving isn't possible).
	 *
	 * @param treeTable          tree-table to render for
	 * @param row                row in the tree-table that we're rendering
	 * @param addKey             key of an alternate tooltip for the add icon in {@link Constants#I18N}
	 * @param deleteKey          key of a tooltip for the delete icon in {@link Constants#I18N}
	 * @param renderMoveButtons  whether to render the move icons
	 * @param out                the output
	 * @param renderContext      RenderContext
	 * @return true if it's an add node, false otherwise
	 */
	public static boolean renderChangeIcons(@NotNull TreeTable treeTable, int row, String addKey, String deleteKey,
		boolean renderMoveButtons, Appendable out, @NotNull RenderContext renderContext)
	throws IOException {
		String contextPath = renderContext.getContextPath();
		Locale locale = renderContext.getLocale();
		String themePath = renderContext.getTheme().getRequestUrl();
		String imageExt = renderContext.getUserAgent().getImageExt();

		TreeForTreeTable tree = treeTable.getTree();
		// Every rendered row is expected to map to a node.
		Object node = tree.getTreeState().getNodeFromRow(row, renderContext);
		assert node != null;
		TreeTableModel treeTableModel = tree.getModel();

		// an add node only gets the add icon
		if (treeTableModel.isAddNode(node)) {
			String tooltip = null;
			if (addKey != null) {
				// The translated tooltip is HTML-escaped because it goes into an attribute. A null
				// addKey passes a null tooltip.
				tooltip = StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, addKey));
			}
			TreeColumnSupport.renderAddIcon(treeTable, out, renderContext, tooltip);
			return true;
		}

		// if it's a deletable node, then we need to render the delete image
		if (treeTableModel.isDeletable(node)) {
			String tooltip = null;
			if (deleteKey != null) {
				// When deleteKey is null, the delete icon is rendered with no tooltip.
				tooltip = StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, deleteKey));
			}
			RenderUtils.renderImage(out, contextPath, themePath + "/images/actions/deleteItem" + imageExt,
				tooltip, null, "9", "9", DELETE_IMG_ATTRS);
		}

		// Each move slot always emits one 9x9 image, using a blank placeholder when the move isn't
		// possible, so the icon columns line up across rows.
		if (renderMoveButtons) {
			if (treeTableModel.isRaisable(node, renderContext)) {
				out.append("<img src=\"").append(contextPath).append(themePath)
					.append("/images/actions/moveUp").append(imageExt)
					.append("\" class=\"moveup\" title=\"")
					.append(StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, "raiseTitle")))
					.append("\" width=\"9\" height=\"9\" onmouseover=\"ImageHover.mouseOver(event)\""
						+ " onmouseout=\"ImageHover.mouseOut(event)\"/>");
			}
			else {
				// The placeholder image is taken from the context path without the theme path.
				out.append("<img src=\"").append(contextPath).append(
					"/images/empty.png\" width=\"9\" height=\"9\"/>");
			}
			if (treeTableModel.isLowerable(node, renderContext)) {
				out.append("<img src=\"").append(contextPath).append(themePath)
					.append("/images/actions/moveDown").append(imageExt)
					.append("\" class=\"movedown\" title=\"")
					.append(StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, "lowerTitle")))
					.append("\" width=\"9\" height=\"9\" onmouseover=\"ImageHover.mouseOver(event)\""
						+ " onmouseout=\"ImageHover.mouseOut(event)\"/>");
			}
			else {
				out.append("<img src=\"").append(contextPath).append(
					"/images/empty.png\" width=\"9\" height=\"9\"/>");
			}
		}

		return false;
	}
}
