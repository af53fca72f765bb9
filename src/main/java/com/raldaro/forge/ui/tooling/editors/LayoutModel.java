/*
 * Turns user actions in the view editor's layout tree into undoable edits of the custom view held
 * in the editor model under "copy", and exposes that view as the one-element "root" list of the
 * tree. Selection lives in a "selectionModel" property that must be set before any selection-based
 * call. Most public operations read a copy of the selected path, gather UndoableChange objects,
 * record them in the shared UndoManager as one UndoableBatchChange, then write an adjusted path
 * back. The guid searches build paths from the leaf upward, so callers append the root layout and
 * the view and reverse the list to get the view-first order used everywhere. Removing or renaming
 * children also updates listener definitions and ChildSpecs in the ViewInfoModel.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerListenerDefinition;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildRef;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.Layout;
import com.raldaro.forge.ui.core.module.viewdefinitions.LayoutChild;
import com.raldaro.forge.ui.core.module.viewdefinitions.Separator;
import com.raldaro.forge.ui.core.module.viewdefinitions.Spacer;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoManager;
import com.raldaro.forge.ui.tooling.undo.UndoableBatchChange;
import com.raldaro.forge.ui.tooling.undo.UndoableChange;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A treetable model that's used in the layout panel of the view editor.   It should provide
 * an interface to the actions that change the placement and hierarchy of the widgets in the view.
 * The control paradigm is this: the model itself may offer the mechanism for editing layouts,
 * but it does not do anything fancy with the UI.  It is a model through and through.
 * It is merely providing the UI with methods that change the data.
 * When the data changes in the model, the UI will respond by updating itself.
 */
public class LayoutModel extends SimpleWritable {

    private static final Log LOG = LogFactory.getLog(LayoutModel.class);

    /**
     * Property name on the custom view that holds its listener definitions; listenerCleanUp
     * replaces the whole list through it.
     */
    private static final String LISTENERS = "listeners";
    /**
     * Constraint type of fixed (absolute) layouts; compared by identity in getLayoutConstraint and
     * moveNode, and used to build x/y constraints.
     */
    private static final Type FIXED_LAYOUT_CONSTRAINT = NamespaceLoader.getType("FixedLayoutConstraint");
    private static final Type TOP_LEVEL_CONSTRAINT = NamespaceLoader.getType("TopLevelConstraint");
    private static final Type ROW_LAYOUT = NamespaceLoader.getType("RowLayout");
    /**
     * Shared STRETCH value of the BoxAlignment enum, set as the cross-axis alignment for children
     * that should fill the layout.
     */
    private static final KeyedObject STRETCH_ALIGN = (KeyedObject) NamespaceLoader.getType("BoxAlignment").get("STRETCH");
    private static final Type LAYOUT_MODEL_TYPE = (Type) Constants.NAMESPACE.getObject("LayoutModel");
    /**
     * List type for the working copies of a layout's children that moveNode builds before
     * recording them as property changes.
     */
    private static final Type LAYOUT_CHILD_LIST = StandardType.LIST.construct(new TypeArgument(NamespaceLoader.getType("LayoutChild")));
    /**
     * Element type of the one-item "root" list that holds the custom view as the tree's top node.
     */
    private static final Type META_CUSTOM_VIEW_LIST = StandardType.LIST.construct(new TypeArgument(NamespaceLoader.getType("CustomView").getType()));

    private static final String CHILDREN = "children";
    private static final String CHILD_SPECS = "childSpecs";

    /**
     * The editable view copy taken from the editor model; every undoable change in this class
     * names it as its owner.
     */
    private CustomViewDefinition customViewDefinition;
    private UndoManager manager;

    /**
     * Source of ChildSpecs and listener definitions; this class edits its child spec map directly
     * alongside the undoable changes it records.
     */
    protected ViewInfoModel infoModel;

    /**
     * Maps a ChildRef to the name it was last renamed to in edit(), so getChildSpec can still
     * resolve the ref when a lookup by the ref's own name fails.
     */
    private Map<ChildRef, String> widgetMap = new LinkedHashMap<ChildRef, String>();

    /**
     * Registry of all available child option for the sub menu
     */
    private enum ChildOptions {
        /**
         * Constant names are compared with the childType string passed to add(), so they must
         * match the strings the UI sends.
         */
        widget, layout, spacer, separator
    }

    /**
     * Construct a new layout model for a custom view.
     *
     * @param infoModel - the current custom view model
     */
    public LayoutModel(@NotNull final EntityInfoModel<?> infoModel) {
        // The editor model must hold the view under "copy" and the undo manager under
        // "undoManager"; the asserts below check both.
        super(LAYOUT_MODEL_TYPE);
        
        this.infoModel = (ViewInfoModel) infoModel;
        EditorModel editorModel = infoModel.getEditorModel();
        customViewDefinition = (CustomViewDefinition) editorModel.get("copy");
        assert customViewDefinition != null: "The view should not be null";
        manager = (UndoManager) editorModel.get("undoManager");
        assert manager != null: "The manager should not be null";

        set("editorModel", editorModel);
        set("root", DataListUtils.fromArray(META_CUSTOM_VIEW_LIST, customViewDefinition));
    }

