/*
 * Builds the root of the schema browser with one subtree per context input, skipping the input
 * named timeRange, plus an optional placeholder node when requested. Each subtree root gets the id
 * / followed by the input name and is kept in subTreeMap under that name. Any node id is therefore
 * resolved by its first path segment to its subtree and then searched below it. The placeholder id
 * has no slash and is looked up directly.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.FilterControllerModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The main {@link SchemaBrowserNode} whose direct children each represent the root of a subtree.
 * <p/>
 * The keys are the names of each {@link ContextInput}, and the nodeIds are
 * /(key)[/childkey,/childkey]
 */
public class RootInputTreeNode extends SchemaBrowserNode {

    private static final Log LOG = LogFactory.getLog(RootInputTreeNode.class);
    public static final String FAKE_NODE_ID = "fakeNode";

    /**
     * Maps each input name to its subtree root; the constructor and removeChild keep it in step
     * with the children list.
     */
    private Map<String,SchemaBrowserNode> subTreeMap = new HashMap<String,SchemaBrowserNode>();

    public RootInputTreeNode(@NotNull FilterControllerModel model, @NotNull Collection<ContextInput> inputs, @Nullable Module module, Locale locale, boolean hideListChildren, boolean hasFakeNode) {
        super(null, null, "ROOT", model, "/", false, false);
        // The root starts expanded so its subtrees show without a load step.
        this.expanded = true;

        for (ContextInput input : inputs) {
            String key = input.getName();
            if ("timeRange".equals(key)) {
                continue;
            }

            String displayName = input.getDisplayName();
            String text;
            // A display name is looked up in the module's strings, with itself as the default.
            // Without a module or a display name, the raw input name is shown.
            if (!StringUtils.isEmpty(displayName) && module != null) {
                assert displayName != null : "Wrong assumption the displayName is null";
                text = module.getString(locale, displayName, displayName);
            } else {
                text = key;
            }

            // Anything other than TriState.FALSE counts as a list.
            boolean isList = (input.getList() != TriState.FALSE);
            SchemaBrowserNode child = new SchemaBrowserNode(this, input.getValueType(), text, model, false, isList, true, "/" + key);
            child.setHideListChildren(hideListChildren);
            this.children.add(child);
            this.subTreeMap.put(key, child);
        }

        if (hasFakeNode) {
            // The placeholder has no type, is marked as a list, and uses the slash-free fake id.
            SchemaBrowserNode fakeNode = new SchemaBrowserNode(this, null, Constants.I18N.getHtmlString(locale, "noDataInput"), model, false, true, false, FAKE_NODE_ID);            
            this.children.add(fakeNode);
            this.subTreeMap.put(FAKE_NODE_ID, fakeNode);
        }
    }

    public boolean allowsChildren(@NotNull ComponentContext componentContext) {
        return true;
    }

    @Nullable
    public String getKeyForNode(@NotNull String nodeId) {
        return getSubTreeName(nodeId);
    }

    @Nullable
    public SchemaBrowserNode getSubTreeRootFromKey(@NotNull String key) {
        return this.subTreeMap.get(key);
    }

    /**
     * Removes the whole subtree named by the id's first segment from both the map and the children
     * list; /region/city removes the region subtree.
     */
    @Nullable
    public SchemaBrowserNode removeChild(@NotNull String childId) {
        String key = getKeyForNode(childId);
        if (key == null) {
            return null;
        }

        SchemaBrowserNode match = this.subTreeMap.get(key);
        if (match != null) {
            this.subTreeMap.remove(key);
            this.children.remove(match);
        }
        return match;
    }

    @Nullable
    public SchemaBrowserNode getSubTreeRootFromId(@NotNull String nodeId) {
        String subTreeName = getSubTreeName(nodeId);
        return subTreeName == null ? null : this.subTreeMap.get(subTreeName);
    }

    /**
     * Takes the text between the first slash and the next one, or to the end: /region/city gives
     * region, and /region also gives region. Ids without a slash are logged and give null.
     */
    private static String getSubTreeName(@NotNull String nodeId) {
        int startPos = nodeId.indexOf("/");
        if (startPos < 0) {
            LOG.warn("Invalid node ID \"" + nodeId + "\".");
            return null;
        }

        final String name;
        int endPos = nodeId.indexOf("/", startPos + 1);
        if (endPos > -1) {
            name = nodeId.substring(startPos + 1, endPos);
        } else {
            name = nodeId.substring(startPos + 1);
        }
        return name;
    }

    @Nullable
    public SchemaBrowserNode getNodeFromId(@NotNull String nodeId) {
        // The placeholder id has no slash, so it is matched before parsing.
        if (FAKE_NODE_ID.equals(nodeId)) {
            return getSubTreeRootFromKey(FAKE_NODE_ID);
        }
        String name = getSubTreeName(nodeId);
        SchemaBrowserNode subTree = name == null ? null : this.subTreeMap.get(name);

        if (subTree == null) {
            LOG.warn("Unknown subTree at \"" + nodeId + "\".");
            return null;
        }

        // An id no longer than the subtree's own, such as /region itself, means the subtree root;
        // longer ids are searched below it.
        if (subTree.getUniqueId().length() >= nodeId.length()) {
            return subTree;
        }

        return getDescendant(subTree, nodeId);
    }


}
