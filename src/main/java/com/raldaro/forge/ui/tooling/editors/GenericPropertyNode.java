/*
 * Represents one property as a row in an editable tree table, where the row may expand into list
 * items or an object's own properties. The constructors fix the property, list flag, index and
 * value type: a list property's element type becomes the value type. The value editor, value cell
 * view, child rows, selector objects and search provider are each looked up only when first needed
 * and then kept. getImpl answers the named values the table view asks for, such as children, text,
 * readOnly and parentNodeStyle, from that cached state. equals and hashCode identify a row by
 * property and list flag, and by index when its parent is a list node.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.SearchProvider;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table node for a property, which can also be used to edit lists and objects.
 */
public class GenericPropertyNode extends BaseTableNode<Object> {

    private static final Type TYPE = (Type)Constants.NAMESPACE.getObject("GenericPropertyNode");
    /**
     * Set in the static block from the ParentNodeStyle type; used when a row should show children
     * only if it actually has some.
     */
    private static final Structure PARENT_IF_HAS_CHILDREN;
    private static final Structure ALWAYS_PARENT;
    /**
     * Fallback editor for reference properties that have no inline editor for their value type.
     */
    public static final Type SELECTOR_VALUE_EDITOR = (Type) NameRegistry.getObject("forge.ui.valueeditors.SelectorValueEditor");
    private final Property prop;
    /**
     * Filled by getChildren; once it is non-empty it is returned as is and never rebuilt.
     */
    private final DataList<BaseTableNode<Object>> children = new ArrayDataList<BaseTableNode<Object>>(BaseTableModel.NODE_LIST);
    private final Boolean listNode;
    private final Namespace namespace;
    private final Type valueType;
    /**
     * True only when the property's "reference" value is Boolean.TRUE; a null or missing value
     * means false.
     */
    private final boolean isReferenceNode;
    private final int index;
    /**
     * Cached by hasValueCellEditor; it stays null when no view exists for the value type, so that
     * lookup is repeated on every call.
     */
    private Type valueCellView;
    private DataList<Resolvable> selectorObjects;
    private SearchProvider searchProvider;

    static {
        final Type styleType = (Type)NameRegistry.getObject("forge.ui.views.treetable.ParentNodeStyle");
        assert styleType != null : "Type ParentNodeStyle not found";
        PARENT_IF_HAS_CHILDREN = (Structure)styleType.get("PARENT_IF_HAS_CHILDREN");
        assert PARENT_IF_HAS_CHILDREN != null : "Instance PARENT_IF_HAS_CHILDREN not found";
        ALWAYS_PARENT = (Structure)styleType.get("ALWAYS_PARENT");
        assert ALWAYS_PARENT != null : "Instance ALWAYS_PARENT not found";
    }

    public GenericPropertyNode(@NotNull final Property prop, @Nullable final BaseTableNode<?> parentNode,
        int index, final Boolean listNode, @Nullable final Namespace namespace) {
        this(prop, null, parentNode, index, listNode, namespace);
    }

    /**
     * The given value type is used as is, with no list unwrapping; the node has no object and is
     * never a list node.
     */
    public GenericPropertyNode(@NotNull final Property prop, @Nullable final BaseTableNode<?> parentNode,
        int index, @Nullable final Namespace namespace, @NotNull final Type valueType) {
        super(TYPE, null, parentNode);
        this.prop = prop;
        this.listNode = false;
        this.namespace = namespace;
        this.index = index;
        this.valueType = valueType;
        this.isReferenceNode = Boolean.TRUE == prop.get("reference");
    }

    public GenericPropertyNode(@NotNull final Property prop, @Nullable final Object object,
        @Nullable final BaseTableNode<?> parentNode, int index, final Boolean listNode,
        @Nullable final Namespace namespace) {
        super(TYPE, object, parentNode);
        this.prop = prop;
        this.listNode = listNode;
        this.namespace = namespace;
        this.index = index;
        final Type pType = prop.getValueType();
        // For a property typed List<Foo>, valueType becomes Foo; any other property type is kept
        // unchanged.
        this.valueType = StandardType.LIST.isAssignableFrom(pType)
            ? pType.getTypeArguments().get(0).getType() : pType;
        this.isReferenceNode = Boolean.TRUE == prop.get("reference");
    }

