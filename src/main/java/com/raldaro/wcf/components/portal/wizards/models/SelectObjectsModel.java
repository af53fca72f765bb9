package com.raldaro.wcf.components.portal.wizards.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.ContextEntry;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table model where each row represents an object from {@link com.raldaro.wcf.core.component.Context context}.
 * <p/>
 * Columns in the table are "name", "value", "key" and "type".
 */
public class SelectObjectsModel extends SimplifiedAbstractTableModel {
    private static final String NAME_FIELD = "name";
    private static final String TYPE_FIELD = "type";
    /**
     * Column order must match the indices in getValueAt: 0 name, 1 value, 2 key, 3 type. The
     * "name" and "type" labels are also the field names that updateField accepts.
     */
    private static final String[] COLUMN_NAMES = {
        NAME_FIELD,
        "value",
        "key",
        TYPE_FIELD
    };

    /**
     * Sorted by key once in the constructor and never reordered afterwards. Row indices from the
     * table, updateReportalView and updateField all refer to this order.
     */
    private final List<ObjectEntry> entries = new ArrayList<ObjectEntry>();
    private boolean readOnly;

    /**
     * Creates a model for table showing all available context entries for the selected view
     *
     * @param inputView view to get context entry and input display names from
     * @param context   context to get values for the view
     * @param locale    locale used to sort the entries by key
     */
    public SelectObjectsModel(@NotNull View inputView, @NotNull Context context, @NotNull Locale locale) {
        super(COLUMN_NAMES, Constants.I18N);

        for (Map.Entry<String, Object> entry : context.entrySet()) {
            String displayName = getDisplayName(inputView, entry.getKey());
            // An empty display name is stored as null, so the entry reads as having no display
            // name rather than a blank one.
            entries.add(new ObjectEntry(entry.getKey(), StringUtils.isEmpty(displayName) ? null : displayName, entry.getValue()));
        }

        // Keys are compared with the locale's Collator. Collections.sort is stable, so keys the
        // collator treats as equal keep their context iteration order.
        Collections.sort(entries, EntryComparator.getInstance(locale));
    }

    /**
     * Updates view and its context according to the selected objects and their configuration.
     *
     * @param reportalView    view to be updated.
     * @param selectedIndices indices of the selected rows (context entries).
     * @param reuse           whether to set the selected entries as context inputs of the view, or to put their
     *                        default values into the view's context.
     */
    public void updateReportalView(@NotNull View reportalView, @NotNull Set<Integer> selectedIndices, boolean reuse) {
        // This map replaces the view's context inputs entirely. When reuse is false nothing is
        // added, so the view ends up with no context inputs.
        Map<String, ContextInput> newInputs = new CaseInsensitiveMap(true);
        Map<String, Object> contextMap = reportalView.getContext();

        for (Integer index : selectedIndices) {
            // An index outside 0..size-1 throws IndexOutOfBoundsException, and a null index fails
            // on unboxing.
            ObjectEntry entry = entries.get(index);
            ContextInput input = entry.getContextInput();
            String key = input.getName();
            if (reuse) {
                newInputs.put(key, input);
            } else {
                // A null default value is skipped, so any existing context value under that key is
                // kept.
                Object defaultValue = input.getDefaultValue();
                if (defaultValue != null) {
                    contextMap.put(key, ComponentUtils.getObjectForContext(defaultValue, true));
                }
            }
        }
        // Runs for both modes, so previous inputs are always dropped.
        reportalView.setContextInputs(newInputs);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void refresh(@NotNull ComponentContext componentContext) throws TableModelException {
        // nothing to do
    }

    public int getRowCount(@NotNull ComponentContext componentContext) {
        return entries.size();
    }

    public Object getRowAt(int row) {
        return entries.get(row);
    }

    public int getRowIndexOf(@NotNull Object rowObject) {
        return entries.indexOf(rowObject);
    }

    public
    @Nullable
    Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
        ObjectEntry e = entries.get(row);
        switch (column) {
            case 0:
                return e.getDisplayName();
            case 1:
                return e.getValue();
            case 2:
                return e.getKey();
            case 3:
                // The type column returns the whole entry rather than a type name, so
                // TypeEntryRenderer can read its related types and current type.
                return e;
            default:
                throw new IllegalStateException("unexpected column: " + column);
        }
    }

    public
    @Nullable
    Object getTooltip(@NotNull ComponentContext componentContext, int row, int column) {
        return null;
    }

