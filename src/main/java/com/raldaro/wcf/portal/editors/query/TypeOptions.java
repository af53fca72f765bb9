/*
 * Wraps a caller-supplied list of non-null types as select options, with the bare type name as the
 * value and the localized name as the text.
 */
package com.raldaro.wcf.portal.editors.query;

import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeOptions implements OptionsModel<Type> {
    private final List<Type> types;

    public TypeOptions(@NotNull final List<Type> types) {
        this.types = types;
    }

    @NotNull
    public Collection<Type> getOptions() {
        return types;
    }

    @NotNull
    public String getValue(@NotNull final Type type) {
        // Adds no namespace prefix, unlike MixedTypeOptions, and the list has no null placeholder
        // entry.
        return type.getName();
    }

    @NotNull
    public String getText(@NotNull final Locale locale, @NotNull final Type type) {
        return type.getName(locale);
    }

    @Override
    @Nullable
    public String getTooltip(@NotNull final Locale locale, Type option) {
        return null;
    }
}
