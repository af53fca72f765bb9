package com.raldaro.forge.ui.core.entities;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Top of a view tree, holding the main view and its pop-ups. A pop-up is created first and shown
 * separately. Showing one replaces any pop-up with the same ID, and removing an unknown identifier
 * does nothing. Here the caller chooses whether a web page opens in a new window.
 */
public interface RootContainer extends Container {

    /**
     * Returns the main view add to the container.
     *
     * @return The main view add to the container.
     */
    @NotNull
    View getMainView();

    /**
     * Creates a pop-up of the given type.
     *
     * @param type The type of the pop-up to create.
     * @return The created pop-up.
     * @see #showPopUp
     */
    @NotNull
    View createPopUp(@NotNull Type type);

    /**
     * Shows the specified pop-up replacing the existing ones with the
     * same ID.
     *
     * @param popUp The pop-up to show.
     */
    void showPopUp(@NotNull View popUp);

    /**
     * Removes the pop-up with the specified identifier. If the pop-up
     * is not found the method silently returns.
     *
     * @param identifier The identifier of the pop-up to remove.
     */
    void removePopUp(@NotNull String identifier);

    /**
     * Tries to open a web page.
     *
     * @param link The link to open.
     * @param newWindow {@code true} to open the page in a new window.
     */
    void openWebPage(@NotNull String link, boolean newWindow);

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
}
