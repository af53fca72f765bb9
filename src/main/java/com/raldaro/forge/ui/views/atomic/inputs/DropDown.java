/*
 * Single-selection drop-down. The items property is stored as a shallow clone for reading back and
 * as a duplicate-free index-to-item BidiMap fed to a SingleListSelectionModel. Selection changes
 * from properties or from the client go into the model, whose propertyChanged event reaches
 * SelectedItemChangeListener. That listener repaints the index and emits itemSelected. Repaints
 * set a flag that makes the next getViewData also rebuild the option labels through textClosure.
 * suspend and resume detach and reattach the listener.
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;
import com.raldaro.forge.ui.views.atomic.SelectableItemProvider;
import com.raldaro.forge.ui.views.atomic.SingleListSelectionModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DropDown extends BaseInput implements SelectableItemProvider {
    private static final Log LOG = LogFactory.getLog(DropDown.class);
    /**
     * Keys are consecutive Integer indexes from 0. The bidirectional map lets the model look items
     * up by index or by item.
     */
    private BidiMap items = new DualHashBidiMap();
    /**
     * Holds the list as given, duplicates included. This is what a get of items returns.
     */
    private List<?> originalList = Collections.emptyList();
    private Function textClosure;
    /**
     * When set, the next getViewData rebuilds option labels and then clears this flag.
     */
    private boolean renderOptions;
    protected SingleListSelectionModel selectionModel;
    private final Listener listener = new SelectedItemChangeListener();

    public DropDown(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
        // The first type argument of the view type is the element type the selection model works
        // with.
        Type t = type.getTypeArguments().get(0).getType();
        selectionModel = new SingleListSelectionModel(t, this, true, true);
        selectionModel.addListener("propertyChanged", listener);
    }

    @Override
    public void suspend() {
        super.suspend();
        // Paired with resume, which adds the listener again, so a suspend and resume cycle keeps
        // exactly one registration.
        selectionModel.removeListener("propertyChanged", listener);
    }

    @Override
    public void resume() {
        super.resume();
        selectionModel.addListener("propertyChanged", listener);
    }

    @Override
    public Object getFirstSelectableItem() {
        // Returns index 0 when any item exists, otherwise null.
        return !items.isEmpty() ? 0 : null;
    }

    @ActionHandler
    public void setCurrentIndex(@NotNull Map<String, ?> args) {
        int index = ((Number) args.get("index")).intValue();
        // Compared by identity with Boolean.TRUE. In that case itemSelected is emitted for the
        // item at that index without changing the selection; a missing index yields null.
        if (args.get("fireItemSelectedAction") == Boolean.TRUE) {
            assert (index >= 0);
            emitEvent("itemSelected", items.get(index));
        } else {
            // Otherwise the model's selection changes, and the listener then repaints the index
            // and emits itemSelected.
            selectionModel.set("selectedIndex", index);
        }
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if ("items".equals(propertyName)) {
            return originalList;
        }
        return super.getImpl(property, propertyName, locale);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("items".equals(propertyName)) {
            // Repaints before the comparison, so option labels are rebuilt even when the list is
            // unchanged.
            repaint();
            List<?> valueList = value != null ? (List<?>) value : Collections.emptyList();
            if (!TimeAwareUtils.equalsTimeAware(originalList, valueList)) {
                originalList = DataListUtils.shallowClone(property.getValueType(), valueList);
                items = new DualHashBidiMap();
                int counter = 0;
                // Because duplicates are skipped, indexes are compacted. Example: [a, b, a, c]
                // gives 0 to a, 1 to b and 2 to c, while originalList keeps all four.
                for (Object o : valueList) {
                    if (!items.containsValue(o)) {
                        //ignore duplicates
                        items.put(counter, o);
                        counter++;
                    }
                }
                selectionModel.setData(items);
            }
        } else if ("textClosure".equals(propertyName)) {
            textClosure = (Function) value;
            repaint();
        } else if ("selectedIndex".equals(propertyName)) {
            if (value == null) {
                // A null index clears the selection through selectedItem, since a null cannot be
                // unboxed into an int index.
                selectionModel.set("selectedItem", null);
            } else {
                selectionModel.set("selectedIndex", ((Number) value).intValue());
            }
        } else if ("selectedItem".equals(propertyName)) {
            selectionModel.set("selectedItem", value);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public void repaint() {
        // A plain repaint always rebuilds the option labels.
        repaint(false);
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        Map<String, Object> viewSpec = buildClientSpec("DropDown");
        viewSpec.put("config", cellEditorMode);
        return viewSpec;
    }

    SingleListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    @Nullable
    protected Map<String, Object> getViewData() {
        Map<String, Object> data = super.getViewData();
        if (data == null) {
            data = new HashMap<String, Object>();
        }
        // The current index is sent on every repaint, including index-only repaints.
        data.put("currentIndex", selectionModel.get("selectedIndex"));
        if (renderOptions) {
            renderOptions = false;
            List<Object> options = new ArrayList<Object>(items.size());
            for (int i = 0; i < items.size(); i++) {
                // Without a textClosure every option label is an empty string.
                String option = "";
                if (textClosure != null) {
                    // The int i is boxed to an Integer, matching the keys put in setImpl.
                    Object item = items.get(i);
                    try {
                        option = (String) textClosure.invoke(item);
                    } catch (InvocationException e) {
                        // A failing closure marks only that option as "error" and logs it; the
                        // remaining options are still rendered.
                        option = "error";
                        LOG.warn("Error evaluating renderer", e);
                    }
                }
                options.add(option);
            }
            data.put("options", options);
        }
        return data;
    }

    private void repaint(boolean indexOnly) {
        // An index-only repaint leaves renderOptions unchanged, so only currentIndex is refreshed
        // unless a full repaint is already pending.
        if (!indexOnly) {
            renderOptions = true;
        }
        super.repaint();
    }

    private class SelectedItemChangeListener implements Listener {
        @Override
        public void handleEvent(@NotNull String eventName, Object... arguments) {
            // In cell-editor mode no repaint is requested on selection change, but itemSelected is
            // still emitted with the model's first event argument.
            if (!cellEditorMode) {
                repaint(true);
            }
            emitEvent("itemSelected", arguments[0]);
        }
    }

}
