package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedColumnHandler;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common model for viewing and editing modules and vsystem configurations
 */

public class ConfigurationTreeModel extends EditorTreeModel {

    public enum Mode {
        // Use NORMAL editor when editing a components configuration
        NORMAL,
        // Use OVERRIDE editor when editing a managed component's override configurations
        OVERRIDE,
        // Use STAMP editor when editing the configurations associated with a vSystem Template
        STAMP
    }

    private static final Log LOG = LogFactory.getLog(ConfigurationTreeModel.class);

    private static final String ADD_SUFFIX = "addIsManyInstance";

    private static final String[] COLUMN_NAMES = new String[]{"property", "type", "", "value"};

    private final SimplifiedColumnHandler columnHandler;
    private final Mode mode;
    private ConfigDataObject config;          // Currently bound configuration
    private boolean showAdvanced;             // setting used to indicate that advanced properties should be shown

    /**
     * Instantiates a new Configuration tree model.
     *
     * @param id   the id
     * @param mode the mode
     */
    public ConfigurationTreeModel(String id, Mode mode) {
        super(id);
        this.mode = mode;
        // The column layout comes from COLUMN_NAMES and is fixed for the life of the model.
        columnHandler = new SimplifiedColumnHandler(COLUMN_NAMES);
    }

    /**
     * Sets the showAdvanced property. If showAdvanced is true all properties will be shown. If
     * showAdvanced is false than only non advanced properties will be shown.
     *
     * @param showAdvanced the show advanced
     */
    public void setShowAdvanced(boolean showAdvanced) {
        this.showAdvanced = showAdvanced;
    }

    /**
     * Determines if the supplied node has visible children.
     *
     * @param node             the node in question
     * @param componentContext the component context
     *
     * @return true iff the supplied node has visible children
     */
    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Children are checked only when the node allows them, and the method returns on the first
        // visible child.
        boolean allowsChildren = ((TreeNode) node).allowsChildren(componentContext);
        if (allowsChildren) {
            List<?> children = getChildren(node, componentContext);
            for (Object child : children) {
                if (isVisible(componentContext, child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * refresh 'model' based on underlying user data
     *
     * @param componentContext the component context
     */
    @Override
    public void refresh(@NotNull ComponentContext componentContext) {
        ConfigurationTreeNode rootNode = (ConfigurationTreeNode) getRoot();
        if (!rootNode.allowsChildren(componentContext)) {
            // setConfiguration must have been called first; after cleanup, config is null and this
            // throws. One child node is built per top-level property of the bound type.
            ConfigType rootType = config.getType();
            for (ConfigProperty property : rootType.getProperties()) {
                PropertyNode node = createNode(rootNode, config, property);
                if (node != null) {
                    rootNode.addChild(node);
                }
            }
        }
    }

    @Override
    public Object getValueForSortingAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        // Sorting uses the same display values shown in the cells.
        return getValueAt(componentContext, node, column);
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        PropertyNode propNode = (PropertyNode) node;
        Locale locale = componentContext.getLocale();
        // Columns follow COLUMN_NAMES in order. Column 2 has a blank header and is always empty
        // text, and any index past 3 throws.
        if (column == 0) {
            return propNode.getText(locale);
        }
        if (column == 1) {
            return propNode.getDisplayType(componentContext);
        }
        if (column == 2) {
            return "";
        }
        if (column == 3) {
            return propNode.getDisplayValue(componentContext);
        }

        throw new IllegalArgumentException("invalid column index: " + column);
    }

    //
    // Column element methods
    //

    @Override
    public int getLevel(@NotNull Object node) {
        return ((SimpleTreeTableNode) node).getLevel();
    }

    @Override
    @NotNull
    public List<?> getTopColumnElements() {
        return columnHandler.getTopColumnElements();
    }

    @Override
    @NotNull
    public List<?> getChildColumnElements(@NotNull Object columnElement) {
        return columnHandler.getChildColumnElements(columnElement);
    }

    @Override
    @NotNull
    public Object getColumnElement(@NotNull String id) {
        return columnHandler.getColumnElement(id);
    }

    @Override
    @NotNull
    public String getColumnElementId(@NotNull Object columnElement) {
        return columnHandler.getColumnElementId(columnElement);
    }

    @Override
    @Nullable
    public String getHeaderTooltip(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        return null;
    }

    @Override
    @Nullable
    public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        String text = columnHandler.getHeader(componentContext, columnElement);
        // A blank header, as for column 2, is returned as it is without a lookup.
        if (StringUtils.isNotBlank(text)) {
            assert text != null;
            text = Constants.I18N.getString(componentContext.getLocale(), text);
        }
        return text;
    }

    /**
     * Returns the message to show when the tree is empty.
     *
     * @param componentContext the System context
     *
     * @return the tree is empty message
     */
    @Override
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return null;
    }

    @Override
    public Object getTooltip(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return ((PropertyNode) node).getTooltip(componentContext.getLocale(), column);
    }

    @Override
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // The node tooltip is the tooltip of the property-name column.
        return (String) getTooltip(componentContext, node, 0);
    }

