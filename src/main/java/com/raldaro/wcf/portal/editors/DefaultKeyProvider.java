/*
 * Supplies the base key sets that every other context key provider here starts from and extends. A
 * single shared instance answers context keys with only the current parameter key, when the caller
 * allows it, and time range keys with the two predefined ranges of the data selection runtime
 * value. Each call builds a new mutable set, so providers such as KeyProviderFromContext can add
 * their own keys to the result.
 */
package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.providers.DefaultMetaDataProvider;
import com.raldaro.wcf.core.module.runtimevalue.DataSelectionRuntimeValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * End of every key provider chain: the keys that hold everywhere, which are the current parameter
 * (where the caller allows it) and the predefined time ranges.
 */
public class DefaultKeyProvider extends DefaultMetaDataProvider implements ContextKeyProvider {
    public static final DefaultKeyProvider INSTANCE = new DefaultKeyProvider();

    /**
     * Unmodifiable and shared: getPredefinedTimeRangeKeys hands out this very set, so adding to
     * what that method returns throws.
     */
    private static final Set<String> PREDEFINED_TIME_RANGE_KEYS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList(DataSelectionRuntimeValue.DEFAULT_TIME_RANGE, DataSelectionRuntimeValue.ALL_TIME_RANGE)));

    protected DefaultKeyProvider() {
    }

    @NotNull
    public static Set<String> getPredefinedTimeRangeKeys() {
        return PREDEFINED_TIME_RANGE_KEYS;
    }

    @Override
    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
        Set<String> keys = new HashSet<String>();
        if (canUseCurrentParameter) {
            keys.add("currentParameter");
        }
        return keys;
    }

    @Override
    @NotNull
    public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext) {
        return new HashSet<String>(PREDEFINED_TIME_RANGE_KEYS);
    }
}
