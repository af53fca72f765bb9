/*
 * Reads a leaf table column's sizing, margin and clickable settings from its Structure and turns
 * them into a map describing the column for a client. The constructor pulls the "sizing",
 * "margins" and "clickable" entries and registers the column with its parent group. getClientSpec
 * combines width or weight, min, max and margins, with margins defaulting to 10, sizes floored at
 * 10 and weight floored at 1.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Structure;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseLeafColumn extends ColumnElement {
    private int index;

    // Horizontal distribution properties
    private Structure horizontalSizing;
    private Structure margin;
    private Boolean clickable;
    private Integer specifiedWidth; // A width specified

    protected BaseLeafColumn(@NotNull String id,
                             @Nullable ContainerColumn parentGroup,
                             @NotNull Structure wdo) {
        super(id, parentGroup, wdo);
        // The casts throw ClassCastException if an entry holds a value of another type.
        horizontalSizing = (Structure) wdo.get("sizing");
        margin = (Structure) wdo.get("margins");
        clickable = (Boolean) wdo.get("clickable");
        // A width is taken only when a sizing entry exists, and its presence is what makes
        // getClientSpec report the column as fixed rather than flex.
        if (horizontalSizing != null)
            specifiedWidth = (Integer) horizontalSizing.get("width");

        // Registration runs inside this constructor, so the parent receives the column before any
        // subclass constructor body has run.
        if (parentGroup != null)
            parentGroup.addChild(this);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Passing null clears the fixed width, turning the column back into a flex column.
     */
    public void setSpecifiedWidth(@Nullable Integer width) {
        if (width == null)
            specifiedWidth = null;
        else
            specifiedWidth = width;
    }

    public boolean isSpecifiedWidth() {
        return specifiedWidth != null;
    }

    /**
     * Falls back to 1 when sizing or weight is missing or not positive, e.g. a weight of -3 gives
     * 1.
     */
    public int getWidthWeight() {
        int result = 0;
        if (horizontalSizing != null) {
            Integer wt = (Integer) horizontalSizing.get("weight");
            if (wt != null)
                result = wt;
        }
        return Math.max(result, 1);
    }

    @SuppressWarnings("unused")
    public Boolean clickable() {
        return clickable;
    }

    /**
     * Defaults to 10 when there is no margins entry or it lacks "left".
     */
    public int getLeftMargin() {
        if (margin != null) {
            Integer l = (Integer) margin.get("left");
            return (l != null) ? l : 10;
        }
        return 10;
    }

    public int getRightMargin() {
        if (margin != null) {
            Integer r = (Integer) margin.get("right");
            return (r != null) ? r : 10;
        }
        return 10;
    }

    /**
     * Floored at 10, so a specified width of 4 yields 10.
     */
    private int getWidth() {
        int result = (specifiedWidth != null) ? specifiedWidth : 0;
        return Math.max(result, 10);
    }

    private int getWidthMin() {
        int result = 0;
        if (horizontalSizing != null) {
            Integer v = (Integer) horizontalSizing.get("minimum");
            if (v != null)
                result = v;
        }
        return Math.max(result, 10);
    }

    /**
     * Returns null when no maximum is set, which makes getClientSpec leave out "max".
     */
    @Nullable
    private Integer getWidthMax() {
        if (horizontalSizing != null)
            return (Integer) horizontalSizing.get("maximum");
        return null;
    }

    @NotNull
    public Map<String, Object> getClientSpec() {
        Map<String, Object> data = new HashMap<>();
        boolean fixed = isSpecifiedWidth();
        data.put("type", fixed ? "fixed" : "flex");
        // Sizes sent to the client include both margins, e.g. width 100 with default margins gives
        // 120.
        if (fixed)
            data.put("width", Math.max(10, getWidth() + getLeftMargin() + getRightMargin()));
        else
            data.put("weight", Math.max(1, getWidthWeight()));
        // With no minimum and default margins, this gives 10 + 10 + 10 = 30.
        data.put("min", Math.max(10, getWidthMin() + getLeftMargin() + getRightMargin()));
        Integer max = getWidthMax();
        if (max != null)
            data.put("max", Math.max(10, max + getLeftMargin() + getRightMargin()));
        Map<String, Object> margins = new HashMap<>();
        margins.put("left", getLeftMargin());
        margins.put("right", getRightMargin());
        data.put("margins", margins);
        ColumnElement parent = getParent();
        if (parent != null)
            data.put("parentId", parent.getId());
        data.put("columnId", getId());
        return data;
    }
}
