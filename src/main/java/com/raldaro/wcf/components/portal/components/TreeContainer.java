package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Display trees as Container.
 * Can be used for displaying tree component within modal dialog.
 */
public class TreeContainer extends AbstractComponent implements Container {
  protected static final String TREE_ID = "tree";

  /** Fully qualified path to component. */
  protected final String path;

  /** Main component. */
  protected Tree tree;

  /** Application's I18n utility. */
  protected I18n i18n;

  private String instructionsKey;

  /**
   * Create tree container.
   * @param id component identificator.
   * @param parentPath parent path.
   * @param instructionsKey resource key.
   * @param i18n I18n utility.
   * @param actionHandler RPC server side action handler.
   * @param type type of the tree element.
   * @param destroyOnCollapse specific option for tree node.
   * @param model tree model.
   */
  public TreeContainer(@NotNull final String id, @NotNull final String parentPath,
                       @NotNull final String instructionsKey, @NotNull final I18n i18n,
                       @NotNull final String actionHandler, @NotNull final String type,
                       boolean destroyOnCollapse, @NotNull final TreeModel model) {
    super(id);

    this.instructionsKey = instructionsKey;
    this.i18n = i18n;
    // Children are addressed below this path, e.g. parent "portal" and id "dlg" give "portal/dlg".
    this.path = parentPath + '/' + id;

    // The tree is created under this container's path with id "tree", which is the only id
    // getComponent resolves.
    tree = new Tree(path, TREE_ID, model);
    tree.setOption("actionHandler", actionHandler);
    setTreeOptions(tree, type, destroyOnCollapse);
  }

  public Tree getTree() {
    return tree;
  }

  /**
   * Get tree container path.
   * @return tree container path.
   */
  @NotNull
  public String getPath() {
    return path;
  }

  /**
   * Get tree child component.
   * @param componentId child's identificator.
   * @return tree component.
   */
  public Component getComponent(@NotNull final String componentId) {
    // Any id other than the tree's yields null.
    if (TREE_ID.equals(componentId)) {
      return tree;
    }

    return null;
  }

  /**
   * Render tree.
   * @param renderContext render context.
   * @throws IOException on any output error.
   */
  public void render(@NotNull final RenderContext renderContext) throws IOException {
    // The localized instructions always appear above the tree.
    renderHeader(renderContext);
    tree.render(renderContext);
  }

  protected void renderHeader(@NotNull final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();

    out.append("<div class=\"instructions\">").append(i18n.getHtmlString(locale, instructionsKey)).append("</div>");
  }

  /**
   * Called from the constructor, so an override runs before any subclass field initializers.
   */
  protected void setTreeOptions(final Tree tree, final String type, boolean markDestroy) {
    tree.getTreeState().setProgressiveDisclosureMode(true);
    tree.setOption("onDrag", "PortletContainer.treeOnDrag");
    tree.setOption("dataType", type);
    // The option is only added when requested; otherwise it is left absent.
    if (markDestroy) {
      tree.setOption("destroyChildrenOnCollapse", "true");
    }
  }
}
