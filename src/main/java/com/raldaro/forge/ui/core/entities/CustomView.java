package com.raldaro.forge.ui.core.entities;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view with program-level services: ancestor lookup by language type, pop-ups, web pages,
 * downloads and persisted values. initialize runs after creation while the view has no parent. The
 * download overwrite flag only matters for http and https URLs. Persisted values are read by group
 * and key but written by key alone, and writing null removes the entry.
 */
public interface CustomView extends View {

    /**
     * Initializes the view. This method is called after its creation
     * when has no parent.
     */
    void initialize();

    /**
     * Finds an ancestor of the specified type.
     *
     * @param type The type of the ancestor.
     * @return The ancestor of the view of the specified type.
     */
    @NotNull
    View findAncestor(@NotNull Type type);

    /**
     * Creates a pop-up of the specified type.
     *
     * @param popUpType The type of the pop-up.
     * @return The pop-up view.
     */
    @NotNull
    View createPopUp(@NotNull Type popUpType);

    /**
     * Finds the ancestor of the specified type which is assignable to
     * the given type and creates the pop-up for it.
     *
     * @param ancestorType The type of the ancestor to find.
     * @param popUpType The type of the pop-up to create.
     * @return The pop-up view.
     */
    @NotNull
    View createPopUpFrom(@NotNull Type ancestorType, @NotNull Type popUpType);

    /**
     * Tries to open a web page in a new web window. If the page cannot
     * be opened an error is reported in the current window.
     *
     * @param url The URL of the page to open.
     */
    void openWebPage(@NotNull String url);

    /**
     * Downloads the resources at the specified URL.
     *
     * @param path The URL of the resource to download.
     * @param filename The name of the file to save the resource to.
     * @param overwrite {@code true} to overwrite an existing resource.
     * It has no effect when the scheme of the URL is neither
     * {@code http} nor {@code https}.
     * @param callback The callback to call on the event loop thread
     * when the download terminates. The callback receives no arguments.
     */
    void download(@NotNull String path, @NotNull String filename,
        @NotNull Boolean overwrite, @NotNull Function callback);

    /**
     * Loads a persistence bundle to persist values between
     * different saves of the UI program.
     */
    void loadPersistedState();

    /**
     * Returns a persisted value under the given group and key. When
     * no value value is associated with the given key {@code null} is
     * returned.
     *
     * @param group The group of the persisted value.
     * @param key The key of the persisted value.
     * @return The associated value.
     */
    @Nullable
    Object getPersistedValue(@NotNull Type group, @NotNull String key);

    /**
     * Associates a persistence value to the given identifier. A
     * {@code null} value means removing the value associated to the
     * given identifier.
     *
     * @param key The unique identifier of the value.
     * @param value The value to associate with the key.
     */
    void setPersistedValue(@NotNull String key, @Nullable Object value);
}
