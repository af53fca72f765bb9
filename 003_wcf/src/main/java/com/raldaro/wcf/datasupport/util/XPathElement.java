/*
 * Parses one path step, such as "items", "items.2", "items[name='x']" or "..", into a property
 * name plus an optional index or filter, and then resolves that step against a data object. The
 * constructor does all the parsing once, so getValue only reads the parsed fields. isMany reports
 * whether a plain step yields a list by asking the object's type about the property. A ".." step
 * moves to the container, a plain step returns the property value, and an indexed or filtered step
 * picks one element out of a list value.
 */
package com.raldaro.wcf.datasupport.util;

import com.raldaro.wcf.data.PathElement;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XPathElement implements PathElement {

    private String element;

    private boolean hasIndexOrFilter;

    private String propertyName;

    private int index;

    private String filterProperty;

    private String filterValue;

    public XPathElement(@NotNull String element) {
        this.element = element;

        // -1 means there is no index; getValue relies on it to take the filter branch instead of
        // the index branch.
        index = -1;

        if( "..".equals( element ) ) {
            propertyName = element;
        }
        else {
            // Check for a filter elt[property=value]
            int pos = element.indexOf( '[' );
            // Bracketed steps are always filters: "items[3]" has no '=' and is rejected, so a
            // numeric index needs the dotted form.
            if( pos != -1 ) {
                hasIndexOrFilter = true;
                propertyName = element.substring( 0, pos );

                int eq = element.indexOf( '=', pos+1 );
                if( eq == -1 ) {
                        throw new IllegalArgumentException( "Only '=' is supported for filter elements" );
                }

                filterProperty = element.substring( pos+1, eq );
                // A quoted value drops one quote at each end as well as the closing bracket: for
                // "item[name='x']" (length 14, '=' at 9) the value is substring(11, 12), "x". The
                // unquoted "item[name=x]" gives substring(10, 11), also "x".
                char c = element.charAt( eq+1 );
                if( c == '\'' || c == '"') {
                    filterValue = element.substring( eq+2, element.length() - 2);
                }
                else {
                    filterValue = element.substring( eq+1, element.length() - 1 );
                }
            }
            else {
                // Check for an index elt.index
                pos = element.indexOf( '.' );
                if( pos != -1 ) {
                    hasIndexOrFilter = true;
                    propertyName = element.substring( 0, pos );
                    // "items.2" gives property "items" and index 2; a suffix that is not numeric
                    // makes parseInt throw NumberFormatException.
                    index = Integer.parseInt( element.substring( pos + 1 ) );
                }
                else {
                    propertyName = element;
                }
            }
        }
    }

    public boolean isMany(@NotNull DataObject results) {
        // Cannot tell if it is many if using index/filter or '..'
        if (hasIndexOrFilter || "..".equals(propertyName))
            return false;
        // Otherwise we check the property directly.
        Property prop = results.getType().getProperty(propertyName);
        return prop.isMany();
    }

    @NotNull
    public String getElement() {
        return element;
    }

    @Override
    @NotNull
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public boolean hasIndexOrFilter() {
        return hasIndexOrFilter;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public Object getValue(@NotNull DataObject object, @Nullable Locale locale,final SpecificTimeRange timeRange) throws PathException {
        // A ".." step fails with PathException, rather than returning null, when the object has no
        // container.
        if( "..".equals( propertyName ) ) {
            DataObject container = object.getContainer();
            if( container != null ) {
                return container;
            }
            throw new PathException( "No containing object for " + object );
        }
        
        Property property = object.getType().findProperty(propertyName);
        if (property == null)
            throw new PathException("Property not found: " + propertyName);
        
        Object value = null;
        // With no locale the raw value is read; otherwise the localized value for the same
        // property and time range is read.
        if (locale == null) {
        	value = object.get(property, timeRange);
        } else {
        	value = object.getLocalizedValue(property, locale, timeRange);
        }
        
        // A null list value under an index or filter yields null, not an exception.
        if (!hasIndexOrFilter || value == null)
            return value;

        if( !(value instanceof List) ) {
            throw new PathException( "Using index or filter with a non-list property: " + propertyName );
        }

        if( index == -1 ) {
            // Each element's filterProperty value is compared to filterValue by its string form;
            // the first match wins and no match gives null.
            for( DataObject o : (List<DataObject>)value ) {
                Object v = o.get(filterProperty,timeRange);
                if( v != null && filterValue.equals( v.toString() ) ) {
                    value=o;
                    return value;
                }
            }
            value=null;
        }
        else {
            List list = (List)value;
            // The index is zero-based, and an index past the end gives null: "items.2" on a
            // two-element list returns null.
            value = (index < list.size() ? list.get( index ) : null);
        }
        
        return value;
    }
}
