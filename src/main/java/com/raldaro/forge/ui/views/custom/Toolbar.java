/*
 * Lays out a horizontal toolbar from an "items" list of typed item structures: fixed or stretched
 * spacers, a shared separator, buttons for single actions or lists of actions, and references to
 * existing child views. Setting items or a forwarded property queues a grouped change, and
 * processChanges then clears the previous buttons' wiring and rebuilds the layout children.
 * Buttons are reused across rebuilds through buttonCache, keyed by Association. Each button gets a
 * fresh AssociationInstance whose propertyChanged events reach it through the shared listener.
 * childrenUpdated makes getViewData send the full children and layout spec once per rebuild.
 */
package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildRef;
import com.raldaro.forge.ui.core.module.viewdefinitions.Layout;
import com.raldaro.forge.ui.core.module.viewdefinitions.LayoutChild;
import com.raldaro.forge.ui.core.module.viewdefinitions.Separator;
import com.raldaro.forge.ui.core.module.viewdefinitions.Spacer;
import com.raldaro.forge.ui.views.associations.AssociationInstance;
import com.raldaro.forge.ui.views.atomic.ToolbarButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generalized toolbar component consisting of actions and various types of config.
 */

public class Toolbar extends BaseCustomView {

    /** The type of action items of which the Toolbar is composed */
    public static final Type ACTION_TYPE = NamespaceLoader.getType("Action");
    /** The Style for toolbar layout/display as specified by <code>ToolbarStyle</code> */
    public static final Type STYLE_TYPE = NamespaceLoader.getType("ToolbarStyle");

    /**
     * Only used for the empty row layout that the constructor installs before the first rebuild.
     */
    private static final Type ROW_TYPE       = NamespaceLoader.getType("RowLayout");
    public static final Type BOX_ALIGNMENT = NamespaceLoader.getType("BoxAlignment");
    public static final Type BOX_LAYOUT_CONSTRAINT = NamespaceLoader.getType("BoxLayoutConstraint");

    /**
     * NORMAL_STYLE replaces a null style in setStyle, and both style structures pick the
     * constraint each button gets in buildActionChild.
     */
    public static final Structure NORMAL_STYLE  = (Structure) STYLE_TYPE.get("NORMAL");
    public static final Structure COMPACT_STYLE = (Structure) STYLE_TYPE.get("COMPACT");

    private static final KeyedObject STRETCH_ALIGN = (KeyedObject) BOX_ALIGNMENT.get("STRETCH");
    private static final KeyedObject MIDDLE_ALIGN = (KeyedObject) BOX_ALIGNMENT.get("MIDDLE");