    /**
     * Any field other than "name" or "type" is ignored. The row must be a valid index into the
     * sorted entries.
     */
    public void updateField(String field, int row, String value) {
        ObjectEntry entry = entries.get(row);

        if (NAME_FIELD.equals(field)) {
            entry.setDisplayName(value);
        } else if (TYPE_FIELD.equals(field)) {
            entry.setInputType(value);
        }
    }

    public
    @Nullable
    String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return Constants.I18N.getString(componentContext.getLocale(), "contextEmpty");
    }

    public boolean isSelectable(@NotNull ComponentContext componentContext, int row) {
        // While read-only, no row can be selected.
        return !readOnly;
    }

    /**
     * Builds the entry's context input from a context value, using the type detected for that
     * value. The input is optional, and its list flag reflects whether the value is a List.
     */
    private static class ObjectEntry extends TypeEntry {
        /**
         * Builds new entry based on the specified parameters.
         *
         * @param key         context entry key that will not be changed
         * @param displayName original display name or {@code null}
         * @param value       context entry value
         */
        private ObjectEntry(@NotNull String key, @Nullable String displayName, @NotNull Object value) {
            originalValue = value;

            Pair<Type, Boolean> pair = SelectObjectsModel.getType(value);
            originalType = pair.getFirst();
            list = pair.getSecond();

            contextInput = new ContextInputImpl(key, originalType, list ? TriState.TRUE : TriState.FALSE, TypedInput.Usage.optional, false);
            contextInput.setDisplayName(displayName);
            contextInput.setDefaultValue(value);

            // Walks up the supertype chain and inserts each type at the front, so the list runs
            // from the most general type to the value's own type. For type C extending B extending
            // A, the list is [A, B, C].
            for (Type type = originalType; type != null; type = type.getSuperType()) {
                relatedTypes.add(0, type);
            }
        }
    }

    private static class EntryComparator implements Comparator<ObjectEntry> {
        /**
         * Keeps one comparator per distinct locale. Entries are only ever added, never removed.
         */
        private static final Map<Locale, EntryComparator> INSTANCES = new HashMap<Locale, EntryComparator>();

        public static synchronized EntryComparator getInstance(@NotNull Locale locale) {
            EntryComparator instance = INSTANCES.get(locale);
            if (instance == null) {
                instance = new EntryComparator(locale);
                INSTANCES.put(locale, instance);
            }
            return instance;
        }

        private final Collator collator;

        private EntryComparator(@NotNull Locale locale) {
            collator = Collator.getInstance(locale);
        }

        public int compare(ObjectEntry o1, ObjectEntry o2) {
            return collator.compare(o1.getKey(), o2.getKey());
        }
    }

    /**
     * Returns the WCF type of a value and whether the value is a list. The TimeRange check has to
     * come before the general DataObject branch, otherwise the object's own getType would be used.
     */
    @NotNull
    private static Pair<Type, Boolean> getType(@NotNull Object value) {
        if (value instanceof DataObject) {
            if (value instanceof TimeRange) {
                // TimeRange object has its own type
                return new Pair<Type, Boolean>(TypeRegistry.WCF_TIME_RANGE, false);
            } else {
                return new Pair<Type, Boolean>(((DataObject) value).getType(), false);
            }
        } else if (value instanceof List) {
            List list = (List) value;
            // The element type for a list. If no common type is found, WCF_OBJECT is used instead.
            Type typeFromObjectList = TypeSupport.getCommonTypeFromObjectList(list);
            if (typeFromObjectList == null) {
                typeFromObjectList = TypeRegistry.WCF_OBJECT;
            }
            return new Pair<Type, Boolean>(typeFromObjectList, true);
        } else {
            Class<?> valueClass = value.getClass();
            Type type = TypeRegistry.getWCFTypeForClass(valueClass);
            // Classes with no registered WCF type fall back to WCF_OBJECT, so the result is never
            // a null type.
            if (type == null) {
                type = TypeRegistry.WCF_OBJECT;
            }
            return new Pair<Type, Boolean>(type, false);
        }
    }

    @Nullable
    private static String getDisplayName(@NotNull View view, @NotNull String key) {
        ContextInput input = view.getContextInputs().get(key);
        if (input != null) {
            // if original report had input with the same name then return its display name
            return input.getDisplayName();
        } else {
            // otherwise fall back to the display name of the context entry with the same key
            for (ContextEntry entry : view.getContextEntries()) {
                if (key.equals(entry.getKey())) {
                    return entry.getDisplayName();
                }
            }
        }
        return null;
    }

}
