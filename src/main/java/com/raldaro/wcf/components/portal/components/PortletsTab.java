package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.tree.Tree;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * The "views" tab of a portal's page panel: the views of the modules that the portal's filter
 * accepts, by module. A view dragged from it onto the portal is added as a portlet.
 */
public class PortletsTab extends AbstractContainer {
    private static final String TREE_ID = "portletsTree";

    private final I18n i18n;
    private final Tree tree;

    public PortletsTab(@NotNull String id, @NotNull String parentPath, @NotNull I18n i18n, @NotNull Filter<View> filter) {
        super(id, parentPath);
        this.i18n = i18n;
        tree = new Tree(path, TREE_ID, new TypeViewsByModule(filter));
        addComponent(tree);
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"instructions\">").append(i18n.getHtmlString(renderContext.getLocale(), "portletsTabInstructions"))
            .append("</div><div class=\"border\" style=\"overflow: auto\">");
        tree.render(renderContext);
        out.append("</div>");
    }
}
