/*
 * Backs an editable table of the properties a StdType declares. setType wraps each declared
 * property in an Entry, and updateType replaces the type's declared properties with the rows that
 * have a unique, set name. setStrings writes display names and descriptions through a
 * WritableStringLoader. Display name and description are edited in the row itself. Name, data
 * type, list, reference and default are passed to the StdProperty constructor, so editing any of
 * them replaces the row's property with a new one that keeps the old annotations.
 */
package com.raldaro.wcf.portal.editors.moduletype;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.strings.WritableStringLoader;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.StdProperty;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.models.IndexedListTreeTableModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PropertiesModel extends IndexedListTreeTableModel<PropertiesModel.Entry> {
    private static final String NAME = "name";
    private static final String DISPLAY_NAME = "displayName";
    static final String DATA_TYPE = "dataType";
    static final String LIST = "list";
    static final String DESCRIPTION = "description";
    static final String REFERENCE = "reference";
    static final String DEFAULT_VALUE = "defaultValue";
    static final String ANNOTATIONS = "annotations";

    /**
     * Column order matches the indexes 0 to 8 handled in getValueAt.
     */
    private static final String[] COLUMN_NAMES = new String[]{
        "", NAME, DISPLAY_NAME, DATA_TYPE, LIST, DESCRIPTION, REFERENCE, DEFAULT_VALUE, ANNOTATIONS
    };

    private final List<Entry> entries = new ArrayList<Entry>();

    private StdType type;

    PropertiesModel() {
        super(COLUMN_NAMES, Constants.I18N, true, true, false);
    }

    /**
     * Replaces every row with the type's declared properties, each cast to StdProperty.
     */
    void setType(@NotNull StdType type) {
        this.type = type;
        entries.clear();
        for (Property property : type.getDeclaredProperties()) {
            Entry entry = new Entry((StdProperty) property);
            entries.add(entry);
        }
    }

    /**
     * Clears the declared properties and re-adds the rows in order. A row whose name is empty or
     * equals the localized "notNamed" text is logged by its 1-based position and skipped. A name
     * already accepted earlier is logged as a duplicate and skipped. Example: names "id", "" and
     * "id" add row 1, log row 2 as not named and log "id" as a duplicate.
     */
    void updateType(LogBuffer log, Locale locale) {
        type.clearDeclaredProperties();
        String notNamed = Constants.I18N.getString(locale, "notNamed");
        int numProperties = entries.size();
        Set<String> names = new HashSet<String>(numProperties);
        for (int i = 0; i < numProperties; i++) {
            Entry entry = entries.get(i);
            StdProperty property = entry.getProperty();
            String name = property.getName();
            if (notNamed.equals(name) || StringUtils.isEmpty(name)) {
                log.error(Constants.I18N.getString(locale, "propertyNotNamed", i + 1));
            } else if (names.contains(name)) {
                log.error(Constants.I18N.getString(locale, "duplicatePropertyName", name));
            } else {
                names.add(name);
                type.addProperty(property);
            }
        }
    }

    /**
     * A display name or description is written under the property's i18n key only when
     * isAttributeSet accepts it. Text equal to the property's own name counts as unset, which
     * matches the Entry constructor leaving such values null.
     */
    void setStrings(WritableStringLoader resourceBundle, Locale locale) {
        String notSet = Constants.I18N.getString(locale, "notSet");
        for (Entry entry : entries) {
            StdProperty property = entry.getProperty();
            String name = property.getName();

            String displayName = entry.displayName;
            if (isAttributeSet(displayName, property.getName(), notSet)) {
                String key = property.getNameI18nKey();
                resourceBundle.setString(key, displayName);
            }

            String description = entry.getDescription();
            if (isAttributeSet(description, name, notSet)) {
                String key = property.getDescriptionI18nKey();
                resourceBundle.setString(key, description);
            }
        }
    }

    /**
     * Example: "Customer ID" for a property named "customerId" returns true; "customerId", null or
     * the "notSet" text returns false.
     */
    private static boolean isAttributeSet(String value, String propertyName, @NotNull String notSet) {
        return value != null && !(value.equals(propertyName)) && !notSet.equals(value);
    }

    /**
     * Display name and description are trimmed to null and stored in the row. Any other field
     * starts from the current property's attributes, changes one of them and builds a replacement.
     * An unknown field throws before anything is replaced, so the row stays unchanged.
     */
    void updateField(String field, int index, Object value) {
        Entry entry = entries.get(index);
        if (DISPLAY_NAME.equals(field)) {
            entry.displayName = StringUtils.trimToNull((String) value);
        } else if (DESCRIPTION.equals(field)) {
            entry.description = StringUtils.trimToNull((String) value);
        } else { // any other field requires creating a new property
            StdProperty property = entry.getProperty();
            String name = property.getName();
            Type valueType = property.getValueType();
            boolean isMany = property.isMany();
            boolean isReference = property.isReference();
            Object defaultValue = property.getDefault();
            if (NAME.equals(field)) {
                // Trimmed to "" rather than null, so a blank name reaches updateType as empty and
                // is rejected there.
                name = StringUtils.trimToEmpty((String) value);
            } else if (DATA_TYPE.equals(field)) {
                Type newType = (Type) value;
                // The old default is dropped unless TypeSupport reports the new type assignable
                // from the old one. Enum types force a reference. Other non-data-object types
                // force a non-reference. Data object types keep the current flag.
                if (!TypeSupport.isAssignableFrom(newType, valueType)) {
                    defaultValue = null;
                }
                valueType = newType;
                if (valueType.isEnum()) {
                    isReference = true;
                } else if (!TypeSupport.isDataObject(valueType)) {
                    isReference = false;
                }
            } else if (LIST.equals(field)) {
                // Boolean.valueOf is true only for "true" in any case. Turning list on clears the
                // default.
                isMany = Boolean.valueOf((String) value);
                if (isMany) {
                    defaultValue = null;
                }
            } else if (REFERENCE.equals(field)) {
                isReference = Boolean.valueOf((String) value);
            } else if (DEFAULT_VALUE.equals(field)) {
                defaultValue = value;
            } else {
                throw new IllegalArgumentException("unknown field: " + field);
            }
            entry.property = createProperty(type, name, valueType, isMany, isReference, defaultValue, property);
        }
    }

    /**
     * Copies each annotation of the original, looked up by its annotation property's name, so
     * replacing the property does not lose annotations.
     */
    private static StdProperty createProperty(StdType containingType, String name, Type valueType, boolean many, boolean reference, Object defaultValue, StdProperty originalProperty) {
        StdProperty property = new StdProperty(containingType, name, valueType, many, reference, defaultValue);
        for (Property p : originalProperty.getAnnotationProperties()) {
            String n = p.getName();
            property.setAnnotation(n, originalProperty.getAnnotation(n));
        }
        return property;
    }

    void cleanup() {
        entries.clear();
    }

    /**
     * Columns 5 and 8 return only a "(set)" or "notSet" marker. The other columns show the
     * property's current attributes.
     */
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        if (isAddNode(node)) {
            return "";
        }

        Entry entry = (Entry) node;
        if (column == 0) {
            return "";
        } else if (column == 1) {
            return entry.getProperty().getName();
        } else if (column == 2) {
            return entry.displayName;
        } else if (column == 3) {
            return entry.getProperty().getValueType();
        } else if (column == 4) {
            return entry.getProperty().isMany();
        } else if (column == 5) {
            Locale locale = componentContext.getLocale();
            if (entry.getDescription() != null) {
                return Constants.I18N.getString(locale, "(set)");
            } else {
                return Constants.I18N.getString(locale, "notSet");
            }
        } else if (column == 6) {
            return entry.getProperty().isReference();
        } else if (column == 7) {
            return entry.getProperty().getDefault();
        } else if (column == 8) {
            Locale locale = componentContext.getLocale();
            if (isAnnotationSet(entry.getProperty())) {
                return Constants.I18N.getString(locale, "(set)");
            } else {
                return Constants.I18N.getString(locale, "notSet");
            }
        } else {
            throw new IllegalArgumentException("unexpected column index");
        }
    }

    /**
     * True as soon as one annotation not in AnnotationsDialog.ANNOTATIONS_TO_EXCLUDE has a
     * non-null value. Excluded or null annotations are skipped.
     */
    private static boolean isAnnotationSet(StdProperty property) {
        for (Property aProperty : property.getAnnotationProperties()) {
            String name = aProperty.getName();
            if (AnnotationsDialog.ANNOTATIONS_TO_EXCLUDE.contains(name) || (property.getAnnotation(name) == null)) {
                continue;
            } else {
                return true;
            }
        }
        return false;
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
        List<Entry> kids = new ArrayList<Entry>(entries.size() + 1);
        kids.addAll(entries);
        return kids;
    }

    @Nullable
    public Entry addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
        // New rows start with an empty name, TypeRegistry.WCF_OBJECT, not a list, not a reference
        // and no default. The empty name makes updateType reject the row until it is renamed.
        StdProperty property = new StdProperty(type, "", TypeRegistry.WCF_OBJECT, false, false, null);
        Entry entry = new Entry(property);
        entries.add(entry);
        return entry;
    }

    protected void deleteNode(int index) {
        entries.remove(index);
    }

    static class Entry {
        private StdProperty property;
        private String displayName;
        private String description;

        /**
         * The display name is kept only when the Locale.ROOT name differs from the plain name. The
         * description is kept only when the Locale.ROOT description differs from that same plain
         * name, so otherwise each stays null and shows as unset.
         */
        private Entry(@NotNull StdProperty property) {
            this.property = property;
            String name = property.getName();
            String base = property.getName(Locale.ROOT);
            if (!base.equals(name)) {
                displayName = base;
            }
            base = property.getDescription(Locale.ROOT);
            if (!base.equals(name)) {
                description = base;
            }
        }

        @NotNull
        StdProperty getProperty() {
            return property;
        }

        @Nullable
        String getDescription() {
            return description;
        }
    }
}
