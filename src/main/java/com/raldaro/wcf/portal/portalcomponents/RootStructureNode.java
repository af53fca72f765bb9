/*
 * Models the top of a structure tree, with the fixed id "root", level 0, no parent and no styles.
 * Its children are the main view component's structure node followed by the nested view components
 * of each popup in the map. Lookup by id and listing of children both walk the same two sources in
 * the same order: main component first, then popups in the map's iteration order.
 */
package com.raldaro.wcf.portal.portalcomponents;

import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.AjaxDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RootStructureNode implements StructureNode {

    private final ViewComponent viewComponent;
    /**
     * Held by reference rather than copied, so popups later added to or removed from this map
     * change what getChild and getChildren return.
     */
    private final Map<String, PersistentPopup> popups;

    public RootStructureNode(@NotNull ViewComponent viewComponent, @NotNull  Map<String, PersistentPopup> popups) {
        this.viewComponent = viewComponent;
        this.popups = popups;
    }

    @NotNull public String getUniqueId() {
        return "root";
    }

    public int getLevel() {
        return 0;
    }

    @NotNull public ViewComponent getViewComponent() {
        return viewComponent;
    }

    public StructureNode getParent() {
        return null;
    }

    @NotNull public Set<String> getStyles(@NotNull StructureNode node) {
        return Collections.emptySet();
    }

    /**
     * The main component's id is checked before any popup, so it wins if a popup delegate has the
     * same id; returns null when nothing matches.
     */
    @Nullable public StructureNode getChild(@NotNull String id) {
        if (id.equals(viewComponent.getId())) {
            return viewComponent.getStructureNode();
        } else {
            for (final PersistentPopup popup : popups.values()) {
                final AjaxDelegate delegate = popup.getNestedComponent();
                if (id.equals(delegate.getId())) {
                    return delegate.getViewComponent().getStructureNode();
                }
            }
        }
        return null;
    }

    public boolean hasVisibleChildren() {
        // Always true, because the main view component is always a child.
        return true;
    }

    @NotNull public List<? extends StructureNode> getChildren() {
        // With no popups this returns an immutable one-element list.
        if (popups.isEmpty()) {
            return Collections.singletonList(viewComponent.getStructureNode());
        }
        // Sized for the main node plus one per popup, so two popups give a three-entry list with
        // the main node first.
        final ArrayList<StructureNode> list = new ArrayList<StructureNode>(popups.size() + 1);
        list.add(viewComponent.getStructureNode());
        for (final PersistentPopup popup : popups.values()) {
            list.add(popup.getNestedComponent().getViewComponent().getStructureNode());
        }
        return list;
    }
}
