package com.raldaro.wcf.publicapi.code;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface which provides a bucket of functionality for code such as scripted tasks, functions, and tests. It may also be used
 * on data objects where some code should be run related to the data object. Such code has access to this object through the
 * variable <tt>cf</tt>.
 */
public interface CodeHelper
{
    /**
     * Invokes a function script of the given name.
     * @param functionName qualified name of a function script
     * @param params parameters the function expects
     * @return result of the operation
     * @throws FunctionInvocationException If function is not found or cannot be invoked.
     */
    @Nullable
    public Object invokeFunction(@NotNull String functionName, Object... params) throws FunctionInvocationException;
    
    /**
     * Invokes a query with the given name.
     * @param queryName qualified name of a query
     * @param params parameters the query expects
     * @return result of the query
     * @throws DataSourceException If the query cannot be found or if an error occurs in invoking the query
     */
    @Nullable
    public List<?> invokeQuery(@NotNull String queryName, Object... params) throws DataSourceException;
        
    /**
     * Gets the current time range.
     * @return a <tt>SpecificTimeRange</tt> object
     */
    @NotNull
    public SpecificTimeRange getSpecificTimeRange();
            
    /**
     * Gets the snapshot of the time of the system at the time the script is run.
     * @return date and time of the system for the current locale and time zone
     */
    @NotNull
    public Calendar getTimestamp();
    
    /**
     * Gets the default locale of the system.
     * @return the default locale of the system
     */
    @NotNull
    public Locale getLocale();
    
    
    /**
     * Gets a file by name.
     * @param name location of the file
     * @return stream for that file
     * @throws IOException thrown if there is an error reading the file
     */
    @NotNull
    public InputStream getFile( @NotNull String name ) throws IOException;
    
    /**
     * Gets the current Locale of the user.
     * @return current Locale of the user
     */
    @NotNull
    public Locale getUserLocale();

    
    /**
     * Gets the name of the current module the user is in, if any.
     * @return the name of the module, or empty string if none is associated
     */
    @NotNull
    public String getUserModuleName();
            
    /**
     * Gets the last authenticated user of the application. If this method is called outside a client provided session, the
     * system user context will be returned.
     * @return the last user who authenticated
     */
    @NotNull
    public String getUser();

    /**
     * Loads a resource bundle, based on the current user locale and the module that the page originated from.
     *
     * @return resource bundle; null if none is found.
     */
    @Nullable
    public ResourceBundle getResourceBundle();
    
    /**
     * Creates a TimeRange DataObject from a relative time text, as would be set up through the UI. This will then be usable in setting a relative time range.
     * @param timeRangeText the text value (e.g. "LASTNDAYS 3 DAY")
     * @return relative time range
     * @throws ParseException Thrown if the data object cannot be created from the text.
     */
    @NotNull
    public DataObject createTimeRange( @NotNull String timeRangeText ) throws ParseException;

    /**
     * Gets the type from the specified namespace. Null is returned if the type cannot be found.
     * @param qualifiedName fully qualified type name including namespace (e.g. System.Text.String)
     * @return type of data asked for
     */
    @Nullable
    public Type getType( @NotNull String qualifiedName );

    /**
     * Determines whether two objects constitute the same or extend-able Types.
     *
     * @param aType one object to test
     * @param bType another object to test (e.g. parent)
     * @return true is Types overlap or are the same; else false
     */
    public boolean isAssignableFrom( @Nullable Object aType, @Nullable Object bType );
    
    /**
     * Gets a DataObject which is a static in the system.
     * @param typeNamespace namespace of the data object
     * @param typeName type of the data object
     * @return data object set up as a static instance. Null is returned if it cannot be found.
     */
    @Nullable
    public DataObject getStaticInstance( @NotNull String typeNamespace, @NotNull String typeName );
    
    /**
     * Creates a new empty data object which references the given type and key.
     * @param typeNamespace type namespace of the data object
     * @param typeName type of the data object
     * @param key key used to uniquely identify the data object
     * @return the data object
     */    
    public WritableDataObject createDataObject( String typeNamespace, String typeName, @Nullable String key );

    /**
     * Throws a CancelledByRequestor exception if this code was cancelled.
     */
    public void checkIfCancelled();
}
