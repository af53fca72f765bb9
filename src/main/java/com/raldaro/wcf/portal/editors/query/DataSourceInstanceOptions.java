/*
 * Supplies the instance choices for one data source type as an options model: the instance ids
 * reported by that type's handler, plus two sentinel options for non-singleton types, the empty
 * string for the default instance and "*" for all instances. getOptions builds and sorts the list,
 * and getText maps the two sentinels to localized labels. The static writeInstanceIdAsString
 * prints a stored id with the same labels and also treats null as the default.
 */
package com.raldaro.wcf.portal.editors.query;

import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("HardCodedStringLiteral")
public class DataSourceInstanceOptions implements OptionsModel<String> {
    private static final String DEFAULT = "";
    private static final String ALL = "*";

    private final String dataSourceType;

    public DataSourceInstanceOptions(final String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    /**
     * Accepts null as well as the empty string for the default instance, so an id that was never
     * set still prints the localized default label.
     */
    public static void writeInstanceIdAsString(final String instanceId, final Writer out, final Locale locale)
            throws IOException {
        if (instanceId == null || "".equals(instanceId)) {
            out.write(Constants.I18N.getString(locale, "default"));
        } else if (ALL.equals(instanceId)) {
            out.write(Constants.I18N.getString(locale, "all"));
        } else {
            out.write(instanceId);
        }
    }

    @NotNull
    public Collection<String> getOptions() {
        final InstanceHandler handler = DataSourceManager.getInstanceHandler(dataSourceType);
        assert handler != null;
        final Collection<String> ids = handler.getInstanceIds();
        // The capacity leaves room for the two sentinels added ahead of the ids.
        final List<String> options = new ArrayList<String>(ids.size() + 2);
        // Singleton types offer only their own ids, with neither the default nor the all option.
        if (!DataSourceManager.isSingleton(dataSourceType)) {
            options.add(DEFAULT);
            options.add(ALL);
        }
        for (String dsId : ids) {
            options.add(dsId);
        }
        // Sorting puts the empty default option first; "*" and the ids follow in natural string
        // order.
        Collections.sort(options);
        return options;
    }

    @NotNull
    public String getValue(@NotNull final String option) {
        return option;
    }

    @NotNull
    public String getText(@NotNull final Locale locale, @NotNull final String option) {
        // ignore String equality warnings as Strings are from same constant
        //noinspection StringEquality
        return option == DEFAULT ? Constants.I18N.getString(locale, "default") :
                //noinspection StringEquality
                option == ALL ? Constants.I18N.getString(locale, "all") : option;
    }

    @Nullable
    public String getTooltip(@NotNull final Locale locale, final String option) {
        return null;
    }
}
