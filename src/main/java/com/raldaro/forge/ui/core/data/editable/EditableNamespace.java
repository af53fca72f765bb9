/*
 * Extends a browsable namespace with write access: storing objects, checking names, a mutable
 * string bundle, and named resources that can be listed, read, timestamped, written through
 * streams and deleted, with IOException reported on resource failures.
 */
package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.BrowsableNamespace;
import com.raldaro.forge.data.Storable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * This is the editable implementation of a namespace.
 *
 */
public interface EditableNamespace extends BrowsableNamespace {

    boolean storeObject(@NotNull Storable object);

    boolean containsName(@NotNull String name);

    @NotNull
    MutableStringBundle getStringBundle();

    @NotNull
    Collection<String> getResources() throws IOException;

    @NotNull
    InputStream getResourceStream(@NotNull String name) throws IOException;

    /**
     * The time comes back as a long, and its units and reference point are left to the
     * implementation.
     */
    long getLastModifiedTime(@NotNull String name) throws IOException;

    @NotNull
    OutputStream storeResource(@NotNull String name) throws IOException;

    void deleteResource(@NotNull String resourcePath) throws IOException;
}
