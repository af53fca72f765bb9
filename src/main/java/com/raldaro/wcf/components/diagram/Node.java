package com.raldaro.wcf.components.diagram;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.portal.Component;

import java.awt.Color;
import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a diagram: its data object, where it stands (the object's "x" and "y"), its shape
 * and its colour (the view's "nodeColor" expression, with the node's object as "object").
 */
public class Node {
    private static final Log LOG = LogFactory.getLog(Node.class);

    private final String id;
    private final AjaxDiagram diagram;
    private final WritableDataObject data;

    public Node(@NotNull String id, @NotNull AjaxDiagram diagram, @NotNull WritableDataObject data) {
        this.id = id;
        this.diagram = diagram;
        this.data = data;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public WritableDataObject getData() {
        return data;
    }

    public int getX() {
        return getCoordinate("x");
    }

    public int getY() {
        return getCoordinate("y");
    }

    public void setX(int x) {
        data.set("x", Integer.valueOf(x));
    }

    public void setY(int y) {
        data.set("y", Integer.valueOf(y));
    }

    private int getCoordinate(String name) {
        Object value = data.get(name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** The object's "shape", a rectangle by default. */
    @NotNull
    public String getShape() {
        Object shape = data.getType().findProperty("shape") != null ? data.get("shape") : null;
        return shape != null ? shape.toString() : "rectangle";
    }

    @Nullable
    public Color getColor(@NotNull ComponentContext componentContext) {
        RuntimeValue rv = (RuntimeValue) diagram.getConfiguration().get("nodeColor");
        if (rv == null) {
            return null;
        }
        try {
            componentContext.getContext().put("object", data);
            Object value = rv.getValue(componentContext);
            return value instanceof Color ? (Color) value : ColorUtils.toColor(value);
        } catch (RuntimeValueException e) {
            LOG.warn("Error evaluating nodeColor", e);
            return null;
        }
    }

    /** The component that renders the node's content, if it has its own; null otherwise. */
    @Nullable
    public Component getDelegate() {
        return null;
    }

    /** The client id of the node's own component, null when it has none. */
    @Nullable
    public String getGuid() {
        return null;
    }

    /** Writes the node's content: the label of its object. */
    public void render(@NotNull RenderContext renderContext, @NotNull I18n i18n) throws IOException {
        String label = data.getLabel(renderContext.getLocale(), TimeRangeUtils.getSpecificTimeRange(renderContext));
        renderContext.getOut().append(StringEscapeUtils.escapeHtml(label == null ? "" : label));
    }
}
