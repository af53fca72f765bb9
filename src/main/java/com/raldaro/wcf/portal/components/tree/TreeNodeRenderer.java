package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Renders one node row. Anything written after the cell table can break row striping, so extra
 * markup belongs before the cell.
 */
public interface TreeNodeRenderer {

    /**
     * Usually a tree node rendering will be rendered as a cell table component.
     * A few codes to be rendered before the cell are usually included here as well.
     * Be careful not to render other stuff after the cell table, because they may
     * break the row-striping functionality.
     *
     * @param renderContext The renderContext.
     * @param tree The tree component, that is been rendering.
     * @param node The node that need to be rendered.
     */
    void render(@NotNull RenderContext renderContext, @NotNull Tree tree, @NotNull Object node) throws IOException;
}