    /**
     * Obtain the resulting configuration based on changes the user has made to the
     * bound configuration with the UI component.
     *
     * @return User-modified configuration
     */
    public ConfigDataObject getConfiguration() {
        // Create an "empty" version of user modified configuration
        ConfigType rootType = config.getType();
        // The result starts empty, so only properties that differ from their defaults, or are
        // marked clear-if-set, end up set. Everything else is unset.
        ConfigDataObject newRoot = new ConfigDataObjectImpl(rootType);

        // Hydrate values for top-level properties
        for (ConfigProperty property : rootType.getProperties()) {
            // Top-level complex properties with no changes are unset rather than attached as empty
            // objects.
            analyzeProperty(property, newRoot, (ConfigurationTreeNode) getRoot(), false);
        }
        return newRoot;
    }

    /**
     * Binds the specified configuration and adapts it for use within a tree.
     *
     * @param config Configuration to bind
     */
    public void setConfiguration(ConfigDataObject config) {
        SimpleTreeNode rootNode = getRoot();
        String rootId = rootNode.getUniqueId();
        // The new root reuses the old root's unique id, so every node id derived from it keeps the
        // same prefix. Children are built later by refresh.
        root = new ConfigurationTreeNode(config, rootId, rootId, false);
        this.config = config;
    }

    /**
     * Releases the configuration associated with the model.
     */
    public void cleanup() {
        // After this, getConfiguration and refresh need another setConfiguration call.
        getRoot().clear();
        config = null;
    }

    /**
     * Analyze property.
     *
     * @param property          the property
     * @param parentDObj        the parent d obj
     * @param parentNode        the parent node
     * @param setOnNoChildSet   the set on no child set
     *
     * @return true if the property has been set in the parentDObj as a result of this call
     */
    private boolean analyzeProperty(ConfigProperty property,
                                    ConfigDataObject parentDObj,
                                    ConfigurationTreeNode parentNode,
                                    boolean setOnNoChildSet) {

        if (property.isMany()) {
            List<Object> values = new ArrayList<Object>();
            if (hasChildPropertySet(property, values, parentNode)) {
                parentDObj.set(property, values);
                return true;
            }
            parentDObj.unset(property.getName());
            return false;
        } else {
            // Not array, per se, but if the value is a complex object, match up any properties
            // that have been set by the administrator with corresponding values from the DO tree
            ConfigType type = property.getValueType();
            // Complex values are rebuilt into a fresh object of the property's type from the
            // matching tree node's children.
            if (!type.isLeaf()) {
                ConfigDataObject dObj = new ConfigDataObjectImpl(type);
                if (hasChildPropertySet(property, dObj, parentNode)) {
                    parentDObj.set(property, dObj);
                    return true;
                } else if (setOnNoChildSet) {
                    parentDObj.set(property, dObj);
                } else {
                    parentDObj.unset(property.getName());
                }
                return false;
            } else {    // Leaf-based property
                PropertyNode propertyNode = findChild(property, parentNode);
                if (propertyNode != null) {
                    return setLeafProperty(parentDObj, propertyNode);
                } else {
                    LOG.warn("failed to find tree node corresponding to property: " + property.getName());
                    return false;
                }
            }
        }
    }

