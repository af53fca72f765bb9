/*
 * Resolves a slash-separated path against a graph of DataObjects. The path is split by
 * quotedSplit, and each token is wrapped as an XPathElement. The private evalPath then walks the
 * tokens one index at a time: each element reads its value from the current object. evalSubPath
 * either returns that value once the tokens run out or continues into it when it is a DataObject.
 * Multi-valued properties fan out, so the result can be a nested List that follows the list
 * properties crossed on the way. The optional Locale selects localized reads, and the time range
 * is passed to every element read; createXPath joins elements back into a string.
 */
package com.raldaro.wcf.datasupport.util;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** This class provides simple XPath like functionality for resolving a path down DataObjects,
 *  but only resolves XPath properties as defined in the WCF data framework.  Only a subset
 *  of XPath functionality is implemented in this utility class.
 */
public class PathUtils {
    /**
     * Shared empty result of tokenizeXPath for a null or empty path.
     */
    public static final XPathElement[] XPATH_ELEMENT_EMPTY_ARRAY = new XPathElement[0];

    //~ Constructors .................................................................................

    private PathUtils() {
    }


    //~ Methods ......................................................................................

    @Nullable
    @SuppressWarnings({"unchecked"})
    public static Object resolvePath(@NotNull Object root, @NotNull String path, @NotNull SpecificTimeRange timeRange)
        throws PathException {
        return resolvePath(root, path,null, timeRange);
    }

    @Nullable
    @SuppressWarnings({"unchecked"})
    public static Object resolvePath(@NotNull Object root, @NotNull String path, @Nullable Locale locale, @NotNull SpecificTimeRange timeRange)
        throws PathException {
        if (root instanceof DataObject) {
            XPathElement[] pathElements = PathUtils.tokenizeXPath(path);

            // Evaluation always starts at the first token.
            return evalPath(path, pathElements, 0, (DataObject)root, locale, timeRange);
        } else {
            throw new PathException("Leaf object of class " + root.getClass()
                                    + " is not an instance of DataObject");
        }
    }

    @Nullable
    public static Object evalPath(@NotNull String path, @NotNull XPathElement[] pathElements, @NotNull Object object, @Nullable Locale locale,
                                  @NotNull SpecificTimeRange timeRange)
        throws PathException {
        if (object instanceof DataObject) {
            return evalPath(path, pathElements, (DataObject)object, locale, timeRange);
        } else if (object instanceof List) {
            // A List input is evaluated item by item with the full path, not as one object.
            return evalPath(path, pathElements, (List<?>)object, locale, timeRange);
        } else {
            throw new PathException("Trying to evaluate XPath '" + path
                                    + "' with an object which is not a DataObject or a List");
        }
    }

    @Nullable
    public static Object evalPath(@NotNull String path, @NotNull XPathElement[] pathElements, @NotNull DataObject object, @Nullable Locale locale,
                                  @NotNull SpecificTimeRange timeRange)
        throws PathException {
        return evalPath(path, pathElements, 0, object, locale, timeRange);
    }

    @NotNull
    public static Object evalPath(@NotNull String path, @NotNull XPathElement[] pathElements, @NotNull List<?> list, @Nullable Locale locale,
                                  @NotNull SpecificTimeRange timeRange)
        throws PathException {
        // Each item gets the whole path, so the result has one entry per input item in the same
        // order, and nested lists give nested result lists.
        List<Object> retList = new ArrayList<Object>(list.size());

        for (Object item : list) {
            // Null items keep their position as null instead of failing the whole list.
            if (item == null) {
                retList.add(null);
            } else if (item instanceof DataObject) {
                retList.add(evalPath(path, pathElements, 0, (DataObject)item, locale, timeRange));
            } else if (item instanceof List) {
                retList.add(evalPath(path, pathElements, (List<?>)item, locale, timeRange));
            } else {
                throw new PathException("Leaf element found in in the middle of XPath '" + path
                                        + "'");
            }
        }

        return retList;
    }

