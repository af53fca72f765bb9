/*
 * Writes the markup that surrounds tree-column cell content. It emits one "children" div per
 * indentation level and a treeNode div carrying the node's unique id. Unless disabled mode is set,
 * it also opens an inner table whose first cell holds the toggle icon and whose second cell
 * receives the content. startTreeColumn and endTreeColumn must be called as a pair for the same
 * row, with disabled mode unchanged between them, so the elements they open and close match. It
 * also renders node action icons and a static add icon. Disabled mode and the content classes are
 * instance state applied to every row rendered afterwards.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableUtils;
import com.raldaro.wcf.portal.components.tree.NodeAction;
import com.raldaro.wcf.portal.components.tree.Tree;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class TreeColumnSupport {
	private final TreeTable treeTable;
	private boolean disabledMode;
    private String cellContentClasses;

	/**
	 * startTreeColumn only chooses hasChildren or empty; loading and more are drawn only when a
	 * caller passes them to startTreeColumnDiv.
	 */
	enum ToggleIcon {
		hasChildren, empty, loading, more
	}

	public TreeColumnSupport(TreeTable treeTable){
		this.treeTable = treeTable;
	}

	protected TreeForTreeTable getTree() {
		return treeTable.getTree();
	}

	public void setDisabledMode(boolean disabledMode){
		this.disabledMode = disabledMode;
	}

    public void setCellContentClasses(String cellContentClasses) {
        this.cellContentClasses = cellContentClasses;
    }

    public void startTreeColumn(Appendable out, ComponentContext componentContext, int row) throws IOException{

		TreeTableModel model = getTree().getModel();

		Object node = treeTable.getCurrentNode(componentContext, row);
		int level = model.getLevel(node);

		// The level comes from the model, and endTreeColumn recomputes it the same way, so the
		// number of divs opened and closed agrees.
		startLevels(level, out);

		String uniqueId = model.getUniqueId(node);

		boolean hasVisibleChildren = model.hasVisibleChildren(node, componentContext);
		ToggleIcon iconMode = hasVisibleChildren
			? ToggleIcon.hasChildren
				: ToggleIcon.empty;

		startTreeColumnDiv(uniqueId, iconMode, out, componentContext);
	}


	/**
	 * When the root is not rendered, the level drops by one so that the root's children get no
	 * indentation. For example, level 2 yields one div, and level 0 becomes -1 and yields none.
	 */
	protected void startLevels(int level, Appendable out) throws IOException {
		if (!getTree().getTreeState().isRenderRoot()) {
			level--;
		}

		for (int i = 0; i < level; i++) {
			out.append("<div class=\"children\">");
		}
	}


	protected void startTreeColumnDiv(String uniqueId, ToggleIcon toggleIcon, Appendable out,
							   ComponentContext componentContext) throws IOException {
		// The unique id is escaped because it becomes an HTML attribute value, and it is also the
		// key used for the expanded-state lookup below.
		out.append("<div id=\"").append(StringEscapeUtils.escapeHtml(uniqueId)).append("\" class=\"treeNode\" ");
		boolean nowrap = isNowrap(componentContext);
		if (nowrap) {
			out.append(" style=\"white-space: nowrap;\" ");
		} else {
			out.append(" style=\"white-space: normal;\" ");
		}
		out.append(">");

		// In disabled mode no inner table or icon is written; endTreeColumnDiv skips its closing
		// tags under the same flag.
		if (!disabledMode) {
			String contextPath = componentContext.getContextPath();
			String themePath = componentContext.getTheme().getRequestUrl();
			String imageExt = componentContext.getUserAgent().getImageExt();
			out.append("<table class=\"wcfTableInnerCell\"><col width=\"1\"/><col width=\"*\"/><tr><td>").
					append("<img src=\"").append(contextPath);
			// For example, an expanded node gets contextPath + themePath + "/images/tree/collapse"
			// + imageExt. The empty case uses contextPath + "/images/empty.png" without the theme
			// path.
			if (toggleIcon == ToggleIcon.hasChildren) {
				out.append(themePath).append("/images/tree/");
				boolean expanded = getTree().getTreeState().isExpanded(uniqueId);
				out.append(expanded ? "collapse" : "expand").append(imageExt).
						append("\" class=\"toggle\" ");
			} else if (toggleIcon == ToggleIcon.loading) {
				out.append(themePath).append("/images/busy/medium.gif\" ");
			} else if (toggleIcon == ToggleIcon.more) {
				out.append(themePath).append("/images/tree/more").append(imageExt).
						append("\" class=\"more\" ");
			} else {
				out.append("/images/empty.png\" ");
			}
			out.append(" alt=\"\" width=\"9\" height=\"9\"/></td>").
                    append("<td ");

            // The classes are written verbatim into the class attribute of the content cell.
            if (cellContentClasses != null) {
                out.append(" class=\"").append(cellContentClasses).append("\"");
            }

            if (nowrap) {
                out.append(" style=\"white-space: nowrap;\" ");
            } else {
                out.append(" style=\"white-space: normal;\" ");
            }

			out.append(">");
		}
	}

	public boolean isNowrap(@NotNull ComponentContext componentContext) {
		Boolean nowrap = treeTable.getTableState().isCellNowrap(0, componentContext);
		// The setting is read for column 0, the tree column; null means no explicit setting and is
		// treated as normal wrapping.
		if (nowrap == null) {
			nowrap = false;
		}
		return nowrap;
	}

	/**
	 * The tooltip is first rendered to HTML in a buffer by TableUtils, and the result becomes the
	 * title of a 9x9 add image under the theme's actions folder.
	 */
	public static void renderAddIcon(Table table, Appendable out, RenderContext renderContext, Object tooltip) throws IOException{
		String themePath = renderContext.getTheme().getRequestUrl();
		String imageExt = renderContext.getUserAgent().getImageExt();
		StringBuilder addTitle = new StringBuilder(64);
		TableUtils.renderHTML(
				table, addTitle, renderContext, tooltip, -1, null, false);
		RenderUtils.renderImage(out,
				renderContext.getContextPath(),
				themePath + "/images/actions/addItem" + imageExt,
				addTitle.toString(), null, "9", "9", Tree.ADD_IMG_ATTRS);
	}

	public void renderActions(@NotNull Collection<? extends NodeAction> actions,
							  @NotNull Object node,
							  @NotNull RenderContext renderContext) throws IOException {
		Writer out = renderContext.getOut();
		String contextPath = renderContext.getContextPath();
		String themePath = renderContext.getTheme().getRequestUrl();
		String imageExt = renderContext.getUserAgent().getImageExt();

		// Each action becomes one img element. Each extra attribute begins by closing the previous
		// quoted value, and the leading quote on the final append closes the last one. For
		// example, attrs {"title","x"} produce class="action" title="x". A null value produces an
		// empty attribute.
		for (NodeAction action : actions) {
			out.append("<img src=\"").append(contextPath).append(themePath).
					append("/images/").append(action.getImagePath()).append(imageExt).
					append("\" alt=\"\" width=\"").append(action.getImageWidth()).
					append("\" height=\"").append(action.getImageHeight()).
					append("\" style=\"padding-left: 3px;\" class=\"action");
			String name = action.getName();
			if (name != null) {
				// Names and attribute keys are written as given; only attribute values are
				// HTML-escaped.
				out.append("\" wcf:action=\"").append(name);
			}
			Collection<String[]> attrs = action.getAttributes(node, renderContext);
			if (attrs != null) {
				for (String[] attr : attrs) {
					out.append("\" ").append(attr[0]).append("=\"");
					if (attr[1] != null) {
						out.append(StringEscapeUtils.escapeHtml(attr[1]));
					}
				}
			}
			out.append("\" onmouseover=\"ImageHover.mouseOver(event)\" onmouseout=\"ImageHover.mouseOut(event)\"/>");
		}
	}

	public void endTreeColumn(Appendable out, ComponentContext componentContext, int row) throws IOException {
		// The node is resolved again from the row, so the caller must pass the same row it gave to
		// startTreeColumn.
		Object node = treeTable.getCurrentNode(componentContext, row);

		endTreeColumnDiv(out);
		int level = getTree().getModel().getLevel(node);
		endLevels(level, out);
	}

	protected void endTreeColumnDiv(Appendable out)
			throws IOException {
		// The inner table is closed only when it was opened, that is, when disabled mode is still
		// off.
		if (!disabledMode) {
			out.append("</td></tr></table>");
		}
		out.append("</div>");
	}


	protected void endLevels(int level, Appendable out)
			throws IOException {
		// The same root adjustment as in startLevels keeps the number of closing divs equal to the
		// number opened.
		if (!getTree().getTreeState().isRenderRoot()) {
			level--;
		}
		for (int i = 0; i < level; i++) {
			out.append("</div>");
		}
	}
}
