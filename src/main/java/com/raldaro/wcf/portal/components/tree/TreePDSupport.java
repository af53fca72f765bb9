/*
 * Decides how many of a node's visible children to render when progressive disclosure limits a
 * long child list to sets. getPDState gathers the visible children and combines the per-node set
 * count stored in pdStates with the set size to produce the count to render and the count left
 * over. updateProgressiveDisclosurerState raises a node's count by one, and
 * resetProgressiveDisclosureState forgets all counts.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.settings.CustomSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TreePDSupport {

    /**
     * Node unique id mapped to the number of extra sets requested; an absent id counts as 0.
     */
    private final Map<String, Integer> pdStates = new
            HashMap<>();
    private boolean progDisclosureMode = false;
    private int pdSetSize = 50;

    public boolean isProgDisclosureMode(){
        return progDisclosureMode;
    }

    public void setPdSetSize(int pdSetSize){
        this.pdSetSize = pdSetSize;
    }

    /**
     * Up to this many leftover children are rendered rather than held back; a set size of 50 gives
     * 10, and a set size of 3 gives 1.
     */
    static private int getPdOverflow(int pdSetNodeSize) {
        return Math.max(pdSetNodeSize / 5, 1);
    }


    public void setProgDisclosureMode(boolean mode) {
        progDisclosureMode = mode;
    }


    public void resetProgressiveDisclosureState() {
        pdStates.clear();
    }


    public TreeState.ProgressiveDisclosureState getPDState(@NotNull Object node, @NotNull ComponentContext componentContext, @NotNull TreeModel model) {
        final List<?> visibleChildren = getVisibleChildren(node, componentContext, model);
        final int numKids = visibleChildren.size();
        int numKidsToRender = numKids;
        int remaining = 0;

        // All three conditions must hold; otherwise every visible child is rendered and the
        // remaining count is 0.
        if (progDisclosureMode && model.useProgressiveDisclosureMode(node) && !pdDisabled(componentContext)) {
            Integer pdState = pdStates.get(model.getUniqueId(node));
            if (pdState == null) {
                pdState = 0;
            }
            //use the default pd set size

            int pdNodeSetSize = pdSetSize;
            Integer pdNodeValue = model.getProgressiveDisclosureSetSize(node);

            if (pdNodeValue != null){
                pdNodeSetSize = pdNodeValue;
            }

            // With a set size of 50 and a count of 0: 70 children render 50 with 20 remaining,
            // while 57 children leave 7, which is within the overflow of 10, so all 57 render.
            numKidsToRender = pdNodeSetSize * (pdState + 1);
            if (numKidsToRender > numKids) {
                numKidsToRender = numKids;
            } else {
                remaining = numKids - numKidsToRender;
                if (remaining <= getPdOverflow(pdNodeSetSize)) {
                    numKidsToRender = numKids;
                    remaining = 0;
                }
            }
        }

        return new TreeState.ProgressiveDisclosureState(numKidsToRender, remaining, visibleChildren);
    }


    /**
     * When the model reports no visible children, getChildren is never called. With visibility
     * support, the filter keeps the model's order; without it, the model's list is returned as is.
     */
    private static List<?> getVisibleChildren(@NotNull Object parentNode, @NotNull ComponentContext componentContext, @NotNull TreeModel model) {
        if (!model.hasVisibleChildren(parentNode, componentContext)) {
            return Collections.emptyList();
        }
        final List<?> children = model.getChildren(parentNode, componentContext);
        final boolean supportVisibility = model.isSupportVisibilityForNodes();
        if (supportVisibility) {
            List<Object> visibleChildren = new ArrayList<>();
            for (Object child : children) {
                if (model.isVisible(componentContext, child)) {
                    visibleChildren.add(child);
                }
            }
            return visibleChildren;
        } else {
            return children;
        }
    }

    /**
     * The first call stores 1, so the next getPDState renders two sets.
     */
    void updateProgressiveDisclosurerState(@NotNull String nodeId) {
        Integer state = pdStates.get(nodeId);
        if (state == null) {
            pdStates.put(nodeId, 1);
        } else {
            pdStates.put(nodeId, state + 1);
        }
    }

    /**
     * Reads the "disableTreePDMode" option from the user settings of the context's module; only a
     * Boolean true disables the mode.
     */
    private static boolean pdDisabled(ComponentContext componentContext) {
        CustomSettings settings =
                CustomSettings.getUserSettings(componentContext.getUserModuleName());
        Boolean disablePDMode =
                (Boolean) settings.getOptions().get("disableTreePDMode");
        // an absent option means progressive disclosure is not disabled
        return disablePDMode != null && disablePDMode;
    }
}
