/*
 * Backs an editable table of a type's enum constants. setType loads each instance of a StdType
 * into an Entry row, keeping the value on the data object and the name and description in the row.
 * The table methods then read, add, delete and reorder those rows. updateType writes the valid
 * rows back as the type's instances, logging each rejected row, and setStrings stores names and
 * descriptions through a WritableStringLoader. setType must run first, because updateType and
 * addNode use the type it stores.
 */
package com.raldaro.wcf.portal.editors.moduletype;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.strings.WritableStringLoader;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.wcfdo.StdDataObject;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.models.IndexedListTreeTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EnumsModel extends IndexedListTreeTableModel<EnumsModel.Entry> {
    private static final String VALUE_PROPERTY_NAME = "value";

    private static final String VALUE = "value";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";

    private static final String MODE_ANNOTATION = "editMode";
    private static final String MODE_WRITABLE = "wcfEditor";

    /**
     * Column order matches getValueAt: 0 is a blank cell, 1 the value, 2 the name and 3 the
     * description marker.
     */
    private static final String[] COLUMN_NAMES = new String[]{"", VALUE, NAME, DESCRIPTION};

    /**
     * Rows in display order; a row's position becomes the "index" set on its instance in
     * updateType.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    private StdType type;

    EnumsModel() {
        super(COLUMN_NAMES, Constants.I18N, true, true, false);
    }

    /**
     * Replaces every row with the type's current instances, reading name and description in
     * Locale.ROOT. Each instance is cast to StdDataObject, so the type's instances must be of that
     * class. The editMode annotation set here is cleared again by updateType.
     */
    void setType(@NotNull StdType type) {
        this.type = type;
        type.setAnnotation(MODE_ANNOTATION, MODE_WRITABLE);
        entries.clear();
        Collection<DataObject> enums = type.getInstances();
        for (DataObject anEnum : enums) {
            StdDataObject stdDataObject = (StdDataObject) anEnum;
            stdDataObject.setMode(false);
            Entry entry = new Entry(stdDataObject);
            entry.name = DataSourceTypeUtils.getEnumName(anEnum, Locale.ROOT);
            entry.description = DataSourceTypeUtils.getEnumDescription(anEnum, Locale.ROOT);
            entries.add(entry);
        }
    }

    /**
     * Rows are rejected, logged and skipped when the value is empty or equals the localized
     * "notSet" text, when an earlier accepted row has the same value, or when the name is empty or
     * "notSet". Positions in messages are 1-based. Accepted rows keep their row position as
     * "index", so indexes can have gaps. Example: values "a", "a", "b" add row 1 with index 0, log
     * row 2 as a duplicate, and add row 3 with index 2.
     */
    void updateType(LogBuffer log, Locale locale) {
        type.setAnnotation(MODE_ANNOTATION, null);
        type.clearInstances();
        String notSet = Constants.I18N.getString(locale, "notSet");
        int numEnums = entries.size();
        Set<String> values = new HashSet<String>(numEnums);
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            StdDataObject anEnum = entry.dataObject;
            String value = entry.getEnumValue();
            if (notSet.equals(value) || StringUtils.isEmpty(value)) {
                log.error(Constants.I18N.getString(locale, "enumValueNotSet", i + 1));
            } else if (values.contains(value)) {
                log.error(Constants.I18N.getString(locale, "duplicateEnumValue", value));
            } else if (notSet.equals(entry.name) || StringUtils.isEmpty(entry.name)) {
                log.error(Constants.I18N.getString(locale, "enumNameNotSet", i + 1));
            } else {
                // Only accepted values are recorded, so a row rejected for a missing name does not
                // block a later row with the same value.
                values.add(value);
                anEnum.set("index", i);
                type.addInstance(anEnum);
            }
        }
    }

    /**
     * For each row, the trimmed name and description are written under the data object's localized
     * value keys. A blank field or one equal to the "notSet" text leads to no setString call for
     * that key.
     */
    void setStrings(WritableStringLoader resourceBundle, Locale locale) {
        String notSet = Constants.I18N.getString(locale, "notSet");
        for (Entry entry : entries) {
            StdDataObject anEnum = entry.dataObject;
            String name = StringUtils.trimToNull(entry.name);
            if (name != null && !notSet.equals(name)) {
                String key = anEnum.getLocalizedValueKey(NAME);
                resourceBundle.setString(key, name);
            }
            String description = StringUtils.trimToNull(entry.description);
            if (description != null && !notSet.equals(description)) {
                String key = anEnum.getLocalizedValueKey(DESCRIPTION);
                resourceBundle.setString(key, description);
            }
        }
    }

    /**
     * Field names match COLUMN_NAMES. A blank name or description becomes null. A blank value
     * becomes "" on the data object, which updateType then rejects as not set.
     */
    void updateField(String field, int index, Object value) {
        Entry entry = entries.get(index);
        if (NAME.equals(field)) {
            entry.name = StringUtils.trimToNull((String) value);
        } else if (DESCRIPTION.equals(field)) {
            entry.description = StringUtils.trimToNull((String) value);
        } else if (VALUE.equals(field)) {
            String valueString = StringUtils.trimToEmpty((String) value);
            entry.dataObject.set(VALUE_PROPERTY_NAME, valueString);
        } else {
            throw new IllegalArgumentException("unknown field: " + field);
        }
    }

    void cleanup() {
        entries.clear();
    }

    /**
     * The placeholder row for adding shows blanks. Column 3 returns only a "(set)" or "notSet"
     * marker, not the description text.
     */
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        if (isAddNode(node)) {
            return "";
        }

        Entry entry = (Entry) node;
        if (column == 0) {
            return "";
        } else if (column == 1) {
            return entry.dataObject.get(VALUE_PROPERTY_NAME, null);
        } else if (column == 2) {
            return entry.name;
        } else if (column == 3) {
            Locale locale = componentContext.getLocale();
            if (entry.description != null) {
                return Constants.I18N.getString(locale, "(set)");
            } else {
                return Constants.I18N.getString(locale, "notSet");
            }
        } else {
            throw new IllegalArgumentException("unexpected column index");
        }
    }

    @Nullable
    protected Entry getNode(int index) {
        return entries.get(index);
    }

    protected int getNodeIndex(@NotNull Entry node) {
        return entries.indexOf(node);
    }

    @NotNull
    protected List<Entry> getRootChildren() {
        // Returns a new list, so callers that change it do not change the rows.
        List<Entry> kids = new ArrayList<Entry>(entries.size() + 1);
        kids.addAll(entries);
        return kids;
    }

    @Nullable
    public Entry addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
        StdDataObject anEnum = new StdDataObject(type);
        anEnum.set(VALUE_PROPERTY_NAME, "");
        Entry entry = new Entry(anEnum);
        entries.add(entry);
        return entry;
    }

    protected void deleteNode(int index) {
        entries.remove(index);
    }

    /**
     * The first row cannot be raised and the last cannot be lowered.
     */
    public boolean isRaisable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (isAddNode(node)) {
            return false;
        }
        int i = entries.indexOf(node);
        return i != 0;
    }

    public boolean isLowerable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (isAddNode(node)) {
            return false;
        }
        int i = entries.indexOf(node);
        return i != entries.size() - 1;
    }

    /**
     * Removes the node and reinserts it one place earlier. isRaisable must be checked first, since
     * for the first row i - 1 is -1.
     */
    public boolean raiseNode(@NotNull Object node) {
        int i = entries.indexOf(node);
        if (i == -1) {
            return false;
        }
        entries.remove(node);
        entries.add(i - 1, (Entry) node);
        return true;
    }

    /**
     * After removal the list is one shorter, so inserting at i + 1 puts the node just after its
     * former neighbour. Example: lowering A in [A, B, C] gives i = 0, then [B, C], then [B, A, C].
     */
    public boolean lowerNode(@NotNull Object node) {
        int i = entries.indexOf(node);
        if (i == -1) {
            return false;
        }
        entries.remove(node);
        entries.add(i + 1, (Entry) node);
        return true;
    }

    /**
     * One table row. The value lives on the data object's "value" property, while name and
     * description stay here until setStrings writes them.
     */
    static class Entry {
        private StdDataObject dataObject;
        private String name;
        private String description;

        private Entry(StdDataObject dataObject) {
            this.dataObject = dataObject;
        }

        String getEnumValue() {
            return (String) dataObject.get(VALUE_PROPERTY_NAME, null);
        }

        String getDescription() {
            return description;
        }
    }
}