    /**
     * Has child property been set, and, if so, the values for the property are copied into the parent's
     * array.
     *
     * @param property  the property
     * @param instances the instances
     * @param parent    the parent
     *
     * @return true if the property has been set within the data object
     */
    private boolean hasChildPropertySet(ConfigProperty property,
                                        List<Object> instances,
                                        SimpleTreeNode parent) {
        PropertyNode propertyNode = findChild(property, parent);
        if (propertyNode == null) {
            LOG.warn("failed to find tree node corresponding to property: " + property.getName());
            return false;
        }

        List<? extends SimpleTreeNode> instanceNodes = propertyNode.getChildren();
        // Outside OVERRIDE mode the last child is always the add node, so it is left out of the
        // count. Example: two instances plus the add node give numInstances = 2. In OVERRIDE mode
        // no add node is created, so every child counts.
        int numInstances = (mode == Mode.OVERRIDE) ? instanceNodes.size() : instanceNodes.size() - 1;

        ConfigType type = property.getValueType();
        // Enum and leaf-typed arrays collect raw values, and instances with a null value are
        // skipped. Example: values [a, null, b] produce the list [a, b].
        if (type.isEnum() || TypeSupport.isLeaf((SimpleType) property.getValueType())) {
            boolean instanceSet = false;
            for (int i = 0; i < numInstances; i++) {
                PropertyNode instance = (PropertyNode) instanceNodes.get(i);
                Object value = instance.getValue();
                if (value != null) {
                    instanceSet = true;
                    instances.add(value);
                }
            }
            return instanceSet;
        } else {
            boolean instanceSet = false;
            for (int i = 0; i < numInstances; i++) {
                ConfigDataObject instanceDObj = new ConfigDataObjectImpl(type);
                PropertyNode instance = (PropertyNode) instanceNodes.get(i);
                List<? extends SimpleTreeNode> instanceKids = instance.getChildren();
                for (SimpleTreeNode instanceKid : instanceKids) {
                    PropertyNode kid = (PropertyNode) instanceKid;
                    // Passing true keeps nested complex children as empty objects inside each
                    // instance instead of unsetting them.
                    analyzeProperty(kid.getProperty(), instanceDObj, instance, true);
                }
                // Complex instances are always kept, even when none of their children differ from
                // defaults. This preserves array length and order.
                instanceSet = true;
                instances.add(instanceDObj);
            }
            return instanceSet;
        }
    }

    /**
     * Has child property been set, and, if so, the values for the property are copied into the
     * supplied data object.
     * <p/>
     * Note, if the property returned true from isMany, an additional array is created and the values
     * copied into it.
     *
     * @param property   the property
     * @param dataObject the data object
     * @param parentNode the parent node
     */
    private boolean hasChildPropertySet(ConfigProperty property,
                                        ConfigDataObject dataObject,
                                        SimpleTreeNode parentNode) {
        PropertyNode propertyNode = findChild(property, parentNode);
        if (propertyNode == null) {
            LOG.warn("failed to find tree node corresponding to property: " + property.getName());
            return false;
        }

        if (property.isMany()) {
            List<Object> values = new ArrayList<Object>();
            if (hasChildPropertySet(property, values, parentNode)) {
                dataObject.set(property, values);
                return true;
            }

            dataObject.unset(property.getName());
            return false;
        } else {
            ConfigType type = property.getValueType();
            // Complex, non-enum types recurse into each child property under this node. Enums and
            // types without properties are compared against their default as leaves.
            if (!type.isEnum() && !type.getProperties().isEmpty()) {

                boolean aGrandKidSet = false;
                for (ConfigProperty childProperty : type.getProperties()) {
                    ConfigType childType = childProperty.getValueType();

                    // don't clobber enumeration types and leaf types because we need to know ahead of time if its default/unset and not set it.
                    // this call recurse and will unset the property if its value is unchanged from the default.
                    boolean useParentDataObject = childType.isEnum() || childType.getProperties().isEmpty() || childProperty.isMany();
                    // Leaf, enum and array children are written straight into dataObject. A nested
                    // complex child gets its own object, which is attached only if something
                    // beneath it was set.
                    ConfigDataObject dObj = dataObject;
                    if (!useParentDataObject) {
                        dObj = new ConfigDataObjectImpl(childType);
                    }
                    boolean childSet = hasChildPropertySet(childProperty, dObj, propertyNode);
                    if (childSet) {
                        aGrandKidSet = true;

                        // see above, we didn't change the parent dataObject for some properties.
                        if (!useParentDataObject) {
                            dataObject.set(childProperty, dObj);
                        }
                    }
                }
                return aGrandKidSet;
            }

            return setLeafProperty(dataObject, propertyNode);
        }
    }

