/*
 * Browser frame whose left pane shows a tree of views, where selecting a tree node opens that view
 * as the frame's current page.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.tree.Tree;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractViewBrowserFrame extends BrowserFrame {
    protected AbstractViewBrowserFrame(final FrameContainer container, final String id, final PortalSession portalSession) {
        super(container, id, portalSession);
    }

    @Override
    public Component getComponent(@NotNull final String componentId) {
        final Component tree = getTree();
        if (tree.getId().equals(componentId)) {
            return tree;
        } else {
            return super.getComponent(componentId);
        }
    }

    @ProcessAction("select")
    public String processSelect(final ActionContext actionContext) throws IOException {
        final String componentId = actionContext.getParameter("id");

        final Component component = getTree();
        Tree tree = null;
        if (component instanceof Tree) {
            tree = (Tree) component;
        } else if (component instanceof TreeTable) {
            final TreeTable treeTable = (TreeTable) component;
            tree = treeTable.getTree();
        }

        if (tree != null) {
            tree.setSelectedNodeId(componentId);
        }

        select(componentId);
        actionContext.setAttribute("wcf.forceFullRender", Boolean.TRUE);

        return container.getPath();
    }

    @Override
    protected void renderTree(final RenderContext renderContext) throws IOException {
        getTree().render(renderContext);
    }

    protected abstract Component getTree();

    /**
     * When history has entries, it first goes back to entry 0. The history restarts only if that
     * entry shows a different view. For example, with view "a" at entry 0 and the current index at
     * 2, select("a") just returns to entry 0. Empty history always restarts with a new root
     * component.
     */
    protected void select(final String viewId) {
        boolean restart = true;

        if (history.getCurrentIndex() >= 0) {
            history.select(0);
            final RootComponent current = history.getCurrent();
            assert current != null;
            restart = !viewId.equals(current.getViewComponent().getViewId());
        }

        if (restart) {
            history.restart(createRootComponent(viewId));
        }
    }
}
