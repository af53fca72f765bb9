/*
 * Pairs a context input with the type and value it was first built from, plus the list of types
 * that input may be switched to, and renders that type as a table cell. Subclasses such as
 * SelectObjectsModel's ObjectEntry fill the protected fields. The key, display name, value and
 * current type are all read from contextInput, so it must be set before those getters are used.
 * setInputType changes only the input's type, while originalType stays fixed. TypeEntryRenderer
 * shows either the current or the original type, and only in reuse plus advanced mode does it
 * render a select built from the related types.
 */
package com.raldaro.wcf.components.portal.wizards.models;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeEntry {
    private static final Log LOG = LogFactory.getLog(TypeEntry.class);

    /**
     * ObjectEntry fills this from the root supertype down to the value's own type by inserting
     * each supertype at index 0. These are the select's options and the only names setInputType
     * accepts.
     */
    protected final List<Type> relatedTypes = new ArrayList<Type>();
    /**
     * True when the value was a List, in which case the option text uses the "list of" wording.
     */
    protected boolean list;
    protected ContextInput contextInput;
    protected Type originalType;
    protected Object originalValue;

    public boolean isList() {
        return list;
    }

    /**
     * Returns WCF original type.
     * <p/>
     * Note: this is NOT THE type of the input defined in {@link #contextInput input}.
     *
     * @return entry's WCF type
     */
    @NotNull
    public Type getOriginalType() {
        return originalType;
    }

    /**
     * Returns WCF original value.
     *
     * @return entry's value
     */
    @NotNull
    public Object getOriginalValue() {
        return originalValue;
    }

    /**
     * Returns WCF type of defined input.
     *
     * @return input's Type object
     */
    @Nullable
    public Type getCurrentType() {
        // Reflects any change made by setInputType, so it can differ from getOriginalType.
        return contextInput.getValueType();
    }

    /**
     * Returns list of related types for this entry
     *
     * @return types related to the entry's value type
     */
    @NotNull
    public List<Type> getRelatedTypes() {
        return relatedTypes;
    }

    public Object getValue() {
        // ObjectEntry sets the default value to the context value, so this returns that value.
        return contextInput.getDefaultValue();
    }


    public String getKey() {
        return contextInput.getName();
    }

    public String getDisplayName() {
        return contextInput.getDisplayName();
    }

    public ContextInput getContextInput() {
        return contextInput;
    }

    public void setDisplayName(@Nullable String name) {
        // Blank names are stored as null, for example "  " becomes null and " Sales " becomes
        // "Sales".
        contextInput.setDisplayName(StringUtils.trimToNull(name));
    }

    public void setInputType(String typeName) {
        // The match is an exact, case-sensitive name comparison and the first match wins. An
        // unknown name is only logged and leaves the type unchanged.
        for (Type relatedType : relatedTypes) {
            if (relatedType.getName().equals(typeName)) {
                contextInput.setValueType(relatedType);
                return;
            }
        }
        LOG.error("failed to set related type=" + typeName);
    }

    public static class TypeEntryRenderer implements TableCellRenderer {
        /**
         * The change handler sends the field name "type" and the chosen option's value, which
         * TypeModel.getValue makes the type's name.
         */
        private static final String[][] DATA_TYPE_ATTR = {
            {"onchange", "ReportWizard.updateField('type', this, this.value)"}
        };

        private boolean reuse;
        private boolean advanced;
        private boolean disabled;

        public TypeEntryRenderer(boolean reuse, boolean advanced, boolean disabled) {
            this.reuse = reuse;
            this.advanced = advanced;
            this.disabled = disabled;
        }

        public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out, @NotNull RenderContext renderContext,
                           int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
            // Only checked when assertions are enabled; a null object would fail on the next line.
            assert object != null;

            // Values that are not a TypeEntry are shown by their toString text.
            String typeName = object.toString();
            if (object instanceof TypeEntry) {
                TypeEntry entry = (TypeEntry) object;
                TypeModel model = new TypeModel(entry);
                Locale locale = renderContext.getLocale();
                // In reuse mode the type the user has picked is shown; otherwise the type found
                // from the value is shown.
                Type type = reuse ? entry.getCurrentType() : entry.getOriginalType();
                if (type != null) {
                    typeName = type.getName();
                }
                if (reuse && advanced) {
                    // Each row's select is named "type" plus the row index, so the controls stay
                    // distinct. The disabled flag is passed straight through.
                    RenderUtils.renderSelect(out, locale, "type" + row, typeName, model, disabled, DATA_TYPE_ATTR);
                    return;
                }
            }

            // Escaping keeps characters in a type name from breaking the page markup.
            out.append(StringEscapeUtils.escapeHtml(typeName));
        }

        /**
         * Presents an entry's related types as options, using the type name as the value that
         * setInputType later matches.
         */
        static class TypeModel implements OptionsModel<Type> {
            private final TypeEntry entry;

            TypeModel(TypeEntry entry) {
                this.entry = entry;
            }

            @NotNull
            public Collection<Type> getOptions() {
                return entry.getRelatedTypes();
            }

            @NotNull
            public String getValue(Type option) {
                return option.getName();
            }

            @NotNull
            public String getText(@NotNull Locale locale, Type option) {
                String typeName = option.getName(locale);
                if (entry.isList()) {
                    return Constants.I18N.getString(locale, "listOfSomething", new Object[]{typeName});
                }
                return typeName;
            }

            public String getTooltip(@NotNull Locale locale, Type option) {
                return option.getQualifiedName();
            }
        }
    }
}
