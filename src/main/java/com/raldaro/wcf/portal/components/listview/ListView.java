package com.raldaro.wcf.portal.components.listview;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list of items the user can select one of; the "select" action sets the selected item from the "id" parameter.
 *
 * @param <T> The type of the items.
 */
public class ListView<T> extends AbstractComponent {

    /** The path of the list. */
    @NotNull
    private final String path;

    /** The items shown. */
    @NotNull
    private final ListModel<T> model;

    /** The options handed to the client-side list, such as "onSelect". */
    private final Map<String, String> options = new HashMap<String, String>();

    /** The identifier of the selected item, or <code>null</code>. */
    @Nullable
    private String selectedNodeId;

    /**
     * Constructs the list.
     *
     * @param parentPath The path of the component holding the list.
     * @param id The identifier of the list.
     * @param model The items shown.
     */
    public ListView(@NotNull String parentPath, @NotNull String id, @NotNull ListModel<T> model) {
        super(id);
        this.path = parentPath + '/' + id;
        this.model = model;
    }

    /**
     * Returns the path of the list.
     *
     * @return The path of the list.
     */
    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Sets an option of the client-side list.
     *
     * @param name The name of the option.
     * @param value The value, a script expression.
     */
    public void setOption(@NotNull String name, @NotNull String value) {
        options.put(name, value);
    }

    /**
     * Returns the identifier of the selected item.
     *
     * @return The identifier, or <code>null</code> when none is selected.
     */
    @Nullable
    public String getSelectedNodeId() {
        return selectedNodeId;
    }

    /**
     * Selects an item.
     *
     * @param nodeId The identifier of the item, or <code>null</code> for none.
     */
    public void setSelectedNodeId(@Nullable String nodeId) {
        selectedNodeId = nodeId;
    }

    /**
     * Selects the item the "id" parameter names.
     */
    @ProcessAction("select")
    public String processSelect(@NotNull ActionContext actionContext) {
        String nodeId = actionContext.getParameter("id");
        selectedNodeId = nodeId != null && model.getNode(nodeId) != null ? nodeId : null;
        return null;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("new ListView('").append(guid).append("', '").append(path).append("', {");
        boolean first = true;
        for (Map.Entry<String, String> option : options.entrySet()) {
            scriptOut.append(first ? "" : ", ").append(option.getKey()).append(": ").append(option.getValue());
            first = false;
        }
        scriptOut.append("});\n");
        out.append("<div id=\"").append(guid).append("\" class=\"listView\">");
        Collection<T> nodes = model.getNodes(renderContext);
        if (nodes.isEmpty()) {
            out.append("<div class=\"empty\">");
            StringEscapeUtils.escapeHtml(out, model.getEmptyMessage(renderContext.getLocale()));
            out.append("</div>");
        }
        for (T node : nodes) {
            String nodeId = model.getUniqueId(node);
            out.append("<div class=\"item");
            String[] styles = model.getStyles(node);
            if (styles.length > 0) {
                out.append(' ').append(StringUtils.join(styles, ' '));
            }
            if (nodeId.equals(selectedNodeId)) {
                out.append(" selected");
            }
            out.append("\" nodeId=\"");
            StringEscapeUtils.escapeHtml(out, nodeId);
            String tooltip = model.getTooltip(node, renderContext);
            if (tooltip != null) {
                out.append("\" title=\"");
                StringEscapeUtils.escapeHtml(out, tooltip);
            }
            out.append("\">");
            StringEscapeUtils.escapeHtml(out, model.getText(node, renderContext));
            out.append("</div>");
        }
        out.append("</div>");
    }
}
