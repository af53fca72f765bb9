/*
 * Builds a widget column whose cells are views: createChild runs the structure's "cellViewSetup"
 * function for each cell and keeps the resulting view under its child id. Suspend, resume and
 * repaint calls are passed on to all kept views. clearChildren suspends the views before dropping
 * them, and getCellData repaints a cell's view before reading its client spec.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"RefusedBequest"})
public class PlainTableColumn extends BasePlainLeafColumn {

    /** Logger. */
    private static final Log LOG = LogFactory.getLog(PlainTableColumn.class);

    // Views are keyed by child id; an id created twice keeps only the later view.
    private final Map<String, View> children = new HashMap<String, View>();

    public PlainTableColumn(@NotNull final String id, @Nullable ContainerColumn parentGroup, @NotNull final Structure wdo) {
        super(id, parentGroup, wdo);
    }

    @Override
    public boolean hasHeader() {
        return wdo.get("header") != null;
    }

    @Override
    public View getChild(@NotNull final String childId) {
        return children.get(childId);
    }

    @Override
    public void repaintAll() {
        for (final View view : children.values()) {
            view.repaintAll();
        }
    }

    @Override
    public void resumeAll() {
        for (final View view : children.values()) {
            view.resume();
        }
    }

    @Override
    public void suspendAll() {
        for (final View view : children.values()) {
            view.suspend();
        }
    }

    @Override
    public void clearChildren() {
        // Every kept view is suspended before the map drops its references to them.
        suspendAll();
        children.clear();
    }

    @NotNull
    @Override
    public Map<String, Object> getCellData(@NotNull final String childId) {
        final View view = children.get(childId);
        // An unknown id, including one whose setup failed, yields an empty map instead of null.
        if (view != null) {
            view.repaintAll();
            return (Map<String, Object>) view.getClientSpec();
        }
        return new HashMap<String, Object>();
    }

    @Override
    public void createChild(@NotNull final Container table, @NotNull final String childId, @NotNull final Object row) {
        final Function setup = (Function) wdo.get("cellViewSetup");
        // Without a "cellViewSetup" entry no view is made; if the function throws, a warning is
        // logged and the cell gets no view.
        if (setup != null) {
            try {
                final View view = (View) setup.invoke(table, childId, row);
                children.put(childId, view);
            } catch (final InvocationException e) {
                LOG.warn("Error evaluating 'cellViewSetup' for cell: " + childId, e);
            }
        }
    }

    @NotNull
    @Override
    public Map<String, Object> getClientSpec() {
        final Map<String, Object> data = super.getClientSpec();
        // Tags the spec so the client renders this column as a widget column.
        data.put("columnType", "WidgetColumn");
        return data;
    }
}
