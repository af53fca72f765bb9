/*
 * Builds the tree of things a query can reference. One branch holds the data source types and
 * their instances, and the other holds the named query parameters of the given parameters editor.
 * refresh rebuilds the whole tree from the data source manager and the editor, and until it runs,
 * getRoot and getNode return null. getNode then resolves the string ids that refresh assigned.
 * Only leaf nodes created as selectable can be chosen, and every other node is styled dim.
 */
package com.raldaro.wcf.portal.editors.query;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.QueryParameter;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreeNodeModel;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Model to provide what can be referenced from a query
 */
@SuppressWarnings({"HardCodedStringLiteral"})
public class RootReferenceSelectionModel extends TreeNodeModel {
    private static final String ROOT_ID = "/";
    private static final String DATASOURCE_NODE_ID = "datasource";
    public static final String PARAMETER_NODE_ID = "parameter";
    public static final String DST_NODE_ID_PREFIX = "datasourceType.";

    protected SimpleTreeNode root;
    private SimpleTreeNode datasourceNode;
    private SimpleTreeNode parameterNode;
    private final ParametersEditor parametersEditor;

    public RootReferenceSelectionModel(@NotNull final ParametersEditor parametersEditor) {
        this.parametersEditor = parametersEditor;
    }

    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        final Locale locale = componentContext.getLocale();

        root = new SimpleTreeNode(ROOT_ID, ROOT_ID, false);
        // Both branches are cleared, so getNode cannot return nodes from an earlier refresh when a
        // branch is not rebuilt.
        datasourceNode = null;
        parameterNode = null;

        if (!DataSourceManager.getTypes().isEmpty()) {
            datasourceNode = new SimpleTreeNode(DATASOURCE_NODE_ID, Constants.I18N.getHtmlString(locale, "dataSources"), false);
            for (DataSourceType dst : DataSourceManager.getTypes()) {
                InstanceHandler handler = DataSourceManager.getInstanceHandler(dst.getId());
                // A type without an instance handler gets no node at all.
                if (null == handler) {
                    continue;
                }
                final String dstId = DST_NODE_ID_PREFIX + dst.getId();
                final boolean singleton = DataSourceManager.isSingleton(dst.getId());
                final String dstName = dst.getDisplayName(locale);

                // A singleton type becomes one selectable leaf whose id ends in :s_default. Any
                // other type becomes an inner node holding the all, default and per-instance
                // leaves: a non-singleton type sql with instance main gives datasourceType.sql
                // with children datasourceType.sql:*, datasourceType.sql:default and
                // datasourceType.sql:main.
                final SimpleTreeNode dstNode = new SimpleTreeNode(
                        singleton ? dstId + ":s_default" : dstId,
                        singleton ? dstName + " " + Constants.I18N.getHtmlString(locale, "defaultInstance") : dstName,
                        true);
                if (!singleton) {
                    dstNode.addChild(new SimpleTreeNode(dstId + ":*", Constants.I18N.getString(componentContext.getLocale(), "allInstances"), true));
                    dstNode.addChild(new SimpleTreeNode(dstId + ":default", Constants.I18N.getString(componentContext.getLocale(), "defaultInstance"), true));
                    for (String instanceId : handler.getInstanceIds()) {
                        final DataSource ds = handler.getInstance(instanceId);
                        // Ids that the handler reports but cannot return an instance for are left
                        // out.
                        if (null != ds) {
                            dstNode.addChild(new SimpleTreeNode((dstId + ':' + ds.getId()), ds.getId(), true));
                        }
                    }
                }
                datasourceNode.addChild(dstNode);
            }
            root.addChild(datasourceNode);
        }
        // Names are counted first so the parameters branch is added only when at least one
        // parameter has a non-empty name; blank rows from the editor are ignored.
        int count = 0;
        Map<String, QueryParameter> params = parametersEditor.getTypedInputs();
        for (String name : params.keySet()) {
            if (StringUtils.isNotEmpty(name)) {
                count++;
            }
        }
        if (count > 0) {
            parameterNode = new SimpleTreeNode(PARAMETER_NODE_ID, Constants.I18N.getHtmlString(locale, "parameters"), false);
            for (QueryParameter param : params.values()) {
                if (StringUtils.isNotEmpty(param.getName())) {
                    // A parameter named start becomes node parameter.start, labelled {start}.
                    parameterNode.addChild(new SimpleTreeNode(PARAMETER_NODE_ID + '.' + param.getName(), "{" + param.getName() + '}', true));
                }
            }
            root.addChild(parameterNode);
        }
    }

    public Object getRoot() {
        return root;
    }

    public Object getNode(@NotNull final String uniqueId) {
        if (ROOT_ID.equals(uniqueId)) {
            return root;
        }

        if (DATASOURCE_NODE_ID.equals(uniqueId)) {
            return datasourceNode;
        }
        if (PARAMETER_NODE_ID.equals(uniqueId)) {
            return parameterNode;
        }
        // Type-level ids have no colon or end in :s_default, and they sit directly under the data
        // sources node. For instance ids, the text before the first colon gives the parent type's
        // id: datasourceType.sql:main looks up datasourceType.sql, then that node's child
        // datasourceType.sql:main.
        if (null != datasourceNode && uniqueId.startsWith(DST_NODE_ID_PREFIX)) {
            int i = uniqueId.indexOf(':');
            if (uniqueId.endsWith(":s_default") || i == -1) {
                return datasourceNode.getChild(uniqueId);
            } else {
                final SimpleTreeNode child = datasourceNode.getChild(uniqueId.substring(0, i));
                if (null != child) {
                    return child.getChild(uniqueId);
                }
            }
        }

        // Reached only for parameter child ids, because the bare parameter id was returned above.
        if (null != parameterNode && uniqueId.startsWith(PARAMETER_NODE_ID)) {
            return parameterNode.getChild(uniqueId);
        }
        return null;
    }

    public boolean isSelectable(@NotNull final Object node, @NotNull ComponentContext componentContext) {
        // Inner nodes never qualify, even when flagged selectable as a non-singleton type node is;
        // only leaves created with the selectable flag do.
        return ((SimpleTreeNode) node).isSelectable() && ((SimpleTreeNode) node).getChildren().isEmpty();
    }

    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (!isSelectable(node, componentContext)) {
            return STYLE_DIM_SET;
        }
        return Collections.emptySet();
    }
}
