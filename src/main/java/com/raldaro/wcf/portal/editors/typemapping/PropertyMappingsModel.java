package com.raldaro.wcf.portal.editors.typemapping;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeNodeModel;
import com.raldaro.wcf.portal.util.PropertyComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree of the properties of a type mapping's data type, each node holding the renderer and style mapped to its property.
 */
class PropertyMappingsModel extends TreeNodeModel {
    private final SimpleTreeNode root = new SimpleTreeNode("", "", false);

    /**
     * Shows the public properties of the mapping's data type, with the mapping's renderers and styles.
     */
    void setTypeMapping(@NotNull TypeMapping typeMapping, @NotNull Locale locale) {
        root.clear();
        Type type = TypeRegistry.getType(typeMapping.getDatasourceType(), typeMapping.getDataType());
        if (type == null) {
            return;
        }
        List<Property> properties = new ArrayList<Property>(type.getPublicProperties());
        Collections.sort(properties, PropertyComparator.getInstance(locale));
        for (Property property : properties) {
            boolean childrenAllowed = property.getValueType() instanceof Type;
            root.addChild(new PropertyMappingNode(property.getName(), property, typeMapping, property.getName(locale), childrenAllowed));
        }
    }

    /**
     * The renderers and styles set on the nodes, by property path.
     */
    @NotNull
    Map<String, PropertyMapping> getPropertyMappings() {
        Map<String, PropertyMapping> mappings = new LinkedHashMap<String, PropertyMapping>();
        for (SimpleTreeNode node : root.getChildren()) {
            ((PropertyMappingNode) node).addPropertyMappings(mappings);
        }
        return mappings;
    }

    void clear() {
        root.clear();
    }

    public void refresh(@NotNull ComponentContext componentContext) {
    }

    @NotNull
    public Object getRoot() {
        return root;
    }

    /**
     * The node of the property path ("a/b"), walking down the loaded nodes; null when there is none.
     */
    @Nullable
    public PropertyMappingNode getNode(@NotNull String uniqueId) {
        SimpleTreeNode node = root;
        int end = -1;
        do {
            end = uniqueId.indexOf('/', end + 1);
            node = node.getChild(end < 0 ? uniqueId : uniqueId.substring(0, end));
        } while (node != null && end >= 0);
        return (PropertyMappingNode) node;
    }

    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node != root;
    }
}
