/*
 * Presents data source types and their instances as a three-level tree: a placeholder root, the
 * types under it, and each type's instances under that type. Nothing is cached; lookups, child
 * lists and visibility checks query DataSourceManager at call time, so refresh has nothing to do.
 * Node ids encode the level: "/" for the root, the bare type id for a type, and typeId:instanceId
 * for an instance, and getNode parses these ids back into nodes. Instance labels mark the site's
 * default instance for its type with a localized message.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.data.datasource.DataSource;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.tree.BaseTreeModel;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.util.DataSourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data model for the tree of Data Source Types and Instances retrieved from the {@link DataSourceManager}.
 */
public class DataSourceModel extends BaseTreeModel {
    /**
     * Reserved id for the root; getText also returns it as the root's label.
     */
    private static final String ROOT_ID = "/";

    /**
     * Compared by identity throughout, so this exact instance is what marks the root.
     */
    private final Object root = new Object(); // Placeholder object to identify the root

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
        // Do nothing - getChildren() queries the DataSourceManager live every time
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getNode(@NotNull String uniqueId) {
        if (ROOT_ID.equals(uniqueId)) {
            return root;
        } else {
            // Splits on the first colon only, so t:a:b gives type t and instance id a:b.
            int separatorIndex = uniqueId.indexOf(':');
            if (separatorIndex == -1) {
                // If no ':' then by default this must be a DataSourceType
                return DataSourceManager.getType(uniqueId);
            } else {
                InstanceHandler handler = DataSourceManager.getInstanceHandler(uniqueId.substring(0, separatorIndex));
                // An unknown type id yields null instead of an exception.
                return handler == null ? null : handler.getInstance(uniqueId.substring(separatorIndex + 1));
            }
        }
    }

    @Override
    public List<?> getNodePath(@NotNull Object node) {
        // A path has at most three entries: root, type, then instance.
        List<Object> path = new ArrayList<Object>(3);
        path.add(root);
        if (node != root) {
            if (node instanceof DataSourceType) {
                path.add(node);
            } else {
                // Anything that is neither the root nor a type is treated as a DataSource, and its
                // type is looked up by id to fill the middle step.
                DataSource dataSource = (DataSource) node;
                path.add(DataSourceManager.getType(dataSource.getDataSourceType()));
                path.add(node);
            }
        }
        return path;
    }

    @Override
    @NotNull
    public String getUniqueId(@NotNull Object node) {
        if (node == root) {
            return ROOT_ID;
        } else if (node instanceof DataSourceType) {
            return ((DataSourceType) node).getId();
        } else {
            DataSource dataSource = (DataSource) node;
            // Same format that getNode splits at the first colon to find the handler and instance.
            return dataSource.getDataSourceType() + ':' + dataSource.getId();
        }
    }

    @Override
    @NotNull
    public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node == root) {
            return ROOT_ID;
        } else if (node instanceof DataSourceType) {
            return DataSourceUtils.getDisplayName((DataSourceType) node, componentContext.getLocale());
        } else { // DataSource
            DataSource dataSource = (DataSource) node;
            CustomSettings siteSettings = CustomSettings.getSiteSettings();
            // The default instance is read per type from the site settings on every call, so a
            // change shows on the next render.
            String defaultInstance = siteSettings.getDefaultDataSourceId(dataSource.getDataSourceType());
            String id = dataSource.getId();
            if (id.equals(defaultInstance)) {
                return Constants.I18N.getString(componentContext.getLocale(), "defaultInstanceWithParam", new Object[]{id});
            } else {
                return id;
            }
        }
    }

    @Override
    @Nullable
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node == root) {
            return null;
        } else if (node instanceof DataSourceType) {
            return ((DataSourceType) node).getDescription(componentContext.getLocale());
        } else { // DataSource
            return ((DataSource) node).getDescription();
        }
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Root is not "selectable" - all other node types are
        return node != root;
    }

    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node == root) {
            // The root has visible children whenever any type is registered; a type only when its
            // handler exists and lists at least one instance.
            return !DataSourceManager.getTypes().isEmpty();
        } else if (node instanceof DataSourceType) {
            InstanceHandler handler = DataSourceManager.getInstanceHandler(((DataSourceType) node).getId());
            return (handler != null) && !(handler.getInstanceIds().isEmpty());
        } else {
            return false;
        }
    }

    @NotNull
    @Override
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (node == root) {
            // A new list is built so callers do not hold the manager's own collection.
            return new ArrayList<DataSourceType>(DataSourceManager.getTypes());
        } else if (node instanceof DataSourceType) {
            InstanceHandler handler = DataSourceManager.getInstanceHandler(((DataSourceType) node).getId());
            if (handler == null) {
                return Collections.emptyList();
            } else {
                Collection<String> instanceIds = handler.getInstanceIds();
                // Each instance id is resolved to its instance object in the handler's iteration
                // order.
                ArrayList<Object> list = new ArrayList<Object>(instanceIds.size());
                for (String id : instanceIds) {
                    list.add(handler.getInstance(id));
                }
                return list;
            }
        } else {
            return Collections.emptyList();
        }
    }
}
