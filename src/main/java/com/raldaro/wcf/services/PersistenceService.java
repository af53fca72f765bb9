package com.raldaro.wcf.services;

import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.services.event.ResourceListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages all the persistence of resources and does file scanning.
 */
public interface PersistenceService {

    /**
     * Additional scope indicating that it is request global (allows reads from all other scopes.)
     */
    String GLOBAL = "global";

    /**
     * Additional scope indicating that it is site specific (allows reads from all other scopes.)
     */
    String SITE = "site";

    /**
     * System scope.
     */
    String SYSTEM = "system:";

    /**
     * User scope.
     */
    String USER = "user:";

    /**
     * Data scope.
     */
    String DATA = "data:";

    /**
     * Gets a named resource within that scope.
     *
     * @param scope The scope for the resource.
     * @param name  The name of the resource.
     * @return An input stream for the resource.
     * @throws java.io.IOException
     */
    @NotNull
    InputStream get(@NotNull String scope, @NotNull String name) throws IOException;

    /**
     * Gets the file size of a named resource within that scope.
     *
     * @param scope The scope for the resource.
     * @param name  The name of the resource.
     * @return The file size of a named resource.
     * @throws java.io.IOException
     */
    long getSize(@NotNull String scope, @NotNull String name) throws IOException;

    /**
     * The last modified time in milliseconds.
     *
     * @param scope The scope for the resource.
     * @param name  The name of the resource.
     * @return The last modified time in milliseconds.
     * @throws java.io.IOException
     */
    long getLastModifiedTime(@NotNull String scope, @NotNull String name) throws IOException;

    /**
     * Stores a named resource within that scope.
     * <p/>
     * Most implementations will store the resources on disk and just return a FileOutputStream
     * but that isn't guaranteed.  It may be stored inside of a database or in another arbitrary
     * location.
     *
     * @param scope The scope for the resource
     * @param name  The name of the resource.
     * @return An output stream so the resource can be written to.
     * @throws java.io.IOException
     */
    @NotNull
    OutputStream store(@NotNull String scope, @NotNull String name) throws IOException;

    /**
     * Searches a particular scope for the list of resources.
     *
     * @param scope   The scope for the resource
     * @return A collection of String objects to represent the resources.
     * @throws java.io.IOException
     */
    @NotNull
    Collection<String> find(@NotNull String scope) throws IOException;

    /**
     * Searches a particular scope for the list of resources that would match the prefix and filter.
     * The name should be a prefix and not contain wildcards.
     *
     * @param scope  The scope for the resource
     * @param prefix The prefix of the resources to find.
     * @param filter The filter to apply to the resources.
     * @return A collection of String objects that match the filter and prefix.
     * @throws java.io.IOException
     */
    @NotNull
    Collection<String> findWithFilter(@NotNull String scope, @Nullable String prefix, @NotNull Filter<String> filter) throws IOException;

    /**
     * Gets whether or not a scope is writable.
     *
     * @param scope The scope.
     * @param name  The name of the resource.
     * @return Whether or not the scope is writable.
     */
    boolean isWritable(@NotNull String scope, @Nullable String name);

    /**
     * Deletes the resource from the scope.
     *
     * @param scope The scope to delete the resource from.
     * @param name  The name of the resource.  If null is passed, then all the resources in the scope will be deleted.
     * @throws java.io.IOException
     */
    void delete(@NotNull String scope, @Nullable String name) throws IOException;

    /**
     * Adds a resource listener
     *
     * @param resourceListener The resource listener to add.
     */
    void addResourceListener(@NotNull ResourceListener resourceListener);

    /**
     * Removes a resource listener
     *
     * @param resourceListener The resource listener to remove.
     */
    void removeResourceListener(@NotNull ResourceListener resourceListener);

}
