package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.portal.models.ContextInputPropertyTreeModel;
import com.raldaro.wcf.components.portal.wizards.models.ContextInputDataSelectorModel;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.tree.Tree;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "data" tab of a portal's page panel: the portal's inputs with the properties of their
 * types, and the data of the portal's context and of the application. Data dragged onto the
 * portal is shown in a new portlet; data dragged onto the inputs becomes an input.
 */
public class DataTab extends AbstractContainer {
    private static final String INPUT_TREE_ID = "inputTree";
    private static final String DATA_TREE_ID = "dataTree";

    private final I18n i18n;
    private final View view;
    private final String instructions;
    private final Tree inputTree;
    private final Tree dataTree;
    /** The context keys the data tree was last rendered for. */
    private Set<String> renderedKeys;

    public DataTab(@NotNull String id, @NotNull String parentPath, @NotNull I18n i18n, @NotNull View view, @NotNull Filter<View> filter,
                   @Nullable List<DomainAssociation> domains, @NotNull String instructions) {
        super(id, parentPath);
        this.i18n = i18n;
        this.view = view;
        this.instructions = instructions;
        inputTree = new Tree(path, INPUT_TREE_ID, new ContextInputPropertyTreeModel(new String[]{"name", "type"}, i18n, view));
        dataTree = new Tree(path, DATA_TREE_ID, new ContextInputDataSelectorModel(new String[]{"name"}, view, filter, domains, null));
        addComponent(inputTree);
        addComponent(dataTree);
    }

    /** The tree of the portal's inputs. */
    @NotNull
    public Tree getInputTree() {
        return inputTree;
    }

    /** The trees are rendered anew the next time the tab is shown. */
    public void reInit() {
        renderedKeys = null;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<div class=\"instructions\">").append(i18n.getHtmlString(renderContext.getLocale(), instructions)).append("</div>");
        out.append("<div class=\"border\" style=\"overflow: auto\">");
        inputTree.render(renderContext);
        out.append("</div><div id=\"").append(guid).append("_data\" class=\"border\" style=\"overflow: auto\">");
        dataTree.render(renderContext);
        out.append("</div>");
        renderedKeys = new HashSet<String>(view.getContext().keySet());
    }

    /** Renders the data tree again, into its place on the page, when the portal's context entries changed. */
    public void renderDataTreeInFragment(@NotNull RenderContext renderContext) throws IOException {
        if (renderedKeys == null || renderedKeys.equals(view.getContext().keySet())) {
            return;
        }
        renderedKeys = new HashSet<String>(view.getContext().keySet());
        Writer out = renderContext.getOut();
        out.append("<html target=\"").append(guid).append("_data\"><![CDATA[");
        dataTree.render(renderContext);
        RenderUtils.renderStyle(out, renderContext.getStylesOut());
        out.append("]]></html>\n");
    }
}
