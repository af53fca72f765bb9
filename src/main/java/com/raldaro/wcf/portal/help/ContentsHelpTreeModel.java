package com.raldaro.wcf.portal.help;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.help.HelpSet;
import com.raldaro.wcf.help.JavaHelpManager;
import com.raldaro.wcf.help.MapItem;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The table of contents of the online help: under a hidden root, the contents of each help set, in the help sets' order.
 * A node is a MapItem, known by its map target.
 */
public class ContentsHelpTreeModel extends SimplifiedAbstractTreeTableModel {

    private static final String[] COLUMN_NAMES = {"name"};

    private static final String ROOT = "/";

    /** The contents of each help set. */
    private final List<MapItem> topItems = new ArrayList<MapItem>();

    /** The nodes, by id. */
    private final Map<String, MapItem> nodes = new LinkedHashMap<String, MapItem>();

    public ContentsHelpTreeModel() {
        super(COLUMN_NAMES, Constants.I18N);
    }

    public void refresh(@NotNull ComponentContext componentContext) {
        topItems.clear();
        nodes.clear();
        List<HelpSet> helpSets = JavaHelpManager.getHelpSets();
        Collections.sort(helpSets, new Comparator<HelpSet>() {
            public int compare(HelpSet o1, HelpSet o2) {
                return o1.getOrder() < o2.getOrder() ? -1 : (o1.getOrder() == o2.getOrder() ? 0 : 1);
            }
        });
        for (HelpSet helpSet : helpSets) {
            MapItem item = helpSet.getMapItem();
            if (item != null && !helpSet.isInvalid()) {
                topItems.add(item);
                addNodes(item);
            }
        }
    }

    private void addNodes(@NotNull MapItem item) {
        String id = getUniqueId(item);
        if (!nodes.containsKey(id)) {
            nodes.put(id, item);
        }
        for (MapItem child : item.getItems()) {
            addNodes(child);
        }
    }

    /**
     * @return <code>true</code> when a help set has contents
     */
    public boolean hasContents() {
        return !topItems.isEmpty();
    }

    /**
     * @return The id of the first entry of the contents, or <code>null</code> without contents
     */
    @Nullable
    public String getFirstChildId() {
        return topItems.isEmpty() ? null : getUniqueId(topItems.get(0));
    }

    /**
     * Returns the page of an entry.
     *
     * @param nodeId The id of the entry, or <code>null</code>.
     *
     * @return The page's path in its help jar, or <code>null</code>.
     */
    @Nullable
    public String getURL(@Nullable String nodeId) {
        MapItem item = nodeId == null ? null : nodes.get(nodeId);
        return item == null ? null : item.getUrl();
    }

    /**
     * Returns the video an entry stands for.
     *
     * @param node The entry.
     *
     * @return The "video|" address mapped to the entry's target, or <code>null</code>.
     */
    @Nullable
    public String getVideoId(@NotNull Object node) {
        String target = node instanceof MapItem ? ((MapItem) node).getTarget() : null;
        return target == null ? null : JavaHelpManager.getAliasId(target, "video|");
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return getText(node, componentContext);
    }

    public int getLevel(@NotNull Object node) {
        return getNodePath(node).size() - 1;
    }

    public Object getRoot() {
        return ROOT;
    }

    public Object getNode(@NotNull String uniqueId) {
        return ROOT.equals(uniqueId) ? ROOT : nodes.get(uniqueId);
    }

    @Nullable
    public Object getParentNode(@NotNull Object node) {
        if (node == ROOT) {
            return null;
        }
        MapItem parent = ((MapItem) node).getParent();
        return parent == null ? ROOT : parent;
    }

    @NotNull
    public List<?> getNodePath(@NotNull Object node) {
        List<Object> path = new ArrayList<Object>();
        for (Object n = node; n != null; n = getParentNode(n)) {
            path.add(n);
        }
        Collections.reverse(path);
        return path;
    }

    @NotNull
    public String getUniqueId(@NotNull Object node) {
        if (node == ROOT) {
            return ROOT;
        }
        MapItem item = (MapItem) node;
        return item.getTarget() != null ? item.getTarget() : item.getText();
    }

    @NotNull
    public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node == ROOT ? Constants.I18N.getString(componentContext.getLocale(), "help") : ((MapItem) node).getText();
    }

    @Nullable
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return null;
    }

    @NotNull
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node == ROOT ? topItems : ((MapItem) node).getItems();
    }

    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return !getChildren(node, componentContext).isEmpty();
    }

    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return Collections.emptySet();
    }
}
