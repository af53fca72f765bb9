/*
 * Renders a row of toolbar items for the client, typed as buttons, drop-downs, menus, labels,
 * springs or struts, and routes click and select actions back to the items' closures. Pending work
 * is tracked in the changes set. Setting the style or the items marks a whole part, while a
 * property change on one item records its index in updatedItems and marks ITEM_DATA. getViewData
 * consumes these marks, so each call sends only what changed: the style, the whole item list, or
 * just the rebuilt entries of the updated items. A listener is kept on every current item and is
 * moved across when the items list is replaced.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.views.functions.RenderFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Toolbar extends BaseAtomicView {
    /**
     * STYLE and ITEMS ask for the style or the full item list to be resent; ITEM_DATA asks only
     * for the items whose indices are in updatedItems.
     */
    @SuppressWarnings("unused")
   private static enum Change {
        STYLE,
        ITEMS,
        ITEM_DATA
    }

    /**
     * Each icon is rendered once per state in this order, so the client gets four images per icon,
     * in this position order.
     */
    private static final String[] STATES = {"NORMAL", "DISABLED", "PRESSED", "OVER"};

    private static final Log LOG = LogFactory.getLog(Toolbar.class);
    private static final Type STYLE_TYPE =
            (Type) NameRegistry.getObject("forge.ui.views.toolbar.ToolbarStyle");
    private static final Structure NORMAL = (Structure) STYLE_TYPE.get("NORMAL");
    private static final Structure COMPACT = (Structure) STYLE_TYPE.get("COMPACT");
    private static final Structure ACTIONS = (Structure) STYLE_TYPE.get("ACTIONS");


    /**
     * A null style value is stored as NORMAL, so style is never null when getViewData reads its
     * value.
     */
    private Structure style = NORMAL;
    private List<BaseWritable> items;

    private final ChangeListener listener = new ChangeListener();
    /**
     * Holds the indices of items changed since the last getViewData. An item that changes twice
     * appears twice, and the list is emptied on each getViewData.
     */
    private final List<Integer> updatedItems = new ArrayList<Integer>();
    private final EnumSet<Change> changes = EnumSet
            .noneOf(Change.class);

    public Toolbar(@NotNull final Type type, @NotNull final String id, @NotNull final Container container) {
        super(type, id, container);
    }

    /**
     * The index picks a top-level item. For a MenuItem that comes with menuItemIndex, the chosen
     * entry's onClick replaces the item's own, and if that entry has none, nothing runs. The
     * handler always receives the top-level item as its argument.
     */
    @ActionHandler
    public void click(@NotNull final Map<String, Number> args) {
        int index = args.get("index").intValue();

        // items must be set and the index must be in range, or the lookup throws.
        BaseWritable item = items.get(index);

        final String typeName = item.getType().getName();
        Function f = (Function) item.get("onClick");

        if ("MenuItem".equals(typeName)) {
            Number idArg = args.get("menuItemIndex");
            if (idArg != null) {
                int itemIndex = idArg.intValue();
                //noinspection unchecked
                List<BaseWritable> menuItems = (List<BaseWritable>) item.get("items");

                assert menuItems != null : "The items shouldn't be null";
                f = (Function) menuItems.get(itemIndex).get("onClick");
            }
        }

        if (f != null) {
            try {
                f.invoke(new Object[]{item});
            } catch (InvocationException e) {
                LOG.warn("Error in click handler for button: " + index, e);
            }
        }
    }

    /**
     * current is a position in the drop-down's items list. buildItemData renders exactly one text
     * per entry, even when rendering fails, so these positions match what the client shows.
     */
    @ActionHandler
    public void select(@NotNull final Map<String, Number> args) {
        int index = args.get("index").intValue();
        int current = args.get("current").intValue();

        BaseWritable item = items.get(index);

        List<?> dropDownItems = (List<?>) item.get("items");
        assert dropDownItems != null : "The items shouldn't be null";
        Object currentItem = dropDownItems.get(current);
        // The selection is stored on the item before onSelect runs, so the handler sees the item
        // already updated and receives the chosen entry itself.
        item.set("selectedItem", currentItem);

        Function f = (Function) item.get("onSelect");
        if (f != null) {
            try {
                f.invoke(new Object[]{currentItem});
            } catch (InvocationException e) {
                LOG.warn("Error in onSelect handler for button: " + index, e);
            }
        }

    }

    /**
     * The public repaint replaces any pending marks with STYLE and ITEMS. This also covers item
     * updates, because the ITEMS branch drops ITEM_DATA.
     */
    @Override
    public void repaint() {
        changes.clear();
        changes.addAll(EnumSet.of(Change.STYLE, Change.ITEMS));
        super.repaint();
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("Toolbar2");
    }

    @Override
    @Nullable
    protected Object getViewData() {
        Map<String, Object> data = new HashMap<String, Object>();

        // remove reports whether the mark was present, so each part is sent once and its mark is
        // cleared in the same step.
        if (changes.remove(Change.STYLE)) {
            String value = (String) style.get("value");
            assert value != null : "The value shouldn't be null";
            // The style's value is sent in lower case, for example a value COMPACT is sent as
            // compact.
            data.put("style", value.toLowerCase());
        }
        if (changes.remove(Change.ITEMS)) {
            // A full item list already holds every updated item, so any pending ITEM_DATA mark is
            // dropped with it.
            changes.remove(Change.ITEM_DATA);

            List<Object> itemData;
            if (items == null) {
                itemData = Collections.emptyList();
            } else {
                itemData = new ArrayList<Object>(items.size());

                for (BaseWritable item : items) {
                    itemData.add(buildItemData(item));
                }
            }

            data.put("items", itemData);
        } else if (changes.remove(Change.ITEM_DATA)) {

            List<Object> itemData = new ArrayList<Object>(updatedItems.size());

            // Each update carries the item's index so the client can replace only that entry. An
            // index listed twice is rebuilt and sent twice.
            for (Integer index : updatedItems) {
                Map<String, Object> updateData = new HashMap<String, Object>();
                updateData.put("index", index);
                updateData.put("item", buildItemData(items.get(index)));

                itemData.add(updateData);

            }
            data.put("updatedItems", itemData);
        }
        // Cleared on every call, whichever branch ran, so indices never carry over into a later
        // update.
        updatedItems.clear();

        return data;
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName,
                             @Nullable final Locale locale) {
        if ("style".equals(propertyName)) {
            return style;
        } else if ("items".equals(propertyName)) {
            return items;
        } else {
            return super.getImpl(property, propertyName, locale);
        }
    }

    /**
     * Replacing items detaches the listener from each old item before attaching it to each new
     * one. After that, changes on removed items no longer mark updates, and a null list leaves no
     * listeners attached.
     */
    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName,
                           @Nullable final Object value) {
        if ("style".equals(propertyName)) {
            style = value == null ? NORMAL : (Structure) value;
            repaint(Change.STYLE);
        } else if ("items".equals(propertyName)) {
            if (items != null) {
                for (BaseWritable item : items) {
                    item.removeListener("propertyChanged", listener);
                }
            }
            //noinspection unchecked
            List<BaseWritable> tmp = (List<BaseWritable>) value;
            this.items = tmp;
            if (items != null) {
                for (BaseWritable item : items) {
                    item.addListener("propertyChanged", listener);
                }
            }
            repaint(Change.ITEMS);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    /**
     * Every entry carries its type name, and the other keys depend on the type. A type not handled
     * here gets only its name.
     */
    @NotNull
    private Object buildItemData(@NotNull final BaseWritable item) {
        final String typeName = item.getType().getName();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", typeName);
        if ("ButtonItem".equals(typeName)) {
            renderButtonItem(item, data);
        } else if ("DropDownItem".equals(typeName)) {
            @SuppressWarnings("unchecked")
            final List<?> dropDownItems = (List<?>) item.get("items");
            assert dropDownItems != null : "The items shouldn't be null";

            final Object current = item.get("selectedItem");

            final Function textClosure = (Function) item.get("textClosure");

            assert textClosure != null : "The text closure shouldn't be null";

            // When the selected item is not found, the first entry is reported as current. An
            // entry whose text closure fails is rendered as empty text, so positions keep matching
            // the indices used in select.
            int currentIndex = 0;
            List<Object> renderedItems = new ArrayList<Object>(dropDownItems.size());

            // For entries A, B and C with B selected, the client gets three texts and current 1.
            // If no entry equals the selection, current stays 0.
            for (int i = 0; i < dropDownItems.size(); i++) {
                Object dropDownItem = dropDownItems.get(i);
                try {
                    renderedItems.add(textClosure.invoke(new Object[]{dropDownItem}));
                    if (dropDownItem.equals(current)) {
                        currentIndex = i;
                    }
                } catch (InvocationException e) {
                    LOG.warn("Error rendering drop down item", e);
                    renderedItems.add("");
                }
            }

            data.put("items", renderedItems);
            data.put("current", currentIndex);

            // Only the Boolean.TRUE instance marks the drop-down disabled; null or any other value
            // leaves it enabled.
            if (Boolean.TRUE == item.get("disabled")) {
                data.put("disabled", Boolean.TRUE);
            }

        } else if ("MenuItem".equals(typeName)) {
            boolean disabled = renderButtonItem(item, data);
            if (!disabled) { // a disabled menu item gets no menu entries
                //noinspection unchecked
                List<BaseWritable> menuItems = (List<BaseWritable>) item.get("items");

                // A menu without an items list is sent as disabled even when its button part is
                // enabled.
                if (menuItems == null) {
                    data.put("disabled", Boolean.TRUE);
                } else {
                    List<Object> renderedItems = new ArrayList<Object>();

                    for (BaseWritable menuItem : menuItems) {
                        // A null menu entry still gets an empty map, so positions keep matching
                        // the menuItemIndex used in click.
                        Map<String, Object> clientSpec = new HashDataMap(StandardType.STRING_OBJECT_MAP);
                        if (menuItem != null) {
                            //noinspection unchecked
                            Map<String, Object> tmp = (Map<String, Object>) menuItem.get("specs");
                            if (tmp != null) {
                                clientSpec.putAll(tmp);
                            }
                        }
                        renderedItems.add(clientSpec);
                    }
                    data.put("menuItems", renderedItems);

                }
            }
        } else if ("LabelItem".equals(typeName)) {
            data.put("content", item.get("content"));
        } else if ("SpringItem".equals(typeName)) {
            data.put("weight", item.get("weight"));
        } else if ("StrutItem".equals(typeName)) {
            data.put("size", item.get("size"));
        }
        return data;
    }

    /**
     * @param item the button item with icon, label, tooltip, disabled and pressed state.
     * @param data the data map which will be pushed to client with icons, label, tooltip and state.
     * @return whether the item is disabled.
     */
    private boolean renderButtonItem(@NotNull final BaseWritable item, @NotNull final Map<String, Object> data) {

        Icon icon = (Icon) item.get("icon");
        String label = (String) item.get("label");
        String tooltip = (String) item.get("tooltip");
        boolean disabled = item.get("disabled") == Boolean.TRUE;
        boolean pressed = item.get("pressed") == Boolean.TRUE;
        if (icon != null) {
            // The icon size depends on the style: 16 for NORMAL or any other style, 8 for COMPACT
            // and 10 for ACTIONS.
            int size = 16;
            if (COMPACT.equals(style)) {
                size = 8;

            } else if (ACTIONS.equals(style)) {
                size = 10;
            }

            data.put("size", size);
            data.put("icons", getRenderedIcons(icon, size));
        }
        if (label != null) {
            data.put("label", label);
        }
        if (tooltip != null) {
            data.put("tooltip", tooltip);
        }
        if (disabled) {
            data.put("disabled", Boolean.TRUE);
        }
        if (pressed) {
            data.put("pressed", Boolean.TRUE);
        }
        return disabled;
    }

    /**
     * Adds one mark without clearing the others, unlike the public repaint, so a style change and
     * an item update pending together are both sent.
     */
    private void repaint(@NotNull final Change change) {
        changes.add(change);
        super.repaint();
    }

    private static List<Object> getRenderedIcons(@NotNull final Icon icon, @NotNull final Integer size) {
        List<Object> icons = new ArrayList<Object>();
        for (String state : STATES) {
            icons.add(RenderFunctions.renderIcon(icon, size, state));
        }

        return icons;
    }

    /**
     * Reads the changed item from the third event argument and records its position in items. It
     * then marks ITEM_DATA so the next getViewData sends just that entry.
     */
    private final class ChangeListener implements Listener {
        @Override
        public void handleEvent(@NotNull final String eventName, final Object... arguments) {
            updatedItems.add(items.indexOf(arguments[2]));
            repaint(Change.ITEM_DATA);

        }

    }

}