    /**
     * Element type of the lists that processChanges stores as the layout's "children".
     */
    private static final Type LAYOUT_CHILD_LIST = StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(NamespaceLoader.getType("LayoutChild"))});

    // Constraints for layout modes
    public static final Writable NORMAL_MODE;
    public static final Writable COMPACT_MODE;
    public static final Writable ACTIVITIES_MODE;

    static {
        // A button uses NORMAL_MODE under NORMAL_STYLE, COMPACT_MODE under COMPACT_STYLE, and
        // ACTIVITIES_MODE under any other style; each constraint object is shared by every button
        // laid out with it.
        Writable normal = new SimpleWritable(BOX_LAYOUT_CONSTRAINT);
        normal.set("alignment", MIDDLE_ALIGN);
        normal.set("fixedHeight", 16);
        normal.set("minimumWidth", 16);
        NORMAL_MODE = normal;

        Writable compact = new SimpleWritable(BOX_LAYOUT_CONSTRAINT);
        compact.set("alignment", MIDDLE_ALIGN);
        compact.set("fixedHeight", 8);
        compact.set("minimumWidth", 6);
        COMPACT_MODE = compact;

        Writable activities = new SimpleWritable(BOX_LAYOUT_CONSTRAINT);
        activities.set("alignment", MIDDLE_ALIGN);
        activities.set("fixedHeight", 16);
        activities.set("minimumWidth", 30);
        ACTIVITIES_MODE = activities;
    }

    private static final Log LOG = LogFactory.getLog(Toolbar.class);

    /**
     * Holds the same list reference passed to setItems, and processChanges reads it on every
     * rebuild.
     */
    private List<Writable> items;
    private Structure style;
    /**
     * Every AssociationInstance created by wireButtonView since the last clearDynamicChildren;
     * suspend and resume walk this list.
     */
    private final List<AssociationInstance> allActions = new ArrayList<AssociationInstance>();
    /**
     * Maps a property name declared by any action association to the instances declaring it, so
     * setImpl can forward the toolbar's value for that name to each of them.
     */
    private final Map<String, List<AssociationInstance>> propertyTargets = new HashMap<String, List<AssociationInstance>>();
    protected final PropertyChangeListener listener = new PropertyChangeListener();
    /**
     * Counter for generated button ids; it only grows, so ids of dropped buttons are never handed
     * out again.
     */
    private int childIndex;
    /**
     * Set by each rebuild and cleared by getViewData, so children and layout are sent once per
     * rebuild and otherwise an empty map is returned.
     */
    private boolean childrenUpdated;
    /**
     * Buttons from the last rebuild keyed by their association; replaced wholesale at the end of
     * processChanges, so buttons for actions no longer listed fall out of it.
     */
    private Map<Association, ToolbarButton> buttonCache = new HashMap<Association, ToolbarButton>();

    /**
     * Translates the toolbar layout into the general layout client spec.
     */
    protected final ClientSpecVisitor clientSpecVisitor = new ClientSpecVisitor();

    private static Writable boxConstraint = new SimpleWritable(BOX_LAYOUT_CONSTRAINT);
    /**
     * One separator instance with stretch alignment, added for every SeparatorToolbarItem.
     */
    private static LayoutChild separator;

    static {
        boxConstraint.set("alignment", STRETCH_ALIGN);
        separator = new Separator(
                (KeyedObject) NamespaceLoader.getType("SeparatorStyle").get("LIGHT_BORDER"),
                boxConstraint);
    }

    public Toolbar(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super("Toolbar", type, id, container);
        // Starting button ids after the existing children keeps generated ids apart from ids
        // already present, e.g. with 2 children the first button id is "2".
        this.childIndex = children.size();
        this.layout = new Layout(ROW_TYPE, Collections.<LayoutChild>emptyList());
        addGroupedChange();
        initialize();
    }

    /**
     * items and style are handled here; any other property goes to the superclass and, if some
     * action declares a property of the same name, is copied to every such instance, after which a
     * grouped change is queued.
     */
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("items".equals(propertyName)) {
            setItems((List<?>) value);
        } else if ("style".equals(propertyName)) {
            setStyle((Structure) value);
        } else {
            super.setImpl(property, propertyName, value);
            List<AssociationInstance> targets = propertyTargets.get(propertyName);
            if (targets != null) {
                for (AssociationInstance ai : targets) {
                    ai.set(propertyName, value);
                }
                addGroupedChange();
            }
        }
    }

    public void setItems(@Nullable List<?> items) {
        // Null to null counts as unchanged, null to a list as changed, and two lists are compared
        // with List.equals, so an equal new list triggers no rebuild.
        boolean changed = this.items == null ? items != null : !this.items.equals(items);
        if (changed) {
            //noinspection unchecked
            List<Writable> tmpItems = (List<Writable>) items;
            this.items = tmpItems;
            repaint();
            addGroupedChange();
        }
    }

    /**
     * Queues no change; the new style reaches buttons only when buildActionChild runs on the next
     * rebuild.
     */
    public void setStyle(@Nullable Structure style) {
        this.style = style == null ? NORMAL_STYLE : style;
    }

    public void suspend() {
        // Action instances are suspended and unhooked so their property changes stop reaching
        // buttons; resume does the reverse before resuming the superclass.
        super.suspend();
        for (AssociationInstance ai : allActions) {
            ai.suspend();
            ai.removeListener("propertyChanged", listener);
        }
    }

    public void resume() {
        for (AssociationInstance ai : allActions) {
            ai.resume();
            ai.addListener("propertyChanged", listener);
        }
        super.resume();
    }

    @Override
    protected void putAdditionalConfig(@NotNull Map<String,Object> config) {
        // The style's "value" field, defaulting to "NORMAL", is sent lower-cased, e.g. "COMPACT"
        // becomes "compact".
        String styleName = (String) style.get("value");
        if (styleName == null) {
            styleName = "NORMAL";
        }
        config.put("style", styleName.toLowerCase());
    }

    /**
     * Clear out the dynamic list of children/actions based on the current items setting
     * Note that the static children not associated with items will remain untouched
     */
    private void clearDynamicChildren() {
        // Cached buttons are suspended and removed from children by id, but buttonCache itself is
        // kept so the next rebuild can find and resume them.
        Collection<ToolbarButton> buttons = buttonCache.values();
        suspendAll(buttons);
        for (View child : buttons) {
            children.remove(child.getId());
        }
        propertyTargets.clear();
        // Instances are always discarded, even for buttons that will be reused; wireButtonView
        // creates new ones.
        for (AssociationInstance ai : allActions) {
            ai.suspend();
            ai.removeListener("propertyChanged", listener);
        }
        allActions.clear();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    protected Object getViewData() {
        Map<String, Object> config = new HashMap<String, Object>();
        if (this.childrenUpdated) {
            this.childrenUpdated = false;

            List<Object> childSpecs = new ArrayList<Object>();
            // children includes both the static children and the current buttons, all repainted
            // and sent in full.
            for (View child : children.values()) {
                // We must ensure that the children are updated when the layout is changed.
                child.repaint();
                childSpecs.add(child.getClientSpec());
            }

            // Send the entire children segment of the clientSpec
            config.put("children", childSpecs);
            // Send the entire layout, even if only the 'children' have changed. Simpler that way...
            if (layout != null) {
                config.put("layout", layout.accept(clientSpecVisitor));
            }
        }
        return config;
    }


    public void processChanges() {
        super.processChanges();

        // Runs before the empty check, so clearing items also removes all buttons and action
        // wiring.
        clearDynamicChildren();
        // With null or empty items, earlier buttons are removed and the layout is left empty.
        if (CollectionUtils.isEmpty(items)) {
            layout.set("children", new ArrayDataList(LAYOUT_CHILD_LIST));
            this.childrenUpdated = true;
            // An empty cache means buttons for actions listed again later are built from scratch.
            this.buttonCache = new HashMap<Association, ToolbarButton>();
            return;
        }

        List<LayoutChild> layoutElements = new ArrayDataList(LAYOUT_CHILD_LIST);

        // Filled as buttons are built, while buildActionChild still looks up the previous
        // buttonCache until the swap at the end.
        Map<Association, ToolbarButton> cache = new HashMap<Association, ToolbarButton>();

        for (Writable item : items) {
            String itemType = item.getType().getName();
            // A spacer with a "size" gets that fixed width, e.g. size 10 gives fixedWidth 10;
            // without one it stretches with "weight", or weight 1 when that is null too.
            if ("SpacerToolbarItem".equals(itemType)) {
                Integer size = (Integer) item.get("size");
                Writable constraint = new SimpleWritable(BOX_LAYOUT_CONSTRAINT);
                constraint.set("alignment", STRETCH_ALIGN);
                if (size == null) {
                    // Stretched spacer
                    Integer weight = (Integer) item.get("weight");
                    constraint.set("weight", weight == null ? 1 : weight);
                } else {
                    // Fixed spacer
                    constraint.set("fixedWidth", size);
                }
                layoutElements.add(new Spacer(constraint));
            } else if ("SeparatorToolbarItem".equals(itemType)) {
                layoutElements.add(separator);
            } else if ("ActionToolbarItem".equals(itemType)) {
                // For a single action
                Association action = (Association) item.get("action");
                buildActionChild(cache, action, layoutElements);
            } else if ("ChildToolbarItem".equals(itemType)) {
                // Refers to an existing child by name; an item without a name or naming an unknown
                // child adds nothing.
                String childName = (String) item.get("name");
                if (childName == null) {
                    continue;
                }
                View view = children.get(childName);
                if (view != null) {
                    Writable constraint = new SimpleWritable(BOX_LAYOUT_CONSTRAINT);
                    constraint.set("alignment", MIDDLE_ALIGN);
                    Integer weight = (Integer) item.get("weight");
                    // "minimum" is copied only when a weight is given and may itself be null.
                    if (weight != null) {
                        constraint.set("weight", weight);
                        constraint.set("minimumWidth", item.get("minimum"));
                    }
                    layoutElements.add(new ChildRef(childName, null, constraint));
                }
            } else if ("ListToolbarItem".equals(itemType)) {
                // For a list of actions
                List<Association> actions = (List<Association>) item.get("actions");
                // A null or empty action list adds nothing.
                if (CollectionUtils.isEmpty(actions)) {
                    continue;
                } else {
                    assert (actions != null) : "Null is already tested.";
                }
                for (Association action : actions) {
                    buildActionChild(cache, action, layoutElements);
                }
            }
        }
        // Needed for the conversion to a clientSpec
        layout.set("children", layoutElements);
        this.childrenUpdated = true;
        // Swapping in the new cache drops buttons whose association was not listed in this
        // rebuild.
        this.buttonCache = cache;

    }

    /**
     * Adds toolbar elements to the toolbar layout
     */
    private void buildActionChild(@NotNull Map<Association, ToolbarButton> cache, @Nullable Association assn, @NotNull List<LayoutChild> layoutChildren) {
        // A null action adds neither a button nor a layout child.
        if (assn == null) {
            return;
        }

        // Reuse the button built for this action last time, if any
        ToolbarButton view = buttonCache.get(assn);

        String childID;
        if (view == null) {
            // Create a Button
            childID =  String.valueOf(childIndex++);
            view = new ToolbarButton(childID, this);
        } else {
            childID = view.getId();
            // A reused button was suspended by clearDynamicChildren, so it is resumed before its
            // properties are set again.
            view.resume();
        }

        // Set-up Bean properties
        view.setStyle((String) style.get("value"));
        
        Locale locale = ContextManager.getContext().getLocale();
        view.setLabel(assn.get("label", locale));
        view.setDescription(assn.get("hint", locale));
        // selectable is read only when the association's type declares it, so other types leave
        // the button's current setting alone.
        if (assn.getType().getProperty("selectable") != null) {
            view.setSelectable((Boolean) assn.get("selectable"));
        }
        view.setIcon((Icon) assn.get("icon", locale));

        wireButtonView(view, assn);

        // Register the button as a child of the toolbar
        children.put(childID, view);
        cache.put(assn, view);

        // Instantiate a layout-child for the button
        ChildRef childRef = new ChildRef(childID);
        // Style equality picks the constraint, e.g. COMPACT_STYLE gives fixedHeight 8 and
        // minimumWidth 6.
        childRef.set("constraint", NORMAL_STYLE.equals(style) ? NORMAL_MODE : COMPACT_STYLE.equals(style) ? COMPACT_MODE : ACTIVITIES_MODE);
        layoutChildren.add(childRef);
    }

    private void wireButtonView(@NotNull ToolbarButton view, @NotNull Association assn) {
        // Compile problems go to this class's log; an invalid association still gets its button
        // and layout child, but no action instance or forwarding.
        assn.compile(LOG);

        if (assn.isValid()) {
            AssociationInstance ai = new AssociationInstance(assn);
            ai.set("target", view);
            ai.addListener("propertyChanged", listener);
            allActions.add(ai);

            // Link the button to its action instance
            view.setAction(ai);

            ai.initialize();

            // Each declared property registers this instance under its name; if the toolbar's own
            // type declares the same name, the instance is seeded with the toolbar's current value
            // so later forwarding in setImpl keeps them equal.
            for (Property p : assn.getDeclaredProperties()) {
                String pName = p.getName();
                if (!propertyTargets.containsKey(pName)) {
                    List<AssociationInstance> targets = new ArrayList<AssociationInstance>();
                    propertyTargets.put(pName, targets);
                }

                if (this.type.getProperty(pName) != null) {
                    ai.set(pName, get(pName));
                }

                List<AssociationInstance> buttons = propertyTargets.get(pName);
                buttons.add(ai);
            }
        }
    }


    /**
     * One instance per toolbar is shared by all its action instances; arguments arrive as new
     * value, property name, then the AssociationInstance that changed.
     */
    protected static class PropertyChangeListener implements Listener {

        public void handleEvent(@NotNull String eventName, final Object ...arguments) {
            String pName = (String) arguments[1];

            assert pName != null;

            // Changes to properties not declared on the Action type are not passed to buttons.
            if (ACTION_TYPE.getProperty(pName) == null) {
                return;
            }

            AssociationInstance action = (AssociationInstance) arguments[2];
            assert (action != null) : "Invalid SetProperty method with no object";

            ToolbarButton v = (ToolbarButton) action.get("target");
            assert (v != null) : "The target should not be null";

            // These three only trigger a repaint of the button; any other Action property is
            // copied onto the button.
            if ("disabled".equals(pName) || "visible".equals(pName) || "pressed".equals(pName)) {
                // Enable/disable toolbar, buttons and icons changes via updating
                v.repaint();
            } else {
                v.set(pName, arguments[0]);
            }
        }

    }

}
