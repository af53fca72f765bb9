package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.query.Condition;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds search criteria.
 *
 */

public interface SearchCriteria {

    /**
     * Filter callback. This is how the searching API works - it searches an object and then calls this interface
     * to determine whether the object is an acceptable hit.
     */
    interface Filter {
        /**
         * Return {@code true} to accept a simple text search criteria value.
         *
         * @param value an object that implements the simple search
         * @param locale the locale to use when getting the value
         * @return Whether the simple text search criteria is met by the given object.
         */
        boolean acceptSimple(@Nullable Object value, @NotNull Locale locale);

        /**
         * Return any advanced search criteria conditions.
         *
         * @return The advanced condition as a condition. Can be {@code null}.
         */
        @Nullable
        Condition getAdvancedCondition();
    }

    /**
     * @return The set of types to search on. May be empty.
     */
    @NotNull
    Set<ModuleItemType> getItemTypes();

    /**
     * Whether or not a module matches the search criteria.
     *
     * @param md the module
     *
     * @return {@code true} if the module matches the search criteria, otherwise {@code false}.
     */
    boolean matchesModule(@NotNull Module md, @NotNull Locale locale);

    /**
     * Whether or not a view matches the search criteria.
     *
     * @param view a view
     * @param matches list of matches to add types to
     */
    void matchesView(@NotNull View view, List<SearchResult> matches, @NotNull Locale locale);

    /**
     * Whether or not a query matches the search criteria.
     *
     * @param query the query
     * @param matches list of matches to add types to
     */
    void matchesQuery(@NotNull QueryEntity query, List<SearchResult> matches, @NotNull Locale locale);

    /**
     * Whether or not a function matches the search criteria.
     *
     * @param func a function
     * @param matches list of matches to add types to
     */
    void matchesFunction(@NotNull Function func, List<SearchResult> matches, @NotNull Locale locale);

    /**
     * Whether or not a renderer matches the search criteria.
     *
     * @param renderer the renderer
     * @param matches list of matches to add types to
     */
    void matchesRenderer(@NotNull RendererEntity renderer, List<SearchResult> matches, @NotNull Locale locale);

    /**
     * Whether or not a task matches the search criteria.
     *
     * @param task a task
     * @param matches list of matches to add types to
     */
    void matchesTask(@NotNull Task task, List<SearchResult> matches, @NotNull Locale locale);

    /**
     * Whether or not a module type mapping matches the search criteria.
     *
     * @param typeMd a module type mapping
     * @param matches list of matched attributes to add types to. Can't be {@code null}
     *
     */
    void matchesTypes(@NotNull Module typeMd, @NotNull List<SearchResult> matches, @NotNull Locale locale);

    /**
     * Whether or not a module item file matches the search criteria.
     *
     * @param file the module file item
     * @param matches list of matched attributes to add types to
     * @param locale the locale to use on all resource bundle values
     */
    void matchesFile(FileModuleItem file, List<SearchResult> matches, Locale locale);

    /**
     * Whether or not an entity matches.
     *
     * @param entity The entity to check. Can't be {@code null}.
     * @param matches The matched attributes to add any matched types to.
     * @param locale the locale
     */
    void matchesEntity(@NotNull Entity entity, List<SearchResult> matches, @NotNull Locale locale);

    /**
     * Whether or not a definition matches the search criteria.
     *
     * @param definition the definition
     * @param matches    list of matches to add types to
     * @param locale     the locale to use for text searching. Can't be {@code null}.
     */
    void matchesDefinition(@NotNull Definition definition, List<SearchResult> matches, @NotNull Locale locale);
    
    /**
     * Adds a search listener to this object.
     *
     * @param searchListener the search listener
     */
    void addSearchListener(@NotNull ModuleSearchListener searchListener);
}