    /**
     * Deletes the selected node and its bookkeeping as one undoable batch, then selects the
     * parent. getSelectedPath throws when nothing is selected, so lastIndex is at least 0.
     */
    public void remove() {
        DataList<Object> copyList = getSelectedPath();
        int lastIndex = copyList.size() - 1;
        Object selectedNode = copyList.get(lastIndex);
        if (selectedNode == null) {
            return;
        }

        // Removing the root layout child is handled as a full reset of the view rather than a
        // removal from a parent.
        LayoutChild rootLayoutChild = customViewDefinition.getLayout();
        List<UndoableChange> changes = new ArrayList<UndoableChange>();
        // 1. Remove the Listeners which are defined on the selected child or its children
        // 2. Remove the ChildSpec if selected node is a ChildRef, other wise removing the node from its parent.
        // 3. Add this remove action to undo
        boolean skipChildRemoval = rootLayoutChild == selectedNode;
        // Runs before childSpecs is cleared because the cleanup looks up each ChildRef's ChildSpec
        // through the info model; for the root, skipChildRemoval stops per-child spec changes
        // since the whole list is replaced below.
        listenerCleanUp(selectedNode, changes, skipChildRemoval, null);
        if (skipChildRemoval) {
            //If the selected node is the root (top-level) layout child, re-initialize all the info (layout, childSpecs, listeners) within this view
            infoModel.getChildSpecs().clear();
            // The view's childSpecs and layout are replaced with an empty list and null, so undo
            // restores both together.
            changes.add(new UndoablePropertyChange(customViewDefinition, customViewDefinition, "childSpecs", DataListUtils.empty(ChildSpec.LIST_TYPE)));
            changes.add(new UndoablePropertyChange(customViewDefinition, customViewDefinition, "layout", null));
        } else if (rootLayoutChild != null && lastIndex >= 1) {
            //Remove the node from the parent layout
            Object parentObj =copyList.get(lastIndex - 1);
            // Only a Layout parent has a children list; for any other parent only the listener
            // change from the cleanup is recorded.
            if (parentObj instanceof Layout) {
                changes.add(BaseTableModel.updateListProperty(customViewDefinition, (Layout) parentObj, CHILDREN, selectedNode, null));
                // Records a snapshot of the info model's remaining specs; cleanupChild has already
                // removed the deleted ones from that map.
                changes.add(new UndoablePropertyChange(customViewDefinition, customViewDefinition, CHILD_SPECS, new ArrayDataList(ChildSpec.LIST_TYPE, infoModel.getChildSpecs().values())));
            }            
        }

        // The cleanup always adds a listener change, so a batch is recorded even when the node
        // itself cannot be detached.
        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }

        // Refresh the selected tree path as the new model might be changed
        copyList.remove(lastIndex);
        // The last element was dropped, so the parent of the removed node becomes the selection.
        updateSelectionModel(copyList);
    }

    /**
     * The root layout child cannot be dragged; any other node can.
     */
    public Boolean isDraggable(@NotNull final Object node) {
        return customViewDefinition.getLayout() != node;
    }

    /**
     * An empty drop path means the node would become the new root: this is allowed only when the
     * root is a Layout with exactly one child and that child is the node, which moveNode then
     * promotes in place of the wrapping layout.
     */
    public Boolean allowDrop(@NotNull final Object node, @NotNull final DataList<Object> dropPath) {
        if (dropPath.isEmpty()) {
            LayoutChild rootLayout = customViewDefinition.getLayout();
            if (node != rootLayout && rootLayout instanceof Layout) {
                List<? extends LayoutChild> kids = ((Layout)rootLayout).getChildren();
                return kids.size() == 1 && node== kids.get(0);
            }

            return false;
        } else {
            
            // loop detection: if our dropPath contains the node, it means we're attempting a drop inside a child of ourselves
            if (node instanceof Layout) {
                // A Layout appearing on its own drop path would be dropped into one of its
                // descendants, which would form a cycle.
                for (Object obj : dropPath) {
                    if (obj == node) {
                        return false;
                    }            
                }
            }

            // Any other drop needs a path of more than two entries.
            return dropPath.size() > 2;
        }
    }

    public void move(@NotNull final DataList<Object> srcNodePath, @NotNull final DataList<Object> dropNodePath, @Nullable final Integer dropIndex) {
        moveNode(srcNodePath, dropNodePath, dropIndex, null, null);
    }

    /**
     * Moves a node identified by guid, in one of three modes: into the target layout (inside), to
     * x/y inside a fixed target layout, or before nextId in the layout that contains the target.
     * All three build view-first paths for moveNode.
     */
    public void moveChild(@NotNull String targetId, @NotNull String sourceId, @Nullable String nextId, @Nullable Boolean inside, @Nullable Long x, @Nullable Long y) {
        Layout rootLayout = (Layout) customViewDefinition.getLayout();
        assert rootLayout != null: "The root layout should not be null";

        // findNodeById fills this path leaf-first without the root layout, so the root and the
        // view are appended and the list reversed to get [view, root, ..., source].
        DataList<Object> srcNodePath = new ArrayDataList(StandardType.OBJECT_LIST);
        LayoutChild sourceNode = findNodeById(rootLayout, sourceId, srcNodePath);
        assert sourceNode != null: "The source node should be findable";
        assert !srcNodePath.isEmpty(): "The child to move should be findable";
        srcNodePath.add(rootLayout);
        srcNodePath.add(customViewDefinition);
        Collections.reverse(srcNodePath);

        DataList<Object> dropNodePath = new ArrayDataList(StandardType.OBJECT_LIST);
        // Identity check on Boolean.TRUE, so a null inside falls through to the other branches.
        if (Boolean.TRUE == inside) {
            // Target is a Layout as drop in
            LayoutChild tNode = findNodeById(rootLayout, targetId, dropNodePath);
            // When the target is the root layout itself, findNodeById adds nothing and the path
            // ends as [view, root], which moveNode still accepts as a drop into the root.
            assert tNode instanceof Layout: "The dropped-in target must be a layout";
            Layout newParent = (Layout) tNode;
            dropNodePath.add(rootLayout);
            dropNodePath.add(customViewDefinition);
            Collections.reverse(dropNodePath);
            moveNode(srcNodePath, dropNodePath, null, null, null);
        } else if (x != null && y != null) {
            // Target is a Fixed Layout
            LayoutChild tNode = findNodeById(rootLayout, targetId, dropNodePath);
            assert tNode instanceof Layout: "The dropped-in target must be a fixed layout";
            Layout newParent = (Layout) tNode;
            dropNodePath.add(rootLayout);
            dropNodePath.add(customViewDefinition);
            Collections.reverse(dropNodePath);
            moveNode(srcNodePath, dropNodePath, null, x, y);
        } else {
            // Target is a Layout as drop after
            Layout newParent = findParentLayout(rootLayout, targetId, dropNodePath);
            assert newParent != null: "The target node should be findable";
            assert !dropNodePath.isEmpty(): "The target node should be findable";
            if (rootLayout.getGuid().equals(targetId)) {
                dropNodePath.add(rootLayout);
            }
            dropNodePath.add(customViewDefinition);
            Collections.reverse(dropNodePath);

            // A null index makes moveNode append the child at the end of the new parent.
            Integer dropIndex = null;
            List<? extends LayoutChild> kids = newParent.getChildren();
            if (nextId != null && !kids.isEmpty()) {
                LayoutChild next = findNodeById(rootLayout, nextId, new ArrayDataList(StandardType.OBJECT_LIST));
                if (next != null) {
                    dropIndex = kids.indexOf(next);
                    // When the source already sits earlier in the same parent, moveNode removes it
                    // before inserting, so the index shifts down by one. Example: children
                    // [A,B,C,D], moving A before D gives index 3, lowered to 2; after removing A,
                    // [B,C,D] becomes [B,C,A,D].
                    if (srcNodePath.get(srcNodePath.size() - 2) == newParent && dropIndex != -1 && dropIndex > kids.indexOf(sourceNode)) {
                        dropIndex--;
                    }
                }
            }
            moveNode(srcNodePath, dropNodePath, dropIndex, null, null);
        }
    }

    /**
     * Selects a node by guid. If the guid is the root's or is not found, findNodeById adds nothing
     * and the selection becomes [view, root].
     */
    public void select(@NotNull final String selectedId) {
        LayoutChild layout = customViewDefinition.getLayout();
        assert layout != null: "The root layout should not be null";

        DataList<Object> selectedPath = new ArrayDataList(StandardType.OBJECT_LIST);
        findNodeById(layout, selectedId, selectedPath);
        selectedPath.add(layout);
        selectedPath.add(customViewDefinition);
        Collections.reverse(selectedPath);

        updateSelectionModel(selectedPath);
    }

    /**
     * Creates a child of the given kind under parent (or under the current selection when parent
     * is null) and selects it. Layout and widget need a Type option, widget also needs a name, and
     * spacers and separators need a Layout parent; otherwise nothing is created.
     */
    public void add(@Nullable Object parent, @NotNull String childType, @Nullable Object option, @Nullable String childName) {
        if (parent == null) {
            parent = getSelectedNode();
        }
        if (parent == null) {
            return;
        }
        Structure object = null;
        if (ChildOptions.layout.name().equals(childType) && option instanceof Type) {
            object = addLayout(parent, (Type) option);
        } else if (ChildOptions.widget.name().equals(childType) && option instanceof Type && childName != null) {
            object = addWidget(parent, (Type) option, childName);
        } else if (ChildOptions.separator.name().equals(childType) && parent instanceof Layout) {
            object = addSeparator((Layout) parent);
        } else if (ChildOptions.spacer.name().equals(childType) && parent instanceof Layout) {
            object = addSpacer((Layout) parent);
        }

        // The new node is appended to the current selection path, which makes it the selected
        // node.
        if (object != null) {
            DataList<Object> selectedPath = getSelectedPath();
            selectedPath.add(object);
            updateSelectionModel(selectedPath);
        }
    }

    /**
     * Renames the selected ChildRef and points its ChildSpec at a new view definition, updating
     * listeners and the info model in the same undoable batch.
     */
    public void edit(@Nullable Type option, @NotNull String childName) {
        DataList<Object> copyList = getSelectedPath();
        int index = copyList.size() - 1;
        Object selectedNode = copyList.get(index);
        Object parentNode = copyList.get(index - 1);
        // Only ChildRef nodes are editable; any other selection is logged and ignored.
        if (!(selectedNode instanceof ChildRef) || option == null) {
            LOG.error("The current selected node cannot be found");
            return;
        }

        // The name change is recorded first; the listener rewrite and the childSpecs snapshot
        // follow in the same batch.
        List<UndoableChange> changes = new ArrayList<UndoableChange>();
        ChildRef oldChild = (ChildRef) selectedNode;
        changes.add(new UndoablePropertyChange(customViewDefinition, oldChild, "name", childName));
        // Update widget map
        widgetMap.put(oldChild, childName);

        // Point the listeners of the changed ChildSpec to the new name
        listenerCleanUp(oldChild, changes, true, childName);

        // Update childSpec
        ChildSpec childSpec = getChildSpec(oldChild);
        // The ChildSpec is changed in place; its state reaches the undo history only through the
        // childSpecs snapshot recorded below.
        childSpec.set("name", childName);
        childSpec.set("viewDefinition", option);
        // Update infoModel childSpecs
        infoModel.updateChildSpec(childName, oldChild.getName());
        // The snapshot is taken after updateChildSpec so that it reflects the renamed entry.
        changes.add(new UndoablePropertyChange(customViewDefinition, customViewDefinition, CHILD_SPECS, new ArrayDataList(ChildSpec.LIST_TYPE, infoModel.getChildSpecs().values())));

        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }

        // Update the selected path
        copyList.remove(copyList.size() - 1);
        // The renamed ChildRef is put back as the last path element so the selection is refreshed.
        copyList.add(oldChild);
        updateSelectionModel(copyList);
    }

    /**
     * Get default name for a new child.  These names are used for
     * display only, but have to be unique across the childSpecs.
     * @param viewName Name of the view to be used as prefix of the name
     * @return Default name of a new child
     */
    public String getDefaultChildSpecName(@NotNull final String viewName) {
        // Builds names from the uncapitalized view name plus a counter, starting at 1. Example:
        // "Button" gives "button1"; if that is taken, "button2", "button3" and so on are tried,
        // with one candidate per existing spec.
        int k = 1;
        String baseName = StringUtils.uncapitalize(viewName);
        String initialName = baseName + String.valueOf(k);

        if (infoModel.getChildSpec(initialName) != null) {
            for (int j = 0; j < infoModel.getChildSpecs().size(); ++j) {
                // Counter runs from 2 up to size + 1, since 1 was already tried.
                String tmp = baseName + String.valueOf(j + k + 1);
                if (infoModel.getChildSpec(tmp) == null) {
                    return tmp;
                }
            }
        }

        // Reached when the first name is free, or when no candidate in the loop was free.
        return initialName;
    }

    @NotNull
    public String getLayoutNodeName(@NotNull Object layoutNode) {
        // Types are named directly, ChildRefs by their own "name" property, and spacers,
        // separators and layouts by the name of their type; anything else gets the localized
        // "unknown" label.
        if (layoutNode instanceof Type) {
            return ((Type) layoutNode).getName();
        } else if ((layoutNode instanceof Spacer) || (layoutNode instanceof Separator)) {
            return ((LayoutChild) layoutNode).getType().getName();
        } else if (layoutNode instanceof ChildRef) {
            String name = (String) ((Writable) layoutNode).get("name");
            assert name != null : "The name should not be null";
            return name;
        } else if (layoutNode instanceof Layout) {
            return ((Layout) layoutNode).getType().getName();
        } else {
            return Constants.I18N.getString(infoModel.getLocale(), "unknown");
        }
    }

    @Nullable
    public Type getLayoutNodeType(@NotNull Object layoutNode) {
        // A Type reports its supertype and a ChildRef the value type of its ChildSpec; any other
        // node has no type.
        if (layoutNode instanceof Type) {
            return ((Type) layoutNode).getSuperType();
        } else if (layoutNode instanceof ChildRef) {
            return getChildSpec((ChildRef) layoutNode).getValueType();
        } else {
            return null;
        }
    }

    public Boolean hasLayout() {
        return customViewDefinition.getLayout() != null;
    }

    /**
     * Builds the default constraint for a child about to be added to currentNode, from the layout
     * type's "constraintType". Widget types follow their "defaultSizing"; spacers, separators and
     * layouts get fixed defaults. RowLayout is the only layout compared against, so its horizontal
     * axis is the layout direction and any other layout type uses the vertical one.
     */
    @Nullable
    public static Writable getLayoutConstraint(@NotNull final Layout currentNode, @NotNull final Structure child) {
        // Build a default constraint for a child added to the given layout
        Type layoutType = currentNode.getType();
        Type constraintType = (Type) layoutType.get("constraintType");
        assert constraintType != null : "Missing constraintType in " + layoutType.getResolvablePath();
        // Every branch returns this constraint, possibly with no properties set, so the method
        // never returns null.
        Writable constraint = new SimpleWritable(constraintType);

        // Widgets take their defaults from the defaultSizing of their type
        if (child instanceof Type) {
            // A widget type without a Writable defaultSizing gets a bare constraint.
            Object defaultSizingObj = ((Type) child).get("defaultSizing");
            if (defaultSizingObj instanceof Writable) {
                Writable defaultSizing = (Writable) defaultSizingObj;
                Object fixedWidth = defaultSizing.get("fixedWidth");
                Object fixedHeight = defaultSizing.get("fixedHeight");

                // In box-style layouts only sizes whose behavior is SPECIFIED are copied; a fixed
                // layout copies both sizes unconditionally.
                if (constraintType != FIXED_LAYOUT_CONSTRAINT) {
                    String hBehavior = (String) getEnumValue(defaultSizing, "horizontalBehavior");
                    String vBehavior = (String) getEnumValue(defaultSizing, "verticalBehavior");
                    if ("SPECIFIED".equals(hBehavior) && fixedWidth != null) {
                        constraint.set("fixedWidth", fixedWidth);
                    }
                    if ("SPECIFIED".equals(vBehavior) && fixedHeight != null) {
                        constraint.set("fixedHeight", fixedHeight);
                    }
                    // Example: in a RowLayout a widget with horizontal STRETCHABLE and vertical
                    // SPECIFIED with fixedHeight 24 gets fixedHeight 24 and weight 1; in any other
                    // layout the same widget gets fixedHeight 24 and STRETCH alignment instead of
                    // a weight.
                    if ("STRETCHABLE".equals(layoutType == ROW_LAYOUT ? hBehavior : vBehavior)) {
                        // stretchable along the layout direction: give it a weight
                        constraint.set("weight", 1);
                    }
                    if ("STRETCHABLE".equals(layoutType == ROW_LAYOUT ? vBehavior : hBehavior)) {
                        constraint.set("alignment", STRETCH_ALIGN);
                    }
                } else {
                    if (fixedWidth != null) {
                        constraint.set("fixedWidth", fixedWidth);
                    }
                    if (fixedHeight != null) {
                        constraint.set("fixedHeight", fixedHeight);
                    }
                }
            }

            return constraint;
        }

        // Non-widget children in a fixed layout get no sizing defaults.
        if (constraintType == FIXED_LAYOUT_CONSTRAINT) {
            return constraint;
        }

        // A spacer gets a size of 1 along the layout direction: width in a RowLayout, height
        // otherwise.
        if (child instanceof Spacer) {
            constraint.set(layoutType == ROW_LAYOUT ? "fixedWidth" : "fixedHeight", 1);
        }
        if (child instanceof Layout) {
            constraint.set("weight", 1);
        }
        // Spacers, separators and nested layouts all stretch across the layout; layouts
        // additionally share space through weight 1.
        constraint.set("alignment", STRETCH_ALIGN);

        return constraint;
    }

    /**
     * Adds a layout either as the view's root or inside a selected Layout, recording the change
     * with the undo manager. A root ChildRef gets wrapped in the new layout; a root that is
     * already a layout makes it throw.
     */
    @NotNull
    private LayoutChild addLayout(@Nullable final Object selectedNode, @NotNull final Type layoutType) {
        Layout layout;
        Layout parentLayout;
        if (customViewDefinition == selectedNode) {
            LayoutChild layoutChild = customViewDefinition.getLayout();
            // The existing root widget becomes the only child of the new layout, which takes over
            // the top-level constraint.
            if (layoutChild instanceof ChildRef) {
                ChildSpec childSpec = getChildSpec((ChildRef) layoutChild);
                layout = new Layout(layoutType, Collections.singletonList((ChildRef) layoutChild));
                layout.set("constraint", new SimpleWritable(TOP_LEVEL_CONSTRAINT));
                //The old root ChildRef becomes a child of the new layout and needs a matching constraint
                layoutChild.set("constraint", getLayoutConstraint(layout, childSpec.getValueType()));
                manager.add(new UndoablePropertyChange(customViewDefinition, customViewDefinition, "layout", layout));
            } else if (layoutChild != null) {
                // can only have one child as a top level layout
                throw new IllegalStateException("Layout can only be added to a Layout");
            } else {
                layout = new Layout(layoutType);
                layout.set("constraint", new SimpleWritable(TOP_LEVEL_CONSTRAINT));
                manager.add(new UndoablePropertyChange(customViewDefinition, customViewDefinition, "layout", layout));
            }
        } else if (selectedNode instanceof Layout) {
            // The new nested layout starts empty and gets a constraint from getLayoutConstraint
            // for the parent layout.
            parentLayout = (Layout) selectedNode;
            layout = new Layout(layoutType, Collections.<ChildRef>emptyList());
            
            layout.set("constraint", getLayoutConstraint(parentLayout, layout));
            manager.add(BaseTableModel.updateListProperty(customViewDefinition, (Layout) selectedNode, CHILDREN, null, layout));
        } else {
            throw new IllegalStateException("Layout can only be added to a Layout");
        }
        
        return layout;
    }

    /**
     * Adds a spacer to the end of the layout's children with its default constraint, as one
     * undoable change.
     */
    @NotNull
    private LayoutChild addSpacer(@NotNull final Layout layout) {
        Spacer spacer = new Spacer();
        spacer.set("constraint", getLayoutConstraint(layout, spacer));
        manager.add(BaseTableModel.updateListProperty(customViewDefinition, layout, CHILDREN, null, spacer));

        return spacer;
    }

    /**
     * Adds a separator the same way as addSpacer.
     */
    @NotNull
    private LayoutChild addSeparator(@NotNull final Layout layout) {
        Separator separator = new Separator();
        separator.set("constraint", getLayoutConstraint(layout, separator));
        manager.add(BaseTableModel.updateListProperty(customViewDefinition, layout, CHILDREN, null, separator));

        return separator;
    }

    /**
     * Registers a ChildSpec named childName for the widget type and places a ChildRef to it,
     * either as the view's root or inside the selected Layout. Both changes go into one batch so
     * undo removes them together; any other parent throws.
     */
    @NotNull
    private Structure addWidget(@Nullable final Object selectedNode, @NotNull final Type widget, @NotNull String childName) {
        // Create two undoable property changes and join them to one undoable batch change
        ChildRef childRef = null;
        List<UndoableChange> changes = new ArrayList<UndoableChange>();
        ChildSpec childSpec = new ChildSpec(childName, widget);
        if (selectedNode == customViewDefinition) {
            // The info model map is updated right away so later lookups by name, such as
            // getChildSpec, find the new spec.
            infoModel.getChildSpecs().put(childName, childSpec);
            changes.add(BaseTableModel.updateListProperty(customViewDefinition, customViewDefinition, CHILD_SPECS, null, childSpec));

            childRef = new ChildRef(childName);
            // A widget placed directly under the view becomes the root layout child with a
            // top-level constraint.
            childRef.set("constraint", new SimpleWritable(TOP_LEVEL_CONSTRAINT));
            changes.add(new UndoablePropertyChange(customViewDefinition, customViewDefinition, "layout", childRef));
        } else if (selectedNode instanceof Layout) {
            infoModel.getChildSpecs().put(childName, childSpec);
            changes.add(BaseTableModel.updateListProperty(customViewDefinition, customViewDefinition, CHILD_SPECS, null, childSpec));

            childRef = new ChildRef(childName);
            // The constraint is derived from the widget Type, so its defaultSizing applies.
            childRef.set("constraint", getLayoutConstraint((Layout) selectedNode, widget));
            changes.add(BaseTableModel.updateListProperty(customViewDefinition, (Layout) selectedNode, CHILDREN, null, childRef));
        }

        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }

        if (childRef != null) {
            return childRef;
        }

        // Reached only when selectedNode is neither the view nor a Layout, in which case nothing
        // was recorded.
        throw new IllegalStateException("ChildRef can only be added to a Layout");
    }

    /**
     * Returns the "selectedNode" of the selection model, which must be set by the time this is
     * called.
     */
    @Nullable
    public Object getSelectedNode() {
        Writable selectionModel = (Writable) get("selectionModel");
        assert selectionModel != null: "The tree table selection model should not be null";
        return selectionModel.get("selectedNode");
    }

    /**
     * Returns a new list holding the selected path's elements, so callers can trim or extend it
     * and then pass it to updateSelectionModel. Throws when no path is selected.
     */
    @NotNull
    private DataList<Object> getSelectedPath() {
        Writable selectionModel = (Writable) get("selectionModel");
        assert selectionModel != null: "The tree table selection model should not be null";

        DataList<Object> selectedPath = (DataList<Object>) selectionModel.get("selectedPath");
        if (selectedPath != null && !selectedPath.isEmpty()) {
            DataList<Object> copyList = new ArrayDataList(StandardType.OBJECT_LIST);
            copyList.addAll(selectedPath);
            return copyList;
        }
        throw new IllegalStateException("The selected path is null for removing");
    }

    /**
     * Replaces the selection model's path; the UI is expected to react to this property change.
     */
    public void updateSelectionModel(@NotNull final DataList<Object> selectedPath) {
        Writable selectionModel = (Writable) get("selectionModel");
        assert selectionModel != null: "The tree table selection model should not be null";
        selectionModel.set("selectedPath", selectedPath);
    }

    /**
     * Find the parent layout containing given child ID
     * @param guid child ID to be found
     * @param parentPath the path from parent of return found parent layout to root layout of given root layout
     * @return found parent layout contains the given child
     */
    @Nullable
    private static Layout findParentLayout(@NotNull final Layout parent, @NotNull final String guid, @NotNull final DataList<Object> parentPath) {

        // Depth-first search. A direct match records the containing layout; on the way back up
        // each enclosing layout is added, so the path ends with the top layout passed in.
        for (LayoutChild kid : parent.getChildren()) {
            if (kid.getGuid().equals(guid)) {
                parentPath.add(parent);
                return parent;
            } else if (kid instanceof Layout) {
                Layout found = findParentLayout((Layout) kid, guid, parentPath);
                if (found != null) {
                    parentPath.add(parent);
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Find the LayoutChild with given guid starting from given root layout to all children layout
     * @param guid child ID to be found
     * @param selectedPath the path from child to be found to the root layout of given root layout
     * @return found child element with given guid
     */
    @Nullable
    private static LayoutChild findNodeById(@NotNull final LayoutChild root, @Nullable final String guid,
                                                @NotNull final DataList<Object> selectedPath) {
        // A null guid matches nothing and leaves the path untouched.
        if (guid == null) {
            return null;
        }

        // A match on the starting node returns it without adding anything, so the path excludes
        // the starting node in every case.
        if (guid.equals(root.getGuid())) {
            return root;
        }

        if (root instanceof Layout) {
            // Only Layouts are searched; the match is added first, then each enclosing layout on
            // the way back, giving a leaf-first path.
            for (LayoutChild kid : ((Layout) root).getChildren()) {
                if (kid.getGuid().equals(guid)) {
                    selectedPath.add(kid);
                    return kid;
                }
                if (kid instanceof Layout) {
                    LayoutChild found = findNodeById(kid, guid, selectedPath);
                    if (found != null) {
                        selectedPath.add(kid);
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves the last node of srcNodePath under the Layout that ends dropNodePath, or makes it the
     * new root when dropNodePath is empty. The node is deep-cloned and the clone inserted, while
     * the original is removed from its old parent's list, all in one batch. A drop path of exactly
     * one element changes nothing.
     */
    public void moveNode(@NotNull final DataList<Object> srcNodePath, @NotNull final DataList<Object> dropNodePath, @Nullable final Integer dropIndex, @Nullable final Long x, @Nullable final Long y) {
        int srcPathSize = srcNodePath.size();
        // The source path must hold at least the view, the root layout and the node, so the node
        // has a Layout parent.
        assert srcPathSize > 2: "The most top source node must belongs to at least the root layout";

        Object srcNode = srcNodePath.get(srcPathSize - 1);
        Object srcParent = srcNodePath.get(srcPathSize - 2);

        // Moving the root itself, or a node whose parent is not a Layout, does nothing.
        if (!(srcNode instanceof LayoutChild) || !(srcParent instanceof Layout)) {
            return;
        }
		
        int dropPathSize = dropNodePath.size();
        LayoutChild newChild;
        try {
            // If cloning fails the move is abandoned before any change is recorded.
            newChild = ObjectReader.deepClone((LayoutChild) srcNode);
        } catch (CloneException e) {
            LOG.error("Error clone layout child object.");
            return;
        }
        List<UndoableChange> changes = new ArrayList<UndoableChange>();

        
        // Root promotion: the clone becomes the view's layout with a top-level constraint, keeping
        // the old constraint's scrolling flags, border insets and margins. The old root is simply
        // replaced, not edited.
        if (dropPathSize == 0) {
            // This is a special logic for moving to root as the new root layout
            LayoutChild oldChild = (LayoutChild) srcNode;
            Writable constraint = new SimpleWritable(TOP_LEVEL_CONSTRAINT);
            Writable boxConstraint = oldChild.getConstraint();


            // Only flags that are exactly Boolean.TRUE are carried over; others stay at the new
            // constraint's defaults.
            if (Boolean.TRUE == boxConstraint.get("allowHorizontalScrolling")) {
                constraint.set("allowHorizontalScrolling", true);
            }
            if (Boolean.TRUE == boxConstraint.get("allowVerticalScrolling")) {
                constraint.set("allowVerticalScrolling", true);
            }
            constraint.set("borderInsets", boxConstraint.get("borderInsets"));
            constraint.set("margins", boxConstraint.get("margins"));
            newChild.set("constraint", constraint);
            changes.add(new UndoablePropertyChange(customViewDefinition, customViewDefinition, "layout", newChild));

        } else if (dropPathSize > 1) {
            Object dropParent = dropNodePath.get(dropPathSize - 1);
            if (dropParent instanceof Layout) {

                Layout oldParent = (Layout) srcParent;
                Layout newParent = (Layout) dropParent;
                // movedOut decides whether two children lists change or only one.
                boolean movedOut = (newParent != oldParent);

                // An x/y move within the same fixed layout only replaces the original node's
                // constraint; the clone is discarded.
                if (!movedOut && x != null && y != null) {
                    // move absolute inside the same fixed layout, just update the child's constraint
                    manager.add(new UndoablePropertyChange(customViewDefinition, (LayoutChild) srcNode, "constraint", LayoutModel.getFixedConstraint(x, y)));
                    return;
                }

                // When moving into a fixed layout, the clone's constraint is replaced with one for
                // the drop point; otherwise it keeps the constraint it had before.
                if (x != null && y != null) {
                    // move absolute into a fixed layout, using the new coordinates
                    newChild.set("constraint", LayoutModel.getFixedConstraint(x, y));
                }
                LayoutChild oldChild = (LayoutChild) srcNode;

                //Remove the old child from the source parent layout
                DataList<LayoutChild> updatedOriginList = new ArrayDataList(LAYOUT_CHILD_LIST);
                // Children are copied into a fresh list so the old list stays intact for undo.
                Object oldKids = oldParent.get(LayoutModel.CHILDREN);
                if (oldKids != null) {
                    updatedOriginList.addAll((DataList<LayoutChild>) oldKids);
                }

                // Removal matches the original node; if it is not found no change is recorded.
                if (updatedOriginList.remove(oldChild)) {
                    DataList<LayoutChild> updatedTargetList;
                    if (movedOut) {
                        updatedTargetList = new ArrayDataList(LAYOUT_CHILD_LIST);
                        Object obj = newParent.get(LayoutModel.CHILDREN);
                        DataList<LayoutChild> oldList = obj instanceof DataList ? (DataList<LayoutChild>) obj : new ArrayDataList(LAYOUT_CHILD_LIST);
                        updatedTargetList.addAll(oldList);
                    } else {
                        // In the same parent the removal and the insertion happen in one list, so
                        // only one change is needed, and dropIndex refers to positions after the
                        // removal.
                        updatedTargetList = updatedOriginList;
                    }

                    //Add the new child into the target layout
                    if (dropIndex != null && dropIndex >= 0) {
                        // A null or negative index appends the child at the end.
                        updatedTargetList.add(dropIndex, newChild);
                    } else {
                        updatedTargetList.add(newChild);
                    }

                    //Batch the two property changes into one undoable batch change
                    // remove
                    if (movedOut) {
                        // The old parent's list is recorded only when the node leaves it;
                        // otherwise the single change below covers both steps.
                        changes.add(new UndoablePropertyChange(customViewDefinition, oldParent, CHILDREN, updatedOriginList));
                    }
                    // add
                    changes.add(new UndoablePropertyChange(customViewDefinition, newParent, CHILDREN, updatedTargetList));
                }
            }
        }

        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }
    }

    /**
     * Collects the listeners left after removing (newName null) or renaming (newName set) the
     * given node and its ChildRef descendants, and appends one change that replaces the view's
     * listener list with them. This change is added even when no listener was affected.
     */
    private void listenerCleanUp(@NotNull final Object selectedNode, @NotNull final List<UndoableChange> changes, boolean skipChildRemoval, @Nullable final String newName) {
        // Starts from all current listener definitions; the cleanup methods edit this working
        // list.
        DataList<ListenerDefinition> remainedListeners = new ArrayDataList(ListenerDefinition.LISTENER_LIST_TYPE);
        if (infoModel != null) {
            remainedListeners.addAll(infoModel.getListenerDefinitions());
        }
        
        if (selectedNode instanceof Layout) {
            cleanupLayout((Layout) selectedNode, changes, skipChildRemoval, remainedListeners);
        } else if (selectedNode instanceof ChildRef) {
            cleanupChild(selectedNode, changes, skipChildRemoval, remainedListeners, newName);
        }

        // The view's current listener list is passed as the old value and the working list as the
        // new one.
        changes.add(BaseTableModel.updateListProperty(customViewDefinition, customViewDefinition, LISTENERS, customViewDefinition.get(LISTENERS), remainedListeners));
    }

    /**
     * Walks every descendant of the layout, visiting each child before its own children; only
     * ChildRefs do any work in cleanupChild.
     */
    private void cleanupLayout(@NotNull final Layout layout, @NotNull final List<UndoableChange> changes, boolean skipChildRemoval, @NotNull final DataList<ListenerDefinition> remainedListeners) {
        for (LayoutChild child : layout.getChildren()) {
            cleanupChild(child, changes, skipChildRemoval, remainedListeners, null);
            if (child instanceof Layout) {
                cleanupLayout((Layout) child, changes, skipChildRemoval, remainedListeners);
            }
        }
    }

    /**
     * For a ChildRef, either drops its listeners (newName null) or replaces them with renamed
     * clones, and unless skipChildRemoval is set also removes its ChildSpec with an undoable
     * change and from the info model map.
     */
    private void cleanupChild(@NotNull final Object selectedNode, @NotNull final List<UndoableChange> changes, boolean skipChildRemoval, @NotNull final DataList<ListenerDefinition> remainedListeners, @Nullable final String newName) {
        if (selectedNode instanceof ChildRef) {
            ChildSpec childSpec = getChildSpec((ChildRef) selectedNode);
            // Listeners are looked up by the spec's name, which may differ from the ref's own name
            // after a rename.
            DataList<ListenerDefinition> list = infoModel.getListenersByChildName(childSpec.getName());
            if (list != null) {
                if (newName == null) {
                    remainedListeners.removeAll(list);
                } else {
                    //Update the listener on the child
                    DataList<ListenerDefinition> newList = new ArrayDataList(ListenerDefinition.LISTENER_LIST_TYPE, remainedListeners.size());
                    for (ListenerDefinition def : remainedListeners) {
                        if (list.contains(def)) {
                            updateListener(newName, newList, def);
                        } else {
                            newList.add(def);
                        }
                    }
                    remainedListeners.clear();
                    remainedListeners.addAll(newList);
                }
            }

            if (!skipChildRemoval) {
                //Remove the ChildSpec changes
                changes.add(BaseTableModel.updateListProperty(customViewDefinition, customViewDefinition, CHILD_SPECS, childSpec, null));
                // The map entry is removed after the change is built, so later lookups in the same
                // removal no longer see this spec.
                infoModel.getChildSpecs().remove(childSpec.getName());
            }
        }
    }

    /**
     * Looks up the spec by the ref's own name and falls back to the name stored in widgetMap;
     * asserts that one of them matches.
     */
    @NotNull
    private ChildSpec getChildSpec(@NotNull final ChildRef childRef) {
        String name = childRef.getName();
        ChildSpec childSpec = infoModel.getChildSpec(name);
        if (childSpec == null) {
            name = widgetMap.get(childRef);
            childSpec = infoModel.getChildSpec(name);
        }
        assert childSpec != null: "The child spec should not be null";
        
        return childSpec;
    }

    /**
     * Builds an absolute-position constraint for fixed layouts from the drop coordinates.
     */
    private static Writable getFixedConstraint(@NotNull final Long x, @NotNull final Long y) {
        Writable constraint = new SimpleWritable(FIXED_LAYOUT_CONSTRAINT);
        constraint.set("x", x);
        constraint.set("y", y);

        return constraint;
    }

    /**
     * Enum-valued options are stored as structures; this returns their "value" field, or null when
     * the option is not set.
     */
    @Nullable
    private static Object getEnumValue(@NotNull final Writable options, @NotNull final String property) {
        Structure dataObject = (Structure) options.get(property);
        return (dataObject == null) ? null : dataObject.get("value");
    }

    /**
     * Adds a deep clone of the definition to newList with its target renamed, so the original
     * definition is not modified.
     */
    private static void updateListener(@NotNull final String name, @NotNull final DataList<ListenerDefinition> newList, @NotNull final ListenerDefinition listenerDefinition) {
        try {
            ListenerDefinition newDef = ObjectReader.deepClone(listenerDefinition);
            // Tracker listeners name their target in "childName"; every other definition is
            // updated through "propertyName".
            newDef.set(listenerDefinition instanceof TrackerListenerDefinition ? "childName" : "propertyName", name);
            newList.add(newDef);
        } catch (CloneException e) {
            LOG.error("Failed to clone listener definition, " + e);
        }
    }
}
