/*
 * Builds the sorted list of types a query can use for one data source type, merging that type's
 * own query types with the general WCF query types. When both lists hold the same name, the entry
 * from the data source type is kept. Non-data-object types are left out unless simple types are
 * allowed, and a null placeholder comes first, shown as a localized please-select entry.
 */
package com.raldaro.wcf.portal.editors.query;

import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.util.TypeComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MixedTypeOptions implements OptionsModel<Type> {
    private final List<Type> types;

    public MixedTypeOptions(String dataSourceType, final Locale locale, final boolean allowSimpleTypes) {
        Map<String, Type> typesMap = new HashMap<String, Type>();

        for (Type type : DataSourceTypeUtils.getQueryTypeList(dataSourceType)) {
            if (!allowSimpleTypes && !TypeSupport.isDataObject(type)) {
                continue;
            }
            typesMap.put(type.getName(), type);
        }

        for (Type type : DataSourceTypeUtils.getQueryWCFTypeList()) {
            if ((allowSimpleTypes || TypeSupport.isDataObject(type))
                    && !typesMap.containsKey(type.getName())) {
                typesMap.put(type.getName(), type);
            }
        }

        types = new ArrayList<Type>(typesMap.values());
        Collections.sort(types, TypeComparator.getInstance(locale));
        // The null is inserted after sorting, so the comparator never sees it and the placeholder
        // stays at index 0.
        types.add(0, null);
    }

    @NotNull
    public Collection<Type> getOptions() {
        return types;
    }

    @NotNull
    public String getValue(final Type type) {
        if (type == null) {
            return "";
        } else {
            // Types in the wcf namespace get a prefix, so name Customer in namespace wcf gives the
            // value wcf:Customer; other types give the bare name.
            return type.getNamespace().equals("wcf") ? "wcf:" + type.getName() : type.getName();
        }
    }

    @NotNull
    public String getText(@NotNull final Locale locale, final Type type) {
        return type == null ? Constants.I18N.getString(locale, "pleaseSelect") : type.getName(locale);
    }

    public String getTooltip(@NotNull final Locale locale, final Type option) {
        return null;
    }
}
