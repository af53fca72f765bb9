package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.FilterControllerModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableNode;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a tree of data types: a value of a type (a context input, a query's results), whose children are the type's
 * properties that the model includes, each a node of the property's type. A node's id is its parent's id, "/" and the property's
 * name. The children are read on first use.
 */
public class SchemaBrowserNode implements TreeTableNode {

    @Nullable
    private final SchemaBrowserNode parent;

    /** The type of the value, or <code>null</code> for a node without data. */
    @Nullable
    private final Type dataType;

    /** The property this node stands for, or <code>null</code> for a node that is no property. */
    @Nullable
    private Property property;

    @NotNull
    private final String text;

    @NotNull
    protected final FilterControllerModel model;

    /** Set to <code>true</code> for a reference property, which is shown dimmed. */
    private final boolean reference;

    private final boolean list;

    private boolean selectable;

    @NotNull
    private final String uniqueId;

    /** Set to <code>true</code> to show no children under a list. */
    private boolean hideListChildren;

    /** Set to <code>true</code> once the children are read. */
    protected boolean expanded;

    @NotNull
    protected final List<SchemaBrowserNode> children = new ArrayList<SchemaBrowserNode>();

    protected SchemaBrowserNode(@Nullable SchemaBrowserNode parent, @Nullable Type dataType, @NotNull String text,
            @NotNull FilterControllerModel model, @NotNull String uniqueId, boolean list, boolean selectable) {
        this(parent, dataType, text, model, false, list, selectable, uniqueId);
    }

    /**
     * @param reference Set to <code>true</code> for a reference property, which is shown dimmed.
     * @param list Set to <code>true</code> when the value is a list.
     * @param selectable Set to <code>true</code> when the node may be chosen.
     */
    public SchemaBrowserNode(@Nullable SchemaBrowserNode parent, @Nullable Type dataType, @NotNull String text,
            @NotNull FilterControllerModel model, boolean reference, boolean list, boolean selectable, @NotNull String uniqueId) {
        this.parent = parent;
        this.dataType = dataType;
        this.text = text;
        this.model = model;
        this.reference = reference;
        this.list = list;
        this.selectable = selectable;
        this.uniqueId = uniqueId;
        this.hideListChildren = parent != null && parent.hideListChildren;
    }

    @Nullable
    public SchemaBrowserNode getParent() {
        return parent;
    }

    @NotNull
    public String getUniqueId() {
        return uniqueId;
    }

    @NotNull
    public String getText(@NotNull Locale locale) {
        return text;
    }

    @Nullable
    public String getTooltip(@NotNull Locale locale) {
        return property == null ? null : property.getDescription(locale);
    }

    @Nullable
    public Type getDataType() {
        return dataType;
    }

    @Nullable
    public Property getProperty() {
        return property;
    }

    public boolean isListNode() {
        return list;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Sets whether this node, standing for no choice (the root of a tree to choose from), may be chosen.
     */
    public void setAllowNoSelection(boolean allowNoSelection) {
        this.selectable = allowNoSelection;
    }

    public void setHideListChildren(boolean hideListChildren) {
        this.hideListChildren = hideListChildren;
    }

    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean allowsChildren(@NotNull ComponentContext componentContext) {
        return dataType != null && !(list && hideListChildren) && model.allowsChildren(this);
    }

    @NotNull
    public List<? extends SchemaBrowserNode> getChildren() {
        if (!expanded) {
            expanded = true;
            ComponentContext componentContext = ContextManager.getContext();
            if (allowsChildren(componentContext)) {
                final Locale locale = componentContext.getLocale();
                for (Property p : dataType.getProperties()) {
                    if (!p.isPrivate() && model.isPropertyIncluded(componentContext, p)) {
                        SchemaBrowserNode child = new SchemaBrowserNode(this, p.getValueType(), p.getName(locale), model, p.isReference(),
                                p.isMany(), true, uniqueId + (uniqueId.endsWith("/") ? "" : "/") + p.getName());
                        child.property = p;
                        children.add(child);
                    }
                }
                Collections.sort(children, new Comparator<SchemaBrowserNode>() {
                    public int compare(SchemaBrowserNode o1, SchemaBrowserNode o2) {
                        return o1.text.compareToIgnoreCase(o2.text);
                    }
                });
            }
        }
        return children;
    }

    @NotNull
    public Set<String> getStyles() {
        return reference ? TreeModel.STYLE_DIM_SET : Collections.<String>emptySet();
    }

    /**
     * Returns the node's name and the name of its type.
     */
    @NotNull
    public Pair<String, String> getNamePair(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        return new Pair<String, String>(text, dataType == null ? null : TypeUtils.getTypeDisplayName(dataType, locale));
    }

    /**
     * Finds the node of an id below a node, reading the children of the nodes on the way.
     *
     * @return The node, or <code>null</code> when there is none.
     */
    @Nullable
    public static SchemaBrowserNode getDescendant(@NotNull SchemaBrowserNode node, @NotNull String uniqueId) {
        for (SchemaBrowserNode child : node.getChildren()) {
            String id = child.getUniqueId();
            if (id.equals(uniqueId)) {
                return child;
            }
            if (uniqueId.startsWith(id.endsWith("/") ? id : id + '/')) {
                SchemaBrowserNode found = getDescendant(child, uniqueId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