    @NotNull
    public static XPathElement[] tokenizeXPath(@Nullable String path) {
        // Evaluating the empty array returns the starting object itself, as the private evalPath
        // shows.
        if (path == null || (path.length() == 0)) {
            return XPATH_ELEMENT_EMPTY_ARRAY;
        }

        // For example /a/b[name='x/y'] gives the tokens "", a and b[name='x/y'].
        String[] pathTokens = quotedSplit(path);
        int           numTokens  = pathTokens.length;
        XPathElement[] elements   = new XPathElement[numTokens];

        for (int i = 0; i < numTokens; i++) {
            elements[i] = new XPathElement(pathTokens[i]);
        }

        return elements;
    }

    @NotNull
    public static String createXPath(@NotNull XPathElement[] elements) {
        StringBuilder path = new StringBuilder(64);

        if (elements.length == 0) {
            return "";
        }

        for (int i = 0; i < elements.length; i++) {
            XPathElement element = elements[i];

            // A slash goes before every element but the first, and also before a first element
            // that is empty, so a and b give a/b.
            if ((i != 0) || "".equals(element.getElement())) {
                path.append("/");
            }

            path.append(element.getElement());
        }

        return path.toString();
    }

    @Nullable
    @SuppressWarnings({"unchecked"})
    private static Object evalPath(@NotNull String path, @NotNull XPathElement[] pathElements, int tokenIndex, @NotNull DataObject object,
                                   @Nullable Locale locale, @NotNull SpecificTimeRange timeRange)
        throws PathException {
        // An empty token array selects the object itself; without this check pathElements[0] would
        // throw.
        if (pathElements.length == 0) {
            return object;
        }

        XPathElement element = pathElements[tokenIndex];
        Object       value   = element.getValue(object, locale, timeRange);

        // isMany is false for '..' and for indexed or filtered elements, because those pick a
        // single value even from a list property.
        if (element.isMany(object)) {
            List<Object> list = (List<Object>)value;

            // A missing or empty list yields null rather than an empty list.
            if ((list == null) || list.isEmpty()) {
                return null;
            }

            List<Object> retList = new ArrayList<Object>();

            for (Object item : list) {
                // Each list item continues with the next token; a null or non-DataObject item
                // makes evalSubPath throw unless this was the last token.
                retList.add(evalSubPath(path, pathElements, item, tokenIndex + 1, locale, timeRange));
            }

            return retList;
        } else {
            // A missing single value ends the walk with null even if tokens remain, so absent
            // intermediate objects do not raise an exception.
            if (value == null) {
                return null;
            }

            return evalSubPath(path, pathElements, value, tokenIndex + 1, locale, timeRange);
        }
    }

    @Nullable
    private static Object evalSubPath(@NotNull String path, @NotNull XPathElement[] pathElements, @Nullable Object value, int tokenIndex,
                                      @Nullable Locale locale, @NotNull SpecificTimeRange timeRange)
        throws PathException {
        // Past the last token any value is accepted, including null and non-DataObjects; only
        // intermediate values must be DataObjects.
        if (tokenIndex >= pathElements.length) {
            return value;
        } else if (value instanceof DataObject) {
            return evalPath(path, pathElements, tokenIndex, (DataObject)value, locale, timeRange);
        } else {
            // The message reports tokenIndex + 1 as the element position.
            throw new PathException("Leaf element found in element " + (tokenIndex + 1)
                                    + " of XPath " + path + ", which is before the end of the XPath.");
        }
    }

    /** Split a string based on '/', but respect quoted sections (which can span multiple elements). */
    @NotNull
    private static String[] quotedSplit(@NotNull String input) {
        List<String> parts = new ArrayList<String>();
        int    start   = 0;
        boolean inQuote = false;
        char quoteChar = '\0';
        // A quote opened by ' or " is closed only by the same character, and slashes inside it are
        // kept. For example, a[v='x/y']/b splits into a[v='x/y'] and b, and an unclosed quote
        // keeps the rest of the input in the last part.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (inQuote) {
                if (c == quoteChar) {
                    inQuote = false;
                }
            } else {
                if ((c == '\'') || (c == '"')) {
                    inQuote = true;
                    quoteChar = c;
                } else if (c == '/') {
                    // A leading slash produces an empty first token, and a double slash produces
                    // an empty middle token.
                    parts.add(input.substring(start, i));

                    start = i + 1;
                }
            }
        }

        // A trailing slash adds no empty final token, because start then equals the input length.
        if (start < input.length()) {
            parts.add(input.substring(start));
        }

        String[] strParts = new String[parts.size()];

        return parts.toArray(strParts);
    }
}