    /**
     * Sets the property value found in the specified nodeProperty in the supplied dataObject.
     *
     * @param dataObject   Config data object "owning" this property
     * @param propertyNode Node - with a leaf property - we wish to (possibly) set in dataObject
     *
     * @return True if the property's value has been explicitly set
     */
    private static boolean setLeafProperty(ConfigDataObject dataObject, PropertyNode propertyNode) {
        ConfigProperty property = propertyNode.getProperty();

        // If marked as "clear-if-set", simple mark property as set and return
        if (propertyNode.isClearIfSet()) {
            // Clear-if-set wins over any value comparison and always counts as set.
            dataObject.setClearIfSet(property);
            return true;
        }

        Object value = propertyNode.getValue();
        Object defaultValue = propertyNode.getDefault();
        ConfigType propertyType = property.getValueType();
        if (propertyType.isEnum()) {
            EnumConfigType enumConfigType = (EnumConfigType) propertyType;
            // The default is converted to the enum's data-object form so it can be compared with
            // the node value, which may be held that way.
            defaultValue = PropertyNode.getEnumDataObject(enumConfigType, defaultValue);
        }

        // Don't change anything if the property is not overridden
        boolean setDataObject = false;
        // A value is written only when it differs from the default, null-safely. Example: a null
        // default with a null value unsets the property and returns false.
        if (value == null) {
            if (!(defaultValue == null)) {
                setDataObject = true;
            }
        } else {
            if (!value.equals(defaultValue)) {
                setDataObject = true;
            }
        }

        if (setDataObject) {
            // Extract actual value after sniffing type; only set if property is overridden
            if (propertyType.isEnum() && value instanceof ConfigDataObject) {
                ConfigDataObject cdo = (ConfigDataObject) value;
                ConfigType type = cdo.getType();
                if (!type.isEnum()) {
                    String propertyName = property.getName();
                    LOG.error("not setting enum property \"" + propertyName + "\" because the value is a ConfigDataObject that is " +
                              "not an EnumConfigType. It is type: " + type.getName());
                    // A non-enum data object on an enum property is unset instead of being stored,
                    // and the call reports not set.
                    dataObject.unset(propertyName);
                    return false;
                }

                EnumConfigType enumType = (EnumConfigType) type;
                // Java-enum-based types are stored as the Java enum constant, not as the
                // data-object form used in the tree.
                if (enumType.isJavaEnumBased()) {
                    value = enumType.getJavaEnum(cdo);
                }
            }
            dataObject.set(property, value);
            return true;
        }

        dataObject.unset(property.getName());
        return false;
    }

    /**
     * Convenience method for locating a child node based on its corresponding property name.
     *
     * @param property the property
     * @param parent   the parent
     *
     * @return the property node
     */
    private static PropertyNode findChild(ConfigProperty property, SimpleTreeNode parent) {
        List<? extends SimpleTreeNode> kids = parent.getChildren();
        for (SimpleTreeNode child : kids) {
            PropertyNode kid = (PropertyNode) child;
            // This is a linear match on property name, and the first match wins. A null result is
            // logged by callers and treated as not set.
            if (property.getName().equals(kid.getProperty().getName())) {
                return kid;
            }
        }
        return null;
    }

    /**
     * Generates a new node for the supplied property, setting values from the supplied data object.
     *
     * @param parent           the parent
     * @param parentDataObject the parent data object
     * @param property         the property
     *
     * @return the property node
     */
    private PropertyNode createNode(ConfigurationTreeNode parent,
                                    ConfigDataObject parentDataObject,
                                    ConfigProperty property) {
        ConfigType type = property.getValueType();
        boolean isLeaf = type.isLeaf();
        boolean override = (mode == Mode.OVERRIDE);
        boolean selectable = true;
        // Arrays, complex values and, in OVERRIDE mode, non-overrideable properties can never be
        // selected.
        if (property.isMany()
            || !isLeaf
            || (override && !property.isOverrideable())) {
            selectable = false;
        }
        Object value;
        // Without a parent data object the node shows the property default and is never marked
        // clear-if-set.
        if (parentDataObject != null) {
            value = parentDataObject.get(property);
        } else {
            value = property.getDefault();
        }

        // Create and add a new node for the property
        String currentID = parent.getUniqueId() + "@|^" + property.getName();
        // Index -2 marks a property node rather than an array instance, so isLowerable rejects it.
        // Instances use their array position, -1 when alone, or Integer.MAX_VALUE when last of
        // several.
        PropertyNode node = new PropertyNode(currentID, property, value, -2, selectable, override,
                                             (parentDataObject != null) && parentDataObject.isClearIfSet(property));

        // Determine if we need to recursively add child nodes
        if (property.isMany()) {
            // Add instance nodes for MANY element in value list, if any exist
            if (value != null) {
                @SuppressWarnings("unchecked")
                List<Object> tmp = (List<Object>) value;
                addInstanceNodes(node, tmp);
            }

            // If not in override mode, create a the 'addIsManyInstance' node beneath current prop
            if (!override) {
                // Index -3 is what isAddNode tests for. The id must stay parent id + "@|^" +
                // ADD_SUFFIX, because addNode and deleteNode rebuild it exactly to detach this
                // node.
                node.addChild(new PropertyNode(node.getUniqueId() + "@|^" + ADD_SUFFIX, property, null,
                                               -3, false, override));
            }
        } else if (!isLeaf) {
            assert value == null || value instanceof ConfigDataObject
                    : "invalid assumption that value must be null or a ConfigDataObject";

            ConfigDataObject kidObj = null;
            if (value != null) {
                kidObj = (ConfigDataObject) value;
            }

            // Add nodes for each of the child properties
            addChildPropertyNodes(node, kidObj, type.getProperties());
        }
        return node;
    }

