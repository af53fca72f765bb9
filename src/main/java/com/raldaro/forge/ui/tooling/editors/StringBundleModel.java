/*
 * Provides a table model that edits the custom strings of a namespace's string bundle. The
 * constructor turns each root entry whose key contains "custom." into a row keyed by the text
 * after that prefix and keeps the other entries aside. A key set keeps row names unique on rename,
 * and a flag allows only one blank row at a time. save merges the kept entries with the named
 * rows, prefixed again, and stores them in the bundle.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.data.editable.MutableStringBundle;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringBundleModel extends BaseTableModel<String, Editable> {
    private static final Type TYPE = (Type)Constants.NAMESPACE.getObject("StringBundleModel");
    public static final String BASE_NAME = "custom.";
    /**
     * Entries without the custom prefix, written back unchanged on save.
     */
    private Properties immutableProperties = new Properties();
    /**
     * Names of the current rows, without prefix, used to reject a rename to a name already taken.
     */
    private Set<String> keys = new LinkedHashSet<String>();
    private final MutableStringBundle stringBundle;
    /**
     * True while a blank row added by add has not yet been given a name or removed.
     */
    private boolean hasEmptyNode;

    protected StringBundleModel(@NotNull EditableNamespace namespace, @NotNull Locale locale) {
        super(TYPE, locale, null, null, null);
        stringBundle = namespace.getStringBundle();
        final List<StringBundleNode> list = new ArrayDataList<StringBundleNode>(StandardType.LIST.construct(new TypeArgument(StringBundleNode.TYPE)));
        final Properties properties = stringBundle.getRoot();
        // Properties is a hash table, so the initial row order follows its iteration order, not
        // the file order.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            final String entryKey = (String)entry.getKey();
            final String entryString = (String)entry.getValue();
            // The prefix is searched anywhere in the key, and everything up to and including it is
            // dropped: "custom.title" becomes row "title", saved back as "custom.title".
            int index = entryKey.indexOf(BASE_NAME);
            if (index != -1) {
                final String key = entryKey.substring(index + BASE_NAME.length());
                list.add(new StringBundleNode(key, entryString));
                keys.add(key);
            } else {
                immutableProperties.put(entryKey, entryString);
            }
        }
        objects.addAll(list);
        // The new-item row is added last, after the bundle rows.
        objects.add(new NewItemNode());
    }
    
    @Override
    public void add() {
        if (!hasEmptyNode) {
            // At most one blank row is inserted, just before the new-item row; further calls do
            // nothing until it is named or removed.
            objects.add(objects.size()-1, new StringBundleNode("", ""));
            emitPropertyChanged("objects", objects);
            hasEmptyNode = true;
        }
    }
    
    @Override
    public void remove(@NotNull BaseTableNode<String> currentNode) {
        String key = currentNode.getObject();
        objects.remove(currentNode);
        // An empty key marks the blank row, so removing it lets add insert another; a named row
        // frees its key for reuse.
        if (!StringUtils.isEmpty(key)) {
            keys.remove(key);
        } else {
            hasEmptyNode = false;
        }
        emitPropertyChanged("objects", objects);
    }
    
    @Override
    @NotNull
    protected String getNewObject() {
        // Rows are created directly in add, so the base class's new-object path is not used.
        throw new IllegalStateException("Not supported operation");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        StringBundleNode currentNode = (StringBundleNode)path.get(path.size()-1);
        String key = currentNode.getObject();
        if ("value".equals(columnId) && value instanceof String) {
            // Value edits go straight into the node and take effect in the bundle only on save.
            currentNode.setValue((String)value);
        } else if ("object".equals(columnId) && value instanceof String) {
            String newKey = (String)value;
            if (StringUtils.isEmpty(newKey)) {
                // Empty names are ignored, so a row cannot be turned back into a blank one.
                return;
            }
            // Naming the blank row (empty key) clears the flag, so add() may insert a new blank
            // row; renaming a named row leaves the flag as it is.
            hasEmptyNode &= !StringUtils.isEmpty(key);
            // A rename to the current name or to another row's name is silently ignored.
            if (!newKey.equals(key) && !keys.contains(newKey)) {
                keys.add(newKey);
                currentNode.setObject(newKey);
                keys.remove(key);
            }
        }
    }
    
    public void save() {
        // The bundle's root is replaced by the merged properties before being stored.
        stringBundle.setRoot(getProperties());
        stringBundle.store();
    }

    private Properties getProperties() {
        Properties properties = new Properties();
        // Kept entries go in first, then the rows are added under their prefixed keys.
        properties.putAll(immutableProperties);
        for (BaseTableNode<String> node : objects) {
            if (node instanceof StringBundleNode) {
                StringBundleNode bundleNode = (StringBundleNode)node;
                String key = bundleNode.getObject();
                // Blank rows are left out, so an unnamed row is not saved.
                if (StringUtils.isNotEmpty(key)) {
                    properties.put(BASE_NAME + key, bundleNode.getValue());
                }
            }
        }
        return properties;
    }
}
