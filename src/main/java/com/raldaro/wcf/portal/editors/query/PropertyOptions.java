/*
 * Presents a caller-supplied list of properties as select options, using each property's name as
 * the value and its localized name as the text.
 */
package com.raldaro.wcf.portal.editors.query;

import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.portal.Constants;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class PropertyOptions implements OptionsModel<Property> {
    private final List<Property> properties;

    public PropertyOptions(final List<Property> properties) {
        // Keeps the caller's list itself, so later changes to that list show up in getOptions.
        this.properties = properties;
    }

    @NotNull
    public Collection<Property> getOptions() {
        return properties;
    }

    @NotNull
    public String getValue(final Property property) {
        // A null entry stands for no property: its value is the empty string and its text is the
        // localized (none) label.
        return null == property ? "" : property.getName();
    }

    @NotNull
    public String getText(@NotNull final Locale locale, final Property property) {
        return null == property ? Constants.I18N.getString(locale, "(none)") : property.getName(locale);
    }

    @Override
    public String getTooltip(@NotNull final Locale locale, final Property option) {
        return null;
    }
}
