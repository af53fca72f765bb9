/*
 * Builds a two-level tree of the JVM's region-prefixed time zone ids under a root node and hands
 * it to TreeTableSelector as its model. refresh must run before getRoot or getNode return
 * anything: it rebuilds the whole tree and stores it in root in one step. getValueAt fills the
 * name, id and offset columns only for nodes whose id carries TimeZoneUtils.NODE_PREFIX. Region
 * and root nodes show only their text. getValueForSortingAt swaps in the numeric offset so the
 * offset column sorts by actual time difference.
 */
package com.raldaro.wcf.portal.usersettings;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.dialogs.TreeTableSelector;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dialog for choosing the user's time zone: the time zones by region ("Europe", "America"), each with its name, id and
 * offset from GMT. A time zone's node id is given by TimeZoneUtils.getNodeId, and its text is its full name.
 */
class TimeZoneTreeTableSelector extends TreeTableSelector {

    TimeZoneTreeTableSelector(@NotNull String id, @NotNull String path, @NotNull PortalSession portalSession) {
        // The model is created here, one per selector; the two strings are passed through to
        // TreeTableSelector unchanged.
        super(id, path, new TimeZoneModel(), "timeZone", "selectTimeZone");
    }

    /**
     * The time zones by region.
     */
    private static class TimeZoneModel extends SimplifiedAbstractTreeTableModel {

        /**
         * The column indexes 0, 1 and 2 used by getValueAt and getValueForSortingAt follow this
         * order.
         */
        private static final String[] COLUMN_NAMES = {"name", "id", "offset"};

        /**
         * Null until the first refresh, which is why getNode checks for it.
         */
        @Nullable
        private SimpleTreeTableNode root;

        private TimeZoneModel() {
            super(COLUMN_NAMES, Constants.I18N);
        }

        public void refresh(@NotNull ComponentContext componentContext) {
            // One instant is shared by every zone so all offsets and daylight names are computed
            // for the same moment.
            Date now = new Date();
            SimpleTreeTableNode newRoot = new SimpleTreeTableNode("/", Constants.I18N.getString(componentContext.getLocale(), "timeZone"), false);
            Map<String, SimpleTreeTableNode> regions = new LinkedHashMap<String, SimpleTreeTableNode>();
            // Iterates in the order getAvailableIDs returns. The LinkedHashMap keeps regions in
            // the order their first zone appears.
            for (String id : TimeZone.getAvailableIDs()) {
                int slash = id.indexOf('/');
                // Skips ids with no slash (e.g. "UTC", "EST") or one starting with a slash (index
                // 0), so only region-prefixed ids appear.
                if (slash <= 0) {
                    continue;
                }
                // Only the part before the first slash counts: "America/Argentina/Buenos_Aires"
                // lands under "America".
                String region = id.substring(0, slash);
                SimpleTreeTableNode regionNode = regions.get(region);
                if (regionNode == null) {
                    // The "region:" id lacks NODE_PREFIX, so getValueAt shows empty id and offset
                    // cells for region rows.
                    regionNode = new SimpleTreeTableNode(newRoot, "region:" + region, region, null, false);
                    regions.put(region, regionNode);
                }
                // The new node is not stored in any variable, so it is reached only by way of
                // regionNode.
                new SimpleTreeTableNode(regionNode, TimeZoneUtils.getNodeId(id),
                        TimeZoneUtils.getTZDisplayName(componentContext, TimeZone.getTimeZone(id), now), null, true);
            }
            // The new tree is built aside and assigned at the end, so getRoot and getNode see
            // either the old tree or the complete new one.
            root = newRoot;
        }

        @Nullable
        public Object getRoot() {
            return root;
        }

        @Nullable
        public Object getNode(@NotNull String uniqueId) {
            // Searches the two levels under the root, checking regions before their zones, and
            // tests the root last. Any unknown id returns null.
            if (root == null) {
                return null;
            }
            for (SimpleTreeNode region : root.getChildren()) {
                if (region.getUniqueId().equals(uniqueId)) {
                    return region;
                }
                for (SimpleTreeNode zone : region.getChildren()) {
                    if (zone.getUniqueId().equals(uniqueId)) {
                        return zone;
                    }
                }
            }
            return uniqueId.equals(root.getUniqueId()) ? root : null;
        }

        public int getLevel(@NotNull Object node) {
            // Every node of this model is a SimpleTreeTableNode, so the cast holds for nodes taken
            // from getRoot or getNode.
            return ((SimpleTreeTableNode) node).getLevel();
        }

        public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
            SimpleTreeTableNode treeNode = (SimpleTreeTableNode) node;
            String nodeId = treeNode.getUniqueId();
            // Column 0 gives every node's text; root and region rows get "" in the other columns.
            if (column == 0 || !nodeId.startsWith(TimeZoneUtils.NODE_PREFIX)) {
                return column == 0 ? treeNode.getText(componentContext.getLocale()) : "";
            }
            String id = TimeZoneUtils.getTimeZoneId(nodeId);
            // Column 1 gives the bare id and column 2 the formatted offset, e.g. "GMT+05:30" for
            // Asia/Kolkata.
            return column == 1 ? id : TimeZoneUtils.getOffset(TimeZone.getTimeZone(id), new Date());
        }

        @Override
        public Object getValueForSortingAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
            String nodeId = ((SimpleTreeTableNode) node).getUniqueId();
            // Sorts the offset column by milliseconds, not by text. As strings, '+' sorts before
            // '-', so all "GMT+" offsets would precede "GMT-10:00", and negative offsets would run
            // backwards.
            if (column == 2 && nodeId.startsWith(TimeZoneUtils.NODE_PREFIX)) {
                return TimeZone.getTimeZone(TimeZoneUtils.getTimeZoneId(nodeId)).getOffset(System.currentTimeMillis());
            }
            return getValueAt(componentContext, node, column);
        }
    }
}
