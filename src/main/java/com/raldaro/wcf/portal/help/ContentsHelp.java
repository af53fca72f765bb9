package com.raldaro.wcf.portal.help;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The contents section of the help book: the tree of the help sets' tables of contents; the book shows the page of the entry
 * selected.
 */
public class ContentsHelp extends AbstractContainer {

    private static final String TOC_TREE_ID = "helpContentsTree";

    private final ContentsHelpTreeModel model = new ContentsHelpTreeModel();

    private final TreeTable tocTree;

    public ContentsHelp(String id, String parentPath) {
        super(id, parentPath);
        tocTree = new TreeTable(path, TOC_TREE_ID, model);
        addComponent(tocTree);
    }

    @NotNull
    public TreeTable getTocTree() {
        return tocTree;
    }

    /**
     * Reads the tables of contents of the help sets.
     *
     * @param renderContext The context of the request.
     *
     * @return <code>true</code> when a help set has contents.
     */
    public boolean isDataAvailable(@NotNull RenderContext renderContext) {
        model.refresh(renderContext);
        return model.hasContents();
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        tocTree.render(renderContext);
    }
}
