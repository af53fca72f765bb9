package com.raldaro.wcf.components.diagram;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An edge of a diagram: its data object, whose "from" and "to" ends name the nodes it joins.
 */
public class Edge {
    private final String id;
    private final WritableDataObject data;
    private final Node from;
    private final Node to;

    public Edge(@NotNull String id, @NotNull WritableDataObject data, @NotNull Node from, @NotNull Node to) {
        this.id = id;
        this.data = data;
        this.from = from;
        this.to = to;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public WritableDataObject getData() {
        return data;
    }

    @NotNull
    public Node getFrom() {
        return from;
    }

    @NotNull
    public Node getTo() {
        return to;
    }

    /** The end object ("from" or "to") of the edge's data. */
    @Nullable
    public DataObject getEnd(@NotNull String end, @Nullable SpecificTimeRange timeRange) {
        return data.get(end, timeRange);
    }

    /**
     * Writes the edge as a JSON object: its id, the ids of its nodes and its label; in the
     * diagram's script (inScript) also whether it is selected.
     */
    public void renderData(@NotNull ComponentContext componentContext, @NotNull Appendable out,
                           @Nullable SpecificTimeRange timeRange, boolean selected, boolean inScript) throws IOException {
        String label = data.getLabel(componentContext.getLocale(), timeRange);
        out.append("{\"id\":\"").append(id)
           .append("\", \"from\":\"").append(from.getId())
           .append("\", \"to\":\"").append(to.getId())
           .append("\", \"label\":\"").append(StringEscapeUtils.escapeJavaScript(label == null ? "" : label)).append('"');
        if (inScript) {
            out.append(", \"selected\":").append(String.valueOf(selected));
        }
        out.append('}');
    }
}
