package com.raldaro.wcf.data.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the scope of a WCF query.  A query can be executed on top of other queries.  A query scope
 * extends a parent query by adding details unique to this query.
 * <p/>
 * Query is a container which has an ordered map of {@link com.raldaro.wcf.data.Parameter parameters} and a
 * data source type name which restricts the data sources this query can be executed on
 */
public interface Query {
    /**
     * The fully qualified name of the result type attribute. This type must be defined in 
     * this namespace or be from a predefined wcf namespace and contain only attributes that reference
     * this namespace or those predefined namespaces. 
     * @return the DataObjectType definition of the results produced by this query,
     * or "wcf:none" if its indeterminate
     * @throws DataSourceException if there is an internal problem resolving the type
     */
    @NotNull
    Type getResultsType() throws DataSourceException;
    
    /** 
     * @return a qualified name (e.g. com.raldaro.wcf.GenericResults) for a DataSourceType OR null to indicate any type
     * from any namespace
     */ 
    @Nullable 
    String getDataSourceTypeName(); 
    
    /**
     * The Parameters defined by this query. Parameters allow the query to be customized by the arguments that
     * are passed in as part of the query invocation.
     */
    @NotNull
    Collection<? extends Parameter> getParameters();
    
    /**
     * The fully qualified name, of the form <namespace>:<LocalizedName>, used to identify this query in the namespace.
     *
     * @param locale The locale to use (@see Locale)
     * @return The fully qualified name for this query
     */
    @NotNull
    String getFullyQualifiedName(@NotNull Locale locale);

    /**
     * The fully qualified name, of the form <namespace>:<LocalId>, used to identify this query in the namespace.
     *
     * @return The fully qualified identifier for this query
     */
    String getFullyQualifiedId();
    
    /**
     * Display name of the query
     *
     * @param locale The locale to use (@see Locale)
     * @return The displayed name for the query.
     */
    @NotNull
    String getDisplayName(@NotNull Locale locale);
    
    /**
     * Query description  - note that there is some confusion due to there being a 'description'
     * element associated with the QueryScope.  This will be used exclusively for the scope description parameter.
     *
     * @param locale The locale to use (@see Locale)
     * @return The description of the query.
     */
    @Nullable
    String getDescription(@NotNull Locale locale);
}