    @NotNull
    public Property getProp() {
        return prop;
    }

    public Boolean isListNode() {
        return listNode;
    }

    @Override
    public Type getValueEditor() {
        // A null result is not remembered, so a row with no inline editor that is not a reference
        // repeats the lookup on every call.
        if (valueEditor == null) {
            valueEditor = BaseTableModel.getInlineValueEditorView(valueType);
            if (valueEditor == null && isReferenceNode) {
                valueEditor = SELECTOR_VALUE_EDITOR;
            }
        }
        return valueEditor;
    }

    @Override
    @NotNull
    public Type getValueCellView() {
        // list nodes and nodes without their own value cell view use a generic value cell
        if (listNode || !hasValueCellEditor()) {
            if (object != null) {
                // A non-null value that is not an empty list gets the value-and-reset cell; a null
                // value or an empty list gets the plain generic cell.
                if ((!(object instanceof List)) || (!((List<?>)object).isEmpty())) {
                    final Type valueAndReset = (Type)NameRegistry.getObject("forge.ide.editor.definition.ValueAndReset");
                    assert valueAndReset != null : "ValueAndReset view must exist";
                    return valueAndReset;
                }
            }
            final Type defaultValueCell = (Type)NameRegistry.getObject("forge.ide.editor.common.GenericEditorValueCell");
            assert defaultValueCell != null : "The default value cell never be null";
            return defaultValueCell;
        }
        return valueCellView;
    }

    @NotNull
    protected DataList<BaseTableNode<Object>> getChildren() {
        if (!children.isEmpty()) {
            return children;
        }

        if (listNode) {
            if (object instanceof List) {
                final List<?> listObjects = (List<?>)object;
                if (!listObjects.isEmpty()) {
                    // The first element alone decides the row kind: if it is a Structure, every
                    // element becomes a nested non-list property node; otherwise every element
                    // becomes a ListItemNode. Indices run 0, 1, 2 and so on.
                    if (listObjects.iterator().next() instanceof Structure) {
                        int i = 0;
                        for (final Object obj : listObjects) {
                            children.add(new GenericPropertyNode(prop, obj, this, i++, false, namespace));
                        }
                    }
                    else {
                        int i = 0;
                        for (final Object obj : listObjects) {
                            children.add(new ListItemNode(obj, i, this));
                            i++;
                        }
                    }
                }
                // A trailing row for adding an item is always appended, so a list that holds zero
                // items still shows one row.
                children.add(new NewItemNode(this));
            }
            else if (object instanceof Structure) {
                // A list-flagged node whose value is a single structure lists that structure's
                // properties only when neither an editor nor a value cell view exists.
                if (getValueEditor() == null && !hasValueCellEditor()) {
                    children.addAll(GenericEditorModel.getObjectList(valueType, object, false, namespace, this));
                }
            }
            else {
                // A null or non-list value is replaced by an empty list typed on the element type,
                // so items added through the new-item row have a list to go into.
                object = new ArrayDataList<>(StandardType.LIST.construct(new TypeArgument(valueType)));
                children.add(new NewItemNode(this));
            }
        }
        // Non-list, non-reference node without an editor
        else if (getValueEditor() == null && !hasValueCellEditor() && !isReferenceNode) {
            children.addAll(GenericEditorModel.getObjectList(valueType, object, false, namespace, this));
        }

        return children;
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String pName,
        @Nullable final Locale locale) {
        if ("property".equals(pName)) {
            return prop;
        }
        else if ("children".equals(pName)) {
            return getChildren();
        }
        else if ("parentNodeStyle".equals(pName)) {
            // Non-list and reference rows show children only if they have some. A list of
            // structures is always a parent only when the structure has properties and an editor
            // or view exists. Any other list, for example a list of strings, is always a parent.
            boolean showKids = true;
            if (!listNode || isReferenceNode) {
                showKids = false;
            }
            else if (StandardType.STRUCTURE.isAssignableFrom(valueType)) {
                showKids = (!valueType.getProperties().isEmpty() &&
                    (getValueEditor() != null || hasValueCellEditor()));
            }
            return showKids ? ALWAYS_PARENT : PARENT_IF_HAS_CHILDREN;
        }
        else if ("readOnly".equals(pName)) {
            // Read-only when the property's access is READ_ONLY, when the row is a list node, or
            // when neither an editor nor a value cell view exists.
            return StandardType.PROPERTY.isAssignableFrom(prop.getType()) && StandardType.READ_ONLY == prop.get("access")
                || isListNode()
                || (getValueEditor() == null && !hasValueCellEditor());
        }
        else if ("text".equals(pName)) {
            final Locale aLocale = locale == null ? Locale.ROOT : locale;
            // Rows that are items directly under a list node, except enum items, are labelled by
            // their value; every other row shows the property name.
            if (listNode || !(parentNode instanceof GenericPropertyNode) || !((GenericPropertyNode)parentNode).isListNode() || StandardType.ENUM.isAssignableFrom(valueType)) {
                return prop.getName();
            }
            else {
                if (object instanceof Structure) {
                    // A structure item is labelled by its name, then its id, then the value type's
                    // name, taking the first of these that is not null.
                    Object text = getPropertyValue("name", aLocale);
                    if (text == null) {
                        text = getPropertyValue("id", aLocale);
                    }
                    if (text == null) {
                        text = valueType.getName();
                    }
                    return text;
                }
                return valueType.getName();
            }
        }
        else if ("valueType".equals(pName)) {
            // A list node reports the whole list type, while listItemType always reports the
            // element type.
            return listNode ? prop.getValueType() : valueType;
        }
        else if ("listItemType".equals(pName)) {
            return valueType;
        }
        else if ("selectorObjects".equals(pName)) {
            return getSelectorObjects();
        }
        else if ("searchProvider".equals(pName)) {
            if (searchProvider == null) {
                // Built once over the same cached selector objects, so searches and the selector
                // show the same candidates.
                searchProvider = new SimpleResolvableObjectsSearchProvider(getSelectorObjects());
            }
            return searchProvider;
        }
        return super.getImpl(property, pName, locale);
    }