    /**
     * Recursively add predefined "instance" nodes for the values in the property's array.
     *
     * @param parent    the parent
     * @param instances the instances
     */
    private void addInstanceNodes(PropertyNode parent,
                                  List<Object> instances) {
        ConfigProperty parentProperty = parent.getProperty();
        if (instances.isEmpty()) {
            // A required array with no values still gets one blank instance, except in STAMP mode.
            // Its value is an empty data object only when the type has child properties; otherwise
            // it is null.
            if (mode != Mode.STAMP && parentProperty.isRequired()) {
                String instanceNodeId = parent.getUniqueId() + "@|^" +
                        parentProperty.getName() + parent.getNextChildIndex();
                ConfigDataObject value = null;
                ConfigType type = parentProperty.getValueType();
                if (!type.getProperties().isEmpty()) {
                    value = new ConfigDataObjectImpl(type);
                }
                createInstanceNode(instanceNodeId, -1, value, parent);
            }
            return;
        }

        for (int i = 0; i < instances.size(); i++) {
            String instanceNodeId = parent.getUniqueId() + "@|^" + parentProperty.getName() +
                    parent.getNextChildIndex();

            // Assign an id that defines this instance's position within the array
            int index = i;
            // The last instance never keeps its plain position. Example: three values get indices
            // 0, 1 and MAX_VALUE; a single value gets -1, so it is neither raisable nor lowerable.
            if (index == instances.size() - 1) {
                if (instances.size() == 1) {
                    index = -1;
                } else {
                    index = Integer.MAX_VALUE;
                }
            }
            // Create instance node with tree fully recursed, as necessary
            createInstanceNode(instanceNodeId, index, instances.get(i), parent);
        }
    }

    /**
     * Create instance node.
     *
     * @param instanceNodeId the instance node id
     * @param index          the index
     * @param value          the value
     * @param parent         the parent
     *
     * @return the property node
     */
    private PropertyNode createInstanceNode(String instanceNodeId, int index, Object value, PropertyNode parent) {
        boolean override = (mode == Mode.OVERRIDE);
        ConfigProperty parentProperty = parent.getProperty();

        PropertyNode instanceNode;
        // Enum values always become leaf instances. A null or data-object value gets child
        // property nodes and is selectable only when its type has no child properties.
        if (!parentProperty.getValueType().isEnum() && ((value == null) || (value instanceof ConfigDataObject))) {
            Collection<ConfigProperty> childProperties = parentProperty.getValueType().getProperties();
            instanceNode = new PropertyNode(instanceNodeId, parentProperty, value, index, childProperties.isEmpty(), override);
            parent.addChild(instanceNode);
            addChildPropertyNodes(instanceNode, (ConfigDataObject) value, childProperties);

        } else {
            // Leaf instance node holding the value itself
            instanceNode = new PropertyNode(instanceNodeId, parentProperty, value, index, !override, override);
            // A leaf instance is editable except in OVERRIDE mode.
            parent.addChild(instanceNode);
        }
        return instanceNode;
    }

    /**
     * Add nodes representing child properties.
     *
     * @param parent           the parent
     * @param parentDataObject the parent data object
     * @param childProperties  the child properties
     */
    private void addChildPropertyNodes(PropertyNode parent,
                                       ConfigDataObject parentDataObject,
                                       Collection<? extends ConfigProperty> childProperties) {
        for (ConfigProperty kidProperty : childProperties) {
            PropertyNode kid = createNode(parent, parentDataObject, kidProperty);
            parent.addChild(kid);
        }
    }

