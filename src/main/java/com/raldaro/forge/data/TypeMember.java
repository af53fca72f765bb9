package com.raldaro.forge.data;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named member of a type: a property, a method or an event.
 */
public interface TypeMember extends Structure {
    @NotNull
    String getName();

    @Nullable
    BlockRichText getDescription(@NotNull Locale locale);
}