    @NotNull
    private List<Resolvable> getSelectorObjects() {
        if (selectorObjects == null) {
            // Collects every object whose type can be assigned to the value type, using
            // TypeFilter, and keeps the result for later calls.
            selectorObjects = ForgeIDEFunctions.getAllObjects(valueType, new TypeFilter());
        }
        return selectorObjects;
    }

    @NotNull
    public Type getValueType() {
        return valueType;
    }

    public boolean isReferenceNode() {
        return isReferenceNode;
    }

    /**
     * Two generic property nodes are equal when their properties and list flags are equal and,
     * below a list node, when they are at the same index.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GenericPropertyNode)) return false;

        final GenericPropertyNode that = (GenericPropertyNode)o;

        if (listNode != null ? !listNode.equals(that.listNode) : that.listNode != null) return false;
        if (!prop.equals(that.prop)) return false;
        // The index matters only for items of a list; two rows for the same property elsewhere are
        // equal whatever their index.
        if (parentNode instanceof GenericPropertyNode && ((GenericPropertyNode)parentNode).isListNode()) {
            if (index != that.index) return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The index is left out of the hash, so rows that equals treats as equal always hash
        // alike.
        int result = prop.hashCode();
        result = 31 * result + (listNode != null ? listNode.hashCode() : 0);
        return result;
    }

    private boolean hasValueCellEditor() {
        if (valueCellView == null) {
            // Asks the table model for a value cell view for the value type; a null answer means
            // the row has no own value cell.
            valueCellView = BaseTableModel.getValueCellView(valueType);
        }
        return valueCellView != null;
    }

    private class TypeFilter implements Function {

        @Override
        public Object invoke(Object... arguments) throws InvocationException {
            // Looks only at the first argument and answers true when its type can be assigned to
            // the node's value type.
            final Type objectType = TypeUtils.getType(arguments[0]);
            return valueType.isAssignableFrom(objectType);
        }
    }
}