    //
    // Models that support runtime addition of instances to an array of config properties should
    // implement the following interface.
    //

    @Override
    public boolean isAddNode(@NotNull Object node) {
        // OVERRIDE mode creates no add nodes, and the root is never one.
        if (mode == Mode.OVERRIDE || getRoot().equals(node)) {
            return false;
        }
        if (!(node instanceof PropertyNode)) {
            LOG.error("unable to determine node appendability since node is not a PropertyNode");
            return false;
        }
        PropertyNode propertyNode = (PropertyNode) node;
        return (propertyNode.getIndex() == -3);
    }

    @Override
    @Nullable
    public Object addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
        Object node = getNode(parentId);
        if (node == null) {
            LOG.error("unable to add node since parent node not found, id: " + parentId);
            return null;
        }
        if (!(node instanceof PropertyNode)) {
            LOG.error("unable to add node since parent node is not a PropertyNode, id: " + parentId);
            return null;
        }

        PropertyNode parentNode = (PropertyNode) node;
        if (!parentNode.isMany()) {
            LOG.error("unable to add node since parent node is not for an isMany property, id: " + parentId);
            return null;
        }
        // The add node is detached first so that kids holds only instances. It is appended again
        // after the new instance so it stays the last child.
        SimpleTreeNode addNode = parentNode.removeChild(parentId + "@|^" + ADD_SUFFIX);
        if (addNode == null) {
            LOG.error("unable to add node ADD_INDEX node is missing from parent node, id: " + parentId);
            return null;
        }

        List<? extends SimpleTreeNode> kids = parentNode.getChildren();
        int index;
        if (kids.isEmpty()) {
            index = -1;
        } else {
            index = Integer.MAX_VALUE;
            // the last kid is now the second last kid...and must have its index updated
            int numCurrentKids = kids.size();
            PropertyNode lastKid = (PropertyNode) kids.get(numCurrentKids - 1);
            // The old last instance held -1 or MAX_VALUE and now becomes an inner element.
            // Example: with instances [0, MAX] it becomes 1, and the new node takes MAX_VALUE.
            lastKid.setIndex(numCurrentKids - 1);
        }
        String instanceNodeId = parentNode.getUniqueId() + "@|^" +
                parentNode.getProperty().getName() + parentNode.getNextChildIndex();

        PropertyNode newNode = createInstanceNode(instanceNodeId, index, null, parentNode);
        parentNode.addChild(addNode);

