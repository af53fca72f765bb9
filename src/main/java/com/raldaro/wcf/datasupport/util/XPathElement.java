/*
 * Parses one path token for PathUtils and reads its value from a DataObject. The constructor sorts
 * a token into four forms: '..' for the containing object, name[prop=value] for the first list
 * item whose property matches, name.N for the list item at index N, and a plain property name.
 * isMany tells PathUtils whether a plain property returns a list to fan out over. getValue
 * performs the read and applies the index or filter to a list value.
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

    //~ Instance fields ..............................................................................

    private String  element;
    /**
     * True for both the bracket and dot forms; getValue then expects the property value to be a
     * List.
     */
    private boolean hasIndexOrFilter;
    private String  propertyName;
    /**
     * Stays -1 for plain and filter tokens; getValue uses -1 to choose filter matching over
     * indexing.
     */
    private int     index;
    private String  filterProperty;
    private String  filterValue;

    //~ Constructors .................................................................................

    public XPathElement(@NotNull String element) {
        this.element = element;
        index        = -1;
        if ("..".equals(element)) {
            propertyName = element;
        } else {
            // Brackets are checked before dots, so a filter value containing a dot, such as
            // items[name=a.b], still parses as a filter.
            int pos = element.indexOf('[');
            if (pos != -1) {
                hasIndexOrFilter = true;
                propertyName     = element.substring(0, pos);

                int eq = element.indexOf('=', pos + 1);
                if (eq == -1) {
                    throw new IllegalArgumentException("Only '=' is supported for filter elements");
                }

                filterProperty = element.substring(pos + 1, eq);

                // A quote after '=' is dropped along with the last two characters. For example,
                // items[name='x'] gives filterProperty name and filterValue x, while unquoted
                // items[id=5] drops only the final character and gives 5.
                char c = element.charAt(eq + 1);
                if ((c == '\'') || (c == '"')) {
                    filterValue = element.substring(eq + 2, element.length() - 2);
                } else {
                    filterValue = element.substring(eq + 1, element.length() - 1);
                }
            } else {
                pos = element.indexOf('.');
                if (pos != -1) {
                    hasIndexOrFilter = true;
                    propertyName     = element.substring(0, pos);
                    // For example items.2 gives index 2; a non-numeric suffix makes parseInt throw
                    // NumberFormatException.
                    index            = Integer.parseInt(element.substring(pos + 1));
                } else {
                    propertyName = element;
                }
            }
        }
    }

    //~ Methods ......................................................................................

    public boolean isMany(@NotNull DataObject results) {
        // Only plain property names can be multi-valued, because '..', an index or a filter each
        // yield a single value.
        if (!hasIndexOrFilter && !"..".equals(propertyName)) {
            Property prop = results.getType().getProperty(propertyName);

            return prop.isMany();
        } else {
            return false;
        }
    }

    @NotNull
    public String getElement() {
        return element;
    }

    @NotNull
    public String getPropertyName() {
        return propertyName;
    }

    public boolean hasIndexOrFilter() {
        return hasIndexOrFilter;
    }

    @Nullable
    @SuppressWarnings({"unchecked"})
    public Object getValue(@NotNull DataObject object, @Nullable Locale locale, SpecificTimeRange timeRange) throws PathException {
        if ("..".equals(propertyName)) {
            // '..' climbs to the container and throws at an object that has none.
            DataObject val = object.getContainer();

            if (val == null) {
                throw new PathException("No containing object for " + object);
            }

            return val;
        } else {
            Property property = object.getType().findProperty(propertyName);

            if (property == null) {
                throw new PathException("Property not found: " + propertyName);
            }

            // A non-null locale switches to the localized read; both reads receive the time range.
            Object val = locale == null ? object.get(property, timeRange) : object.getLocalizedValue(property, locale, timeRange);

            if (hasIndexOrFilter && (val != null)) {
                if (val instanceof List) {
                    if (this.index == -1) {
                        List<DataObject> list = (List<DataObject>)val;
                        val = null;

                        for (DataObject item : list) {
                            // Items are compared by the string form of their filter property, the
                            // first match wins, and no match leaves val null.
                            if (filterValue.equals(ConversionUtils.convertToString(item.get(this.filterProperty, timeRange)))) {
                                val = item;
                                break;
                            }
                        }
                    } else {
                        List<?> list = (List<?>)val;
                        // An index past the end yields null rather than an exception.
                        val = this.index < list.size() ? list.get(this.index) : null;
                    }
                }
                else {
                    // An index or filter on a value that is not a List is rejected.
                    throw new PathException("Using index or filter with a non-list property: " + propertyName);
                }
            }

            return val;
        }
    }
}
