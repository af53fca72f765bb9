package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The ajax render delegate of the tree view component
 *
 */
public class AjaxTree extends BaseAjaxDelegate<TreeViewComponent> {
  /**
   * The actual tree viewcomponent
   */
  private VCTree tree;

  /** Creates a new AjaxTree for the given tree view component. */
  public AjaxTree(TreeViewComponent viewComponent, Container container) {
    super(viewComponent, container);

    // The id "tree" must match the one getComponent checks, or requests for the tree fall through
    // to the base delegate.
    tree = new VCTree(path, "tree", viewComponent.treeState);
  }

  @Override
  public Component getComponent(@NotNull String componentId) {
    // Only "tree" resolves to the VCTree; every other id goes to the base delegate.
    if ("tree".equals(componentId)) {
      return tree;
    } else {
      return super.getComponent(componentId);
    }
  }

  @Override
  protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
    tree.render(renderContext);
  }
}
