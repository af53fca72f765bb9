package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.Storable;
import com.raldaro.forge.ui.core.serializers.CloneException;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface to be implemented by all editable (i.e. with explicit save operations) data objects.
 *
 */
public interface Editable extends Storable {

    @Nullable
    Date getTimestamp();

    void setTimestamp(@Nullable Date timestamp);

    @NotNull
    ObjectState getState();

    void setState(@NotNull ObjectState state);

    boolean isValid();

    /**
     * T is inferred at the call site, so assigning the clone to the wrong subtype fails only at
     * run time with ClassCastException.
     */
    @NotNull
    <T extends Editable> T deepClone() throws CloneException;

    void loadProperties(@NotNull Editable object);

}