        return newNode;
    }

    @Override
    public boolean isDeletable(@NotNull Object node) {
        if (mode == Mode.OVERRIDE) {
            return false;
        }
        if (!(node instanceof PropertyNode)) {
            LOG.error("unable to determine node deletability since node is not a PropertyNode");
            return false;
        }
        PropertyNode propertyNode = (PropertyNode) node;
        // Only array instances are deletable: the property is many, the node itself is not the
        // many container, and it is not the add node. OVERRIDE mode never allows deletion.
        return propertyNode.getProperty().isMany() && !propertyNode.isMany() && !this.isAddNode(node);
    }

    @Override
    public boolean deleteNode(@NotNull String uniqueId, @NotNull ComponentContext componentContext) {
        // check node is still in the model
        PropertyNode node = (PropertyNode) getNode(uniqueId);
        if (node == null) {
            LOG.error("failed to delete node, id=" + uniqueId + " since it's not in the model");
            return false;
        }

        SimpleTreeNode parent = node.getParent();
        assert parent != null;    // parent of an instance node won't be null (at least the addNode)
        // The add node is taken out before renumbering so the loop below sees instances only. It
        // is re-added at the end so it remains last.
        SimpleTreeNode addNode = parent.removeChild(parent.getUniqueId() + "@|^" + ADD_SUFFIX);
        if (addNode == null) {
            LOG.error("failed to delete since ADD_INDEX node is missing from parent, id=" + parent.getUniqueId());
            return false;
        }
        // remove the node from the tree.
        parent.removeChild(uniqueId);

        if (!(parent instanceof PropertyNode)) {
            LOG.error("deleted node but its parent was not a PropertyNode, id: " + uniqueId);
            return false;
        }
        List<PropertyNode> propertyNodes = (List<PropertyNode>) parent.getChildren();

        // if there still remains kids they indices will need to be updated
        if (!propertyNodes.isEmpty()) {
            // update indices of remaining kids
            int numKids = propertyNodes.size();
            // Renumbering follows the same rule as addInstanceNodes: a lone survivor gets -1;
            // otherwise positions are 0..n-2 and the last gets MAX_VALUE.
            PropertyNode lastKid = propertyNodes.get(numKids - 1);
            if (numKids == 1) {
                // the last kids is the only kid, so its index is -1
                lastKid.setIndex(-1);
            } else {
                for (int i = 0; i < numKids - 1; i++) {
                    PropertyNode propertyNode = propertyNodes.get(i);
                    propertyNode.setIndex(i);
                }

                lastKid.setIndex(Integer.MAX_VALUE);
            }
        }
        // This must run after renumbering. hasChildPropertySet assumes the add node is the final
        // child.
        parent.addChild(addNode);

        return true;
    }

    //
    //
    // Raising and lowering of instance nodes
    //

    @Override
    public boolean isRaisable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (!(node instanceof PropertyNode)) {
            LOG.error("unable to determine node raisability since node is not a PropertyNode");
            return false;
        }
        PropertyNode propertyNode = (PropertyNode) node;
        // Only index 0, -1, -2 and -3 fail this test. MAX_VALUE, the last of several instances,
        // can be raised.
        return propertyNode.getIndex() > 0;
    }

    @Override
    public boolean raiseNode(@NotNull Object aNode) {
        PropertyNode node = (PropertyNode) aNode;
        if (!node.raise()) {
            LOG.error("failed to raise node, id= " + node.getUniqueId());
            return false;
        }

        SimpleTreeNode parent = node.getParent();
        assert parent != null;    // only an add node doesn't have a parent
        List<PropertyNode> kids = (List<PropertyNode>) parent.getChildren();
        // The bound stops before the last child, which is the add node. The sibling after the
        // raised node is always a real instance.
        for (int i = 0; i < kids.size() - 1; i++) {
            PropertyNode kid = kids.get(i);
            if (node == kid) {
                PropertyNode nextKid = kids.get(i + 1);
                updateIndices(kid, nextKid, i, kids.size());
                return true;
            }
        }
        LOG.error("failed to raise node, indices not updated, id= " + node.getUniqueId());
        return false;
    }

    @Override
    public boolean isLowerable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (!(node instanceof PropertyNode)) {
            LOG.error("unable to determine node lowerability since node is not a PropertyNode");
            return false;
        }
        int index = ((PropertyNode) node).getIndex();
        // A sole instance (-1), a property node (-2), the add node (-3) and the last instance
        // (MAX_VALUE) cannot move down.
        return (index != -3) && (index != -2) && (index != -1)
               && (index != Integer.MAX_VALUE);
    }

    /**
     * Lower node boolean.
     *
     * @param aNnode the aNnode
     *
     * @return the boolean
     */
    @Override
    public boolean lowerNode(@NotNull Object aNnode) {
        PropertyNode node = (PropertyNode) aNnode;
        if (!node.lower()) {
            LOG.error("failed to lower node, id= " + node.getUniqueId());
            return false;
        }

        SimpleTreeNode parent = node.getParent();
        assert parent != null;    // only an add node doesn't have a parent
        List<PropertyNode> kids = (List<PropertyNode>) parent.getChildren();
        // The loop starts at 1 because a lowered node always has a predecessor. It stops before
        // the add node. The previous sibling takes position i - 1 and the lowered node takes i, or
        // MAX_VALUE if it is now last.
        for (int i = 1; i < kids.size() - 1; i++) {
            PropertyNode kid = kids.get(i);
            if (node == kid) {
                PropertyNode prevKid = kids.get(i - 1);
                updateIndices(prevKid, kid, i - 1, kids.size());
                return true;
            }
        }
        LOG.error("failed to lower node, indices not updated, id= " + node.getUniqueId());
        return false;
    }

    /**
     * Update indices.
     *
     * @param kid     The kid node that has had its index changed. This is the kid that is being raised
     * @param nextKid The nextKid node that has had its index changed. This is sibling kid that is lowered
     * @param kidIdx  the kidIdx
     * @param numKids the num kids
     */
    private void updateIndices(PropertyNode kid, PropertyNode nextKid, int kidIdx, int numKids) {
        assert mode != Mode.OVERRIDE : "invalid assumption that method is not called in override mode";

        // Both nodes are renumbered from where they now sit in the parent's list. The earlier one
        // gets its plain position; the later one gets the next position, or MAX_VALUE if it is
        // last.
        kid.setIndex(kidIdx);
        // Positions count the trailing add node, so the last real instance sits at numKids - 2.
        // When the lower sibling lands there it takes Integer.MAX_VALUE instead of a plain
        // position. Example: three instances plus the add node make numKids = 4, so kidIdx 1
        // leaves nextKid at position 2 and it becomes MAX_VALUE.
        if (kidIdx == (numKids - 3)) {
            // work with the unmodified kidIdx for simplicity
            nextKid.setIndex(Integer.MAX_VALUE);
        } else {
            nextKid.setIndex(kidIdx + 1);
        }
    }

    /**
     * @param componentContext the ComponentContext
     * @param node             The node for which to compute the styles that will be applied to its row element
     * @param col              The column number (zero based)
     *
     * @return styles
     */
    @Override
    @NotNull
    public Set<String> getStyles(@NotNull ComponentContext componentContext, @NotNull Object node, int col) {
        Set<String> styles = new HashSet<String>(2);
        if (node instanceof PropertyNode) {
            PropertyNode pn = (PropertyNode) node;
            ConfigType type = pn.getProperty().getValueType();
            Class<?> editorClass = type.getEditorClass();
            // The inline style applies only to the value column, and only when the editor class's
            // simple name matches.
            if (col == 3 && editorClass != null && "DataObjectTypeEditor".equals(editorClass.getSimpleName())) {
                styles.add("inlineEditor");
            }
            // Dim and propertySet are mutually exclusive. Bold is added only in NORMAL mode for
            // required properties that are dim.
            if (pn.isDim(componentContext)) {
                styles.add("dim");
                if (mode == Mode.NORMAL && pn.isRequired()) {
                    styles.add("bold");
                }
            } else {
                styles.add("propertySet");
            }
        }
        return styles;
    }

    /**
     * Not implemented because this model supports stylings on a column-by-column basis - see getStyles(node, col).
     */
    @Override
    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        throw new UnsupportedOperationException("use overloaded getStyle instead");
    }

    /**
     * @return true iff this model supports visibility.
     */
    @Override
    public boolean isSupportVisibilityForNodes() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible(@NotNull ComponentContext componentContext, @NotNull Object node) {
        if (node instanceof PropertyNode) {
            PropertyNode propertyNode = (PropertyNode) node;
            ConfigProperty property = propertyNode.getProperty();

            // Private properties are hidden regardless of any setting.
            if (property.isPrivate()) {
                return false;
            }

            // Advanced properties are hidden unless setShowAdvanced(true) was called.
            if (!showAdvanced && property.getLevel() == ConfigProperty.Level.advanced) {
                return false;
            }

            boolean processLegacyProperty = false;
            if (property.hasTag(ConfigProperty.Tag.legacy)) {
                CustomSettings customSettings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
                if (!(Boolean) customSettings.getOptions().get("alwaysShowLegacyConfigProperties")) {
                    processLegacyProperty = true;
                }
            }

            // Deprecated properties, and legacy ones unless the user option says always show,
            // appear only when they carry a set or non-default value.
            if (property.hasTag(ConfigProperty.Tag.deprecated) || processLegacyProperty) {
                Object value = propertyNode.getValue(); // user set value
                // if we find none-defualt or set values we display this.
                if (property.isMany()) {
                    // we might be a place holder since we are many :(
                    if (propertyNode.getIsManyIndex() == -1) {// this is "infact" the property its self so do have value?
                        // For the array property itself, a null value counts as visible, and only
                        // an empty collection hides it.
                        return value == null ? true : !((Collection<?>) value).isEmpty();
                    } else {
                        return true; // we are the actual value if we are this far
                    }
                } else {
                    ConfigType propertyType = property.getValueType();
                    if (propertyType.isLeaf()) {
                        Object aDefault = property.getDefault(); // Default value
                        if (aDefault == null) {
                            return value != null;
                        } else {
                            if (propertyType.isEnum()) {
                                EnumConfigType enumConfigType = (EnumConfigType) propertyType;
                                // A Java-enum default is turned into its enum data object by name
                                // so it compares like the node value.
                                if (enumConfigType.isJavaEnumBased()) {
                                    aDefault = enumConfigType.getEnumDataObject(((Enum<?>) aDefault).name());
                                }

                            }
                            return !aDefault.equals(value);
                        }
                    } else {
                        return value != null;
                    }
                }
            }
        }

        return true;
    }
}
